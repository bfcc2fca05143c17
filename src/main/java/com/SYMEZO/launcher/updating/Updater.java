/*
 * Decides at startup whether to apply a pending update package, then starts the database and the
 * main application and ends the JVM. The entry point is updateIfNeeded, which reads the
 * automatic.update setting from app.properties in the working directory and asks the user once if
 * it is unset. When updates are on, it looks for update/update.zip, requires afterUpdate to hold
 * no directories or jar files, and requires updateDB to contain an xml file. It then asks the user
 * before unzipping the package, running the updater jar found in it and deleting the update
 * folder. The CommandService field is built with this instance, and the getters give access to the
 * shared splash screen, properties, messages and argument list.
 */
package com.SYMEZO.launcher.updating;

import com.SYMEZO.launcher.gui.DialogBox;
import com.SYMEZO.launcher.gui.SplashScreen;
import com.SYMEZO.launcher.util.Message;
import com.SYMEZO.launcher.util.PropertiesHandler;
import com.SYMEZO.launcher.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class gives the necessary functionality to update the application
 */
public class Updater {
	private static final Logger log = LogManager.getLogger(Updater.class);
	/**
	 * Folder names resolved against the working directory: update holds the zip and its unpacked
	 * content, updateDB must contain an xml file, and afterUpdate must hold no directories or jar
	 * files before an update is offered.
	 */
	static final String UPDATE_DIR = "update";
	static final String UPDATE_DB_DIR = "updateDB";
	static final String AFTER_UPDATE_DIR = "afterUpdate";
	/**
	 * Name of the package inside the update folder; cleanUpdateFolderBeforeApply skips files with
	 * this name.
	 */
	private static final String ZIPFILENAME = "update.zip";

	/**
	 * Replaced by a fresh handler on the same app.properties each time getAutomaticUpdate runs, so
	 * later setProperty calls write to that file.
	 */
	private PropertiesHandler applicationProperties;
	/**
	 * Field initializers run before the constructor body, so the CommandService receives this
	 * reference while splash, message and installPath are still unassigned.
	 */
	private final CommandService commandService = new CommandService(this);
	private final Message message;

	private final SplashScreen splash;
	/**
	 * Filled through addApplicationArgument and exposed by the getter; the setter can replace the
	 * whole list.
	 */
	List<String> cmdApplicationArguments = new ArrayList<>();
	private final Path installPath;

	public Updater(SplashScreen splash) {
		log.debug("constructor updater");
		this.splash = splash;
		this.message = new Message();
		// The working directory is taken as the installation directory; app.properties, update,
		// updateDB and afterUpdate are all looked up there.
		this.installPath = Paths.get(System.getProperty("user.dir"));
		log.debug("updater installpath {}", installPath);
		applicationProperties = new PropertiesHandler(Paths.get(installPath.toString(), "app.properties").toFile());
	}

	/**
	 * Runs the optional update check first and then launches; it does not return normally, because
	 * launchPEB ends the JVM.
	 */
	public void updateIfNeeded(String pathToOpen) {
		log.debug("updateIfNeeded : [{}] ", pathToOpen);
		// check if update is needed
		if (getAutomaticUpdate()) {
			log.info("automatic updating enabled, Check if update available");
			checkUpdateAndApply();
		}

		splash.setText(message.getMessage("Launching"));
		if (pathToOpen != null) {
			log.info("Launching peb and opening file : {}", pathToOpen);
		} else {
			log.info("Launching peb");
		}
		launchPEB(pathToOpen);
	}

	/**
	 * Returns the stored automatic.update value when present; Boolean.parseBoolean turns anything
	 * but "true" (ignoring case) into false, so "yes" means off. When the key is missing, a dialog
	 * asks the user and the answer is saved, so the question appears only once.
	 */
	private boolean getAutomaticUpdate() {
		log.info("Checking if auto-update is activated");
		Path installationDir = Paths.get(System.getProperty("user.dir"));
		File file = new File(installationDir + File.separator + "app.properties");
		applicationProperties = new PropertiesHandler(file);

		String update = applicationProperties.getProperty("automatic.update");

		if (update != null) {
			return Boolean.parseBoolean(update);
		} else {
			// we have to ask this question now
			if (DialogBox.createBooleanDialog(splash, message.getMessage("Enable.updates.title"),
					message.getMessage("Enable.updates"))) {
				// We want to accept updates in the future
				applicationProperties.setProperty("automatic.update", "true");
				return true;
			} else {
				// The user doesn't want to accept updates from the start
				applicationProperties.setProperty("automatic.update", "false");
				return false;
			}
		}
	}

	/**
	 * Each failed condition falls through silently, leaving updateIfNeeded to launch the
	 * application without updating.
	 */
	private void checkUpdateAndApply() {
		log.debug("check for any application updates");
		splash.setText(message.getMessage("Checking"));
		Path installationDir = Paths.get(System.getProperty("user.dir"));
		Path updateFolder;

		// An empty user.dir gives no folder to resolve, so the check stops here.
		if (installationDir.toString().isEmpty()) {
			log.error("cannot find the installation directory!!");
			return;
		} else {
			updateFolder = installationDir.resolve(Updater.UPDATE_DIR);
		}

		Path zipFilePath = updateFolder.resolve(ZIPFILENAME);
		Path afterUpdatePath = installationDir.resolve(Updater.AFTER_UPDATE_DIR);
		// Both the update folder and the zip must exist; a folder without the zip means there is
		// nothing to apply.
		if (Files.exists(updateFolder) && Files.exists(zipFilePath)) {
			if (areAfterUpdateActionsFinished(afterUpdatePath)) {
				if (isDbExported(installationDir)) {
					// The yes and no button labels come from the ApplyUpdate.yes and
					// ApplyUpdate.no message keys.
					if (DialogBox.createBooleanDialogWithCustomMessages(splash,
							message.getMessage("UpdateAvailable"), message.getMessage("ApplyUpdate"), "ApplyUpdate.yes",
							"ApplyUpdate.no")) {
						splash.setText(message.getMessage("Updating"));
						log.info("Applying patch");
						applyPatch(updateFolder, zipFilePath);
					} else {
						// Declining the update can also switch updates off for good. If the user
						// keeps them on, the same question is asked again at the next start.
						if (DialogBox.createBooleanDialog(splash, message.getMessage("DeactivateUpdate"),
								message.getMessage("DeactivateUpdateAsk"))) {
							applicationProperties.setProperty("automatic.update", "false");
						}
						splash.setText(message.getMessage("Launching"));
						log.info(
								"The user answered 'no' to the question ==> do not update (question will be asked again on next restart)");
					}
				} else {
					log.info("Software update not started because the global library is not exported yet");
				}
			}
		}

	}

	/**
	 * Returns true when the folder is missing, because listFiles then returns null, or when it
	 * holds only files whose lower-cased name lacks ".jar". For example, notes.txt alone counts as
	 * finished, while lib.JAR or any subdirectory does not.
	 */
	private boolean areAfterUpdateActionsFinished(Path afterUpdatePath) {
		File[] files = afterUpdatePath.toFile()
				.listFiles(file -> file.isDirectory() || file.getName().toLowerCase().contains(".jar"));
		return files == null || files.length == 0;
	}

	/**
	 * Returns false when updateDB is absent or the walk throws; the exception is logged here and
	 * never reaches the caller.
	 */
	public static boolean isDbExported(Path installationDir) {
		log.debug("isDBExported : [{}] ", installationDir);
		Path updateDBFolder = installationDir.resolve(Updater.UPDATE_DB_DIR);
		if (Files.exists(updateDBFolder)) {
			try {
				return exportedXmlExists(updateDBFolder);
			} catch (Exception e) {
				log.error("An error occurred while checking for the presence of the db export xml", e);
			}
		}
		return false;
	}

	private static boolean exportedXmlExists(Path dbUpdateDir) throws IOException {
		// One-element array, because the anonymous visitor cannot assign a captured local variable
		// but can change an array element.
		final boolean[] xmlExists = { false };

		// Walks subfolders recursively and stops at the first match; the match is case-sensitive,
		// so export.XML is not found.
		Files.walkFileTree(dbUpdateDir, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult visitFile(final Path file, final BasicFileAttributes basicFileAttributes) {
				String filename = file.getFileName().toString();

				if (filename.endsWith(".xml")) {
					xmlExists[0] = true;
					return FileVisitResult.TERMINATE;
				}

				return FileVisitResult.CONTINUE;
			}
		});

		return xmlExists[0];
	}

	/**
	 * Launches the PEB application (with a file if necessary) with the list of
	 * arguments to be added to the start of the program
	 */
	private void launchPEB(String pathToOpen) {
		log.debug("launchPEB with path : [{}] ", pathToOpen);

		// Start the DB first
		try {
			// The database is started first; if it fails, the error is logged and the application
			// is still launched.
			commandService.launchCommandType(CommandService.CommandType.DB_COMMAND, "DB start executed : ");
		} catch (Exception e) {
			log.error("Database script failed: {}", e.getMessage(), e);
		}

		// start the editor when the DB is started
		try {
			commandService.launchCommandType(CommandService.CommandType.PEB_COMMAND, "PEB start executed : ",
					pathToOpen);
		} catch (Exception e) {
			log.error("PEB script failed: {}", e.getMessage(), e);
		}

		// The JVM then exits with status 0 whatever the scripts did, and the exit also runs the
		// deletions registered by cleanUpdateFolderBeforeApply.
		log.info("Finished scripts");

		// end the jvm
		System.exit(0);
	}

	/**
	 * Adds an element to the list cmdApplicationArguments
	 */
	public void addApplicationArgument(String arg) {
		log.debug("addApplicationArgument : [{}] ", arg);
		cmdApplicationArguments.add(arg);
	}

	/**
	 * Unpacks the zip file and removes it, runs the updater and cleans the update
	 * folder
	 */
	private void applyPatch(Path updateFolder, Path zipFilePath) {
		log.debug("applying patch");
		try {
			// Order: mark existing files for deletion, unzip, delete the zip, run the updater,
			// then remove the update folder. Any IOException skips the remaining steps.
			cleanUpdateFolderBeforeApply(updateFolder);
			if (log.isDebugEnabled()) {
				log.debug("Unzipping update file : {}", zipFilePath);
			}
			ZipUtils.unzip(zipFilePath, updateFolder);
			if (log.isDebugEnabled()) {
				log.debug("Deleting update file : {}", zipFilePath);
			}
			// Once the zip is gone, checkUpdateAndApply no longer finds an update at the next
			// start, even if later steps fail.
			Files.delete(zipFilePath);
			runLocalUpdater(updateFolder);
			cleanUpdateFolder(updateFolder);

		} catch (IOException e) {
			log.error("Error while trying to apply the patch", e);
		}
	}

	/**
	 * finds the jar for updating and runs it
	 */
	private void runLocalUpdater(Path updateFolder) {
		log.debug("find the updater.jar and launch in a new process for a local update");
		// When no updater jar is found, nothing is run and applyPatch goes on to cleaning.
		File jarFile = CommandHelper.getJarUpdater(updateFolder);
		if (jarFile != null) {
			try {
				// The updater runs with the jar's own folder as its working directory.
				commandService.launchCommandType(CommandService.CommandType.LOCAL_UPDATER_COMMAND,
						"LocalUpdater started", jarFile.getAbsolutePath(), new File(jarFile.getParent()), null);
			} catch (Exception e) {
				log.error("Error while trying to run the local updater ", e);
			}
		}
	}

	/**
	 * Removes all files and directories from updateFolder
	 */
	private void cleanUpdateFolder(Path updateFolder) {
		splash.setText(message.getMessage("Cleaning"));
		try {
			log.info("Cleaning");
			// Files are deleted as they are visited, and each directory after its contents, so the
			// update folder itself is removed last.
			Files.walkFileTree(updateFolder, new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					if (log.isDebugEnabled()) {
						log.debug("Deleting file : {}", file.getFileName());
					}
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					if (log.isDebugEnabled()) {
						log.debug("Deleting directory : {}", dir.getFileName());
					}
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {
					if (log.isDebugEnabled()) {
						log.debug("Visit file failed : {}", file.getFileName());
					}
					return FileVisitResult.CONTINUE;
				}
			});
			log.info("Update folder '{}' successfully removed", updateFolder);
		} catch (IOException e) {
			log.error("Error while trying to delete the updatefolder '{}'", updateFolder);
		}
	}

	/**
	 * Marks all files in the update folder, except the update zip, for deletion
	 * when the JVM exits
	 */
	private static void cleanUpdateFolderBeforeApply(Path updateFolder) {
		// A null extension filter with recursion lists every file in every subfolder. The files
		// are only marked, and they disappear when the JVM exits at the end of launchPEB.
		for (File file : FileUtils.listFiles(updateFolder.toFile(), null, true)) {
			if (file.isFile() && !ZIPFILENAME.equals(file.toPath().getFileName().toString())) {
				file.deleteOnExit();
			}
		}
	}

	public PropertiesHandler getApplicationProperties() {
		return applicationProperties;
	}

	public CommandService getCommandService() {
		return commandService;
	}

	public Message getMessage() {
		return message;
	}

	public SplashScreen getSplash() {
		return splash;
	}

	public List<String> getCmdApplicationArguments() {
		return cmdApplicationArguments;
	}

	public Path getInstallPath() {
		return installPath;
	}

	public void setApplicationProperties(PropertiesHandler applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	public void setCmdApplicationArguments(List<String> cmdApplicationArguments) {
		this.cmdApplicationArguments = cmdApplicationArguments;
	}

}
