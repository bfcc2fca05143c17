/*
 * Reads and writes key/value settings in a properties file and turns them into JVM and application
 * launch arguments. The shared instance from getApplicationProperties loads user_apps.properties
 * from a per-OS user folder. The File constructor loads the given file, creating it if needed, and
 * sends later saves to app.properties in that file's folder. Every setProperty rewrites the whole
 * file at once. getJVMParameter builds memory, locale, scaling, module-access, extra
 * jvm.parameter.* entries, classpath and main class in a fixed order.
 */
package com.SYMEZO.launcher.util;

import com.SYMEZO.launcher.updating.CommandHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class stores and gets data from the properties files
 */
public class PropertiesHandler {
 	private static final Logger log = LogManager.getLogger(PropertiesHandler.class);
	/**
	 * Built when the class loads; its constructor resolves the user folder through OsUtil.getOS.
	 */
	private static final PropertiesHandler configInstance = new PropertiesHandler();

	public static final String DEBUG_PROPERTY = "debug";
	public static final String NO_RESTRICTION_PROPERTY = "norestriction";
	public static final String ADMINISTRATION_PROPERTY = "administration";
	public static final String DISPLAY_SCALE_PROPERTY = "display.setting.scale";
	public static final String JVM_MAXIMUM_MEMORY_ALLOCATION = "jvm.maximum.memory.allocation";
	/**
	 * Any key starting with this prefix adds its value as one JVM option; for example,
	 * jvm.parameter.gc=-XX:+UseG1GC adds -XX:+UseG1GC.
	 */
	public static final String ADDITIONAL_JVM_PROPERTY= "jvm.parameter.";

	/**
	 * Folder that saveUserProperty writes to. The shared instance sets it lazily in
	 * getUserConfigurationPath, the File constructor sets it to the file's folder, and while it is
	 * null nothing is saved.
	 */
	private String userConfigurationPath;
	private final Properties userProperties = new Properties();
	private String userResourceFileName = "user_apps.properties";

	public static PropertiesHandler getApplicationProperties() {
		return configInstance;
	}

	/**
	 * Constructs a {@code PropertiesHandler} object for the user properties file
	 * in the user configuration directory
	 */
	private PropertiesHandler() {
		log.debug("creating PropertiesHandler");
		try {
			File userFile = new File(getUserConfigurationPath() + File.separator + userResourceFileName);
			if (userFile.exists()) {
				log.debug("reading : [{}] ", userResourceFileName);
				// A read failure is caught below and logged, leaving the properties empty.
				try (InputStream in = new FileInputStream(userFile)) {
					userProperties.load(in);
				}
			} else {
				log.debug("no : [{}] found in path : [{}] ", userResourceFileName, getUserConfigurationPath());
			}
		} catch (Exception e) {
			log.error("error during property import", e);
		}
	}

	/**
	 * Constructs a {@code PropertiesHandler} object for the given propertiesFile,
	 * creating the file if it does not exist
	 */
	public PropertiesHandler(File propertiesFile) {
		log.debug("creating propertiesHandler for file : [{}] ", propertiesFile);
		try {

			// A missing file is created empty, so loading it yields no properties rather than an
			// error.
			if (!propertiesFile.exists()) {
				if (propertiesFile.createNewFile()) {
					log.info("app.properties created : " + propertiesFile.getPath());
				}
			}

			try (InputStream in = new FileInputStream(propertiesFile)) {
				userProperties.load(in);
			}

			userConfigurationPath = propertiesFile.getPath();
			// Keeps the folder part of the path; for example, /opt/peb/app.properties becomes
			// /opt/peb.
			userConfigurationPath = userConfigurationPath.substring(0,
					userConfigurationPath.lastIndexOf(File.separator));
			// Saves from this instance go back to app.properties rather than user_apps.properties.
			userResourceFileName = "app.properties";
		} catch (Exception e) {
			log.error("error during property import", e);
		}
	}

	/**
	 * Gets the language from the loaded properties.
	 *
	 * @return the language, "fr" if none is set
	 *
	 */
	public String getLanguage() {
		String language = userProperties.getProperty("user.lang");
		log.debug("user language property is : [{}] ", language);
		if (language == null) {
			language = "fr";
		}
		return language;
	}

	/**
	 * This method collects the necessary JVM arguments/options to run the
	 * application with. These arguments can differentiate depending on the
	 * operating system which is running this program.
	 *
	 * @param jvmOptions A varargs<@code JVMOptions> containing system flags
	 * @return A string array of jvm parameter values
	 */
	public String[] getJVMParameter(JVMOptions... jvmOptions) {
		List<JVMOptions> vmOptions = Arrays.asList(jvmOptions);
		String[] jvmParameterArray = new String[0];

		OsUtil.OS os = OsUtil.getOS();

		// Windows and Linux get initial heap, maximum heap and stack size; macOS also gets -ea.
		switch (os) {
		case WINDOWS, LINUX:
			jvmParameterArray = ArrayUtils.addAll(jvmParameterArray, "-Xms512m",
					getJvmMemoryAllocationArgument(vmOptions), "-Xss1m");
			break;
		case MAC_OS:
			jvmParameterArray = ArrayUtils.addAll(jvmParameterArray, "-ea", "-Xms512m",
					getJvmMemoryAllocationArgument(vmOptions), "-Xss1m");
			break;
		default:
			break;
		}

		// Added on every platform.
		jvmParameterArray = ArrayUtils.add(jvmParameterArray, "-Djava.locale.providers=COMPAT");

		switch (os) {
		case WINDOWS:
			String scaleString = getProperty(DISPLAY_SCALE_PROPERTY);
			if (scaleString != null) {
				// The setting is a percentage: 150 becomes 1.5 and adds -Dsun.java2d.uiScale=1.5.
				// A non-numeric value throws NumberFormatException, which is not caught here.
				double scale = Double.parseDouble(scaleString) / 100;
				jvmParameterArray = ArrayUtils.add(jvmParameterArray, "-Dsun.java2d.uiScale=" + scale);
			}
			break;
		default:
			break;
		}

		jvmParameterArray = ArrayUtils.addAll(jvmParameterArray, getOpensAndExportsArguments());
		jvmParameterArray = ArrayUtils.addAll(jvmParameterArray, getAdditionalJvmArguments());

		switch (os) {
		case WINDOWS:
			// Both entries are quoted and joined with the platform's classpath separator, ";" on
			// Windows and ":" elsewhere.
			jvmParameterArray = ArrayUtils.addAll(jvmParameterArray, "-cp", "\"app/*;lib/*\"");
			break;
		case LINUX, MAC_OS:
			jvmParameterArray = ArrayUtils.addAll(jvmParameterArray, "-cp", "\"app/*:lib/*\"");
			break;
		default:
			break;
		}

		// The main class comes last, after all JVM options.
		jvmParameterArray = ArrayUtils.addAll(jvmParameterArray, "be.PEB.main.Splasher");

		log.debug("jvm parameters to be used : [{}] ", Arrays.toString(jvmParameterArray));
		return jvmParameterArray;
	}

	/**
	 * Each entry is preceded by its flag, giving pairs such as --add-opens
	 * java.base/java.lang.reflect=ALL-UNNAMED: six pairs, twelve strings in all.
	 */
	private String[] getOpensAndExportsArguments() {
		String[] openArguments = {
				"java.base/java.lang.reflect=ALL-UNNAMED",
				"java.base/java.util=ALL-UNNAMED",
				"java.base/java.text=ALL-UNNAMED",
				"java.desktop/java.awt.font=ALL-UNNAMED",
				"java.base/java.lang=ALL-UNNAMED"
		};
		String[] exportsArguments = {
				"java.desktop/sun.awt=ALL-UNNAMED"
		};
		List<String> arguments = new ArrayList<>();
		for (String openArgument : openArguments) {
			arguments.add("--add-opens");
			arguments.add(openArgument);
		}
		for (String exportsArgument : exportsArguments) {
			arguments.add("--add-exports");
			arguments.add(exportsArgument);
		}
		String[] result = arguments.toArray(new String[0]);
		log.debug("OpensAndExportsArguments: [{}]", Arrays.toString(result));
		return result;
	}

	private String[] getAdditionalJvmArguments() {
		String[] additionalJvmParameterArray = new String[0];

		// The key set from stringPropertyNames has no defined order, so extra options may appear
		// in any order.
		for (String property : getAllProperties()) {
			if (property.startsWith(ADDITIONAL_JVM_PROPERTY)) {

				String jvmProperty = getProperty(property);
				if(jvmProperty != null) {
					log.info("Following additional JVM-jvmProperty is added : " + jvmProperty);
					additionalJvmParameterArray = ArrayUtils.addAll(additionalJvmParameterArray, jvmProperty);
				}
			}
		}
		return additionalJvmParameterArray;
	}

	private String getJvmMemoryAllocationArgument(List<JVMOptions> vmOptions) {
		String memoryAllocationValueFromPropertiesFile = getProperty(JVM_MAXIMUM_MEMORY_ALLOCATION);

		// When the setting is absent or empty, a per-OS default is chosen and saved, so later
		// starts read it from the file. Windows uses 1024m when ARCHITECTURE_32BIT is passed and
		// 4096m otherwise; Linux uses 4096m and macOS 2048m.
		if (memoryAllocationValueFromPropertiesFile == null || memoryAllocationValueFromPropertiesFile.isEmpty()) {
			OsUtil.OS os = OsUtil.getOS();

			String memoryAllocationValue = switch (os) {
				case WINDOWS -> vmOptions.contains(JVMOptions.ARCHITECTURE_32BIT) ? "1024m" : "4096m";
				case LINUX -> "4096m";
				case MAC_OS -> "2048m";
			};
			setProperty(JVM_MAXIMUM_MEMORY_ALLOCATION, memoryAllocationValue);
			return "-Xmx" + memoryAllocationValue;
		} else {
			// A stored value is used as written; for example, 8g gives -Xmx8g.
			return "-Xmx" + memoryAllocationValueFromPropertiesFile;
		}
	}

	/**
	 * This method collects the application arguments to use, including the
	 * option for opening the file with the given path.
	 *
	 * @param pathToOpen the path of the file the application should open, or null
	 *
	 * @return A string array of application arguments
	 */
	public String[] getApplicationArguments(String pathToOpen, List<String> cmdApplicationArguments) {
		// Boolean.parseBoolean turns a missing key, or anything but "true" ignoring case, into
		// false.
		boolean debugEnabled = Boolean.parseBoolean(getProperty(DEBUG_PROPERTY));
		boolean noRestrictionEnabled = Boolean.parseBoolean(getProperty(NO_RESTRICTION_PROPERTY));
		boolean administrationEnabled = Boolean.parseBoolean(getProperty(ADMINISTRATION_PROPERTY));
		// LinkedHashSet keeps the command-line order and drops duplicates, so a flag already
		// passed in is not added twice, and neither is a path equal to an earlier argument.
		LinkedHashSet<String> argumentSet = new LinkedHashSet<>(cmdApplicationArguments);
		OsUtil.OS os = OsUtil.getOS();

		if(debugEnabled) {
			argumentSet.add("-d");
		}

		if(noRestrictionEnabled) {
			argumentSet.add("-n");
		}

		if(administrationEnabled) {
			argumentSet.add("-w");
		}

		if (pathToOpen != null) {
			argumentSet.add("-o");

			// On Windows the path is passed through CommandHelper.winQuote before it is added.
			if (os == OsUtil.OS.WINDOWS) {
				pathToOpen = CommandHelper.winQuote(pathToOpen);
			}
			argumentSet.add(pathToOpen);
		}

		return argumentSet.toArray(new String[0]);
	}

	/**
	 * Every change is written to disk immediately through saveUserProperty.
	 */
	public void setProperty(String key, String value) {
		userProperties.setProperty(key, value);
		saveUserProperty();
	}

	public String getProperty(String key) {
		return userProperties.getProperty(key);
	}

	public Set<String> getAllProperties() {
		return userProperties.stringPropertyNames();
	}

	/**
	 * Computed once: %APPDATA%\Peb on Windows, ~/.peb on Linux and ~/Peb elsewhere.
	 */
	private String getUserConfigurationPath() {
		if (userConfigurationPath == null) {
			switch (OsUtil.getOS()) {
				case WINDOWS:
					userConfigurationPath = System.getenv("APPDATA") + File.separator + "Peb";
					break;
				case LINUX:
					userConfigurationPath = System.getProperty("user.home") + File.separator + ".peb";
					break;
				default:
					userConfigurationPath = System.getProperty("user.home") + File.separator + "Peb";
					break;
			}
		}
		return userConfigurationPath;
	}

	/**
	 * Saving user's property file
	 */
	private void saveUserProperty() {
		log.debug("saving user properties");
		try {
			if (userConfigurationPath != null) {
				File userDir = new File(userConfigurationPath);
				// Creates the folder if needed; a failure here surfaces as an IOException when the
				// file is opened.
				userDir.mkdirs();
				File userFile = new File(userDir.getPath() + File.separator + userResourceFileName);

				// store the properties to the properties file
				try (FileOutputStream out = new FileOutputStream(userFile)) {
					userProperties.store(out, "---No Comment---");
				}
			} else {
				log.info("apps.properties not found. Please check write permission.");
			}
		} catch (IOException e) {
			log.error("Exception caught!", e);
		}
	}

	public enum JVMOptions {
		ARCHITECTURE_32BIT
	}
}
