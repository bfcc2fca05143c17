package com.SYMEZO.launcher.updating;

import com.SYMEZO.launcher.util.OsUtil;
import com.SYMEZO.launcher.util.PropertiesHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

/**
 * Helper class that launches Local Updater Jar, DB and PEB
 */

public class CommandHelper {

    /**
     * getJarUpdater matches this name exactly, so the comparison is case-sensitive.
     */
    private static final String UPDATER_JAR = "updater.jar";
    // Directories to ignore during the search for the Java executable.
    private static final List<String> IGNORED_DIRECTORIES = Arrays.asList(
            "app", "document", "examples", "help", "log", "script", "Uninstaller", "update", "updateDB", "afterUpdate");
    // A pattern to match version-like strings in directory names.
    private static final Pattern JRE_VERSION_PATTERN = Pattern.compile("jre-([\\d.]+)(?:-full)?", Pattern.CASE_INSENSITIVE);
    // A regular expression to split version numbers into their component parts.
    private static final String VERSION_SEPARATOR = "\\.";


    private CommandHelper() {
    }

    /**
     * If there is a need to check how the jre was affected by the JVM Settings, we inspect the version of the jvm
     * @param parameterHelper
     * @return
     * @throws IOException
     * @throws InterruptedException
     */
    public static PropertiesHandler.JVMOptions[] getJVMOptions(ParameterHelper parameterHelper) throws IOException, InterruptedException {
        Set<PropertiesHandler.JVMOptions> jvmOptions = new HashSet<>();
        //there is no need to do this test if we are on linux
        if (OsUtil.getOS() == OsUtil.OS.WINDOWS) {
            // The search starts from the install path; if no java.exe is found an IOException is
            // thrown.
            Path javaExecutablePath = getJavaVMExecutablePath(parameterHelper.getUpdater().getInstallPath(), "java.exe");
            // the java -version command doesn't give us back the architecture, we use the java -Xinternalversion command
            String[] command = new String[]{javaExecutablePath.toString(), "-Xinternalversion"};
            Process exec = Runtime.getRuntime().exec(command);
            // Only stdout is read here, and one line containing "windows-x86" marks the JVM as
            // 32-bit.
            StreamGobbler inputSG = new StreamGobbler(exec.getInputStream(), line -> {
                if (line.contains("windows-x86")) {
                    jvmOptions.add(PropertiesHandler.JVMOptions.ARCHITECTURE_32BIT);
                }
            });
            // try-with-resources closes the executor, which waits for the submitted gobbler, so
            // all lines are read before the set is returned.
            try (ExecutorService executorService = Executors.newSingleThreadExecutor()) {
                executorService.submit(inputSG);
                exec.waitFor();
            }
        }
        // When not on Windows, or when nothing matched, the result is an empty array.
        return jvmOptions.toArray(new PropertiesHandler.JVMOptions[0]);
    }

    public static String getJavaExecutableName() {
        return switch (OsUtil.getOS()) {
            case WINDOWS -> "javaw.exe";
            case LINUX, MAC_OS -> "java";
            default -> throw new UnsupportedOperationException("This method is not supported on the current platform: " + OsUtil.getOS());
        };
    }

    public static File getJarUpdater(Path updateFolder) {
        // listFiles returns null when the folder is missing or unreadable; that case also gives
        // null below.
        File[] jarFiles = updateFolder.toFile().listFiles((dir, name) -> UPDATER_JAR.equals(name));
        if (jarFiles != null && jarFiles.length > 0) {
            return jarFiles[0];
        } else {
            return null;
        }
    }

    //Methods for quoting string in cmd Windows and avoid spaces and special characters
    private static boolean needsQuoting(String s) {
        // A null argument is never quoted, and winQuote returns it as null.
        if (s != null) {
            final int len = s.length();
            // An empty argument must be quoted, or it disappears from the Windows command line.
            if (len == 0) {
                return true; //quote empty
            }
            for (int i = 0; i < len; i++) {
                if ((s.charAt(i) == ' ') || (s.charAt(i) == '\t') || (s.charAt(i) == '\\') || (s.charAt(i) == '\"')) {
                    return true; //quote whitespace, backslash or double quote
                }
            }
        }
        return false;
    }

    /**
     * Quotes an argument for the Windows command line, doubling the backslashes before quotes and at the end.
     *
     * @param s
     * @return
     */
    public static String winQuote(String s) {
        if (!needsQuoting(s)) {
            return s;
        }
        // Backslashes before a quote are doubled and the quote is escaped: a\"b becomes a\\\"b,
        // then a\\\\\"b in the quoted form.
        s = s.replaceAll("([\\\\]*)\"", "$1$1\\\\\"");
        // Trailing backslashes are doubled so they do not escape the closing quote: C:\dir\
        // becomes "C:\dir\\".
        s = s.replaceAll("([\\\\]*)\\z", "$1$1");
        return ("\"" + s + "\"");
    }


    /**
     * Method to retrieve the Java Virtual Machine (JVM) executable path.
     *
     * @param installPath      The installation directory of the application.
     * @param javaExecutable   The base name of the Java executable (e.g., "java" or "javaw.exe").
     * @return The full path to the Java executable.
     * @throws IOException             If an I/O error occurs while traversing the file system or no executable is found.
     */
    public static Path getJavaVMExecutablePath(@NonNull Path installPath, @NonNull String javaExecutable) throws IOException {

        //collects all potential candidates
        final List<Path> candidates = new ArrayList<>();

        /*
         * Traverses the directory tree rooted at the installation path,
         * searching for potential Java executable candidates.
         * Ignores specific directories based on the IGNORED_DIRECTORIES list.
         */
        Files.walkFileTree(installPath, new SimpleFileVisitor<>() {
            @Override
            public @NonNull FileVisitResult preVisitDirectory(@NonNull Path file, @NonNull BasicFileAttributes basicFileAttributes) {
                // Entries are matched by name at any depth, so a nested "log" directory is skipped
                // too; the root itself is also checked by name.
                return IGNORED_DIRECTORIES.contains(file.getFileName().toString())
                        ? FileVisitResult.SKIP_SUBTREE
                        : FileVisitResult.CONTINUE;
            }

            @Override
            public @NonNull FileVisitResult visitFile(final @NonNull Path file, final @NonNull BasicFileAttributes basicFileAttributes) {
                // The match is on the exact file name, with no check that it is executable.
                if (javaExecutable.equals(file.getFileName().toString())) {
                    candidates.add(file);
                }
                return FileVisitResult.CONTINUE;
            }
        });

        // The highest version is chosen, and ties are broken by the larger path string.
        final Path javaVmExecutablePath = selectJavaExecutable(installPath, candidates);

        if (javaVmExecutablePath == null) {
            throw new IOException("Unable to locate '" + javaExecutable + "' under installation path: " + installPath);
        }
        return javaVmExecutablePath;
    }

    /**
     * Select java executable.
     *
     * @param installPath
     * @param javaExecutableCandidates
     * @return
     */
    private static Path selectJavaExecutable(final @NonNull Path installPath, final @NonNull List<Path> javaExecutableCandidates) {
        Path selectedJavaExecutable = null;
        // Starting from an empty version makes the first candidate compare as equal to or greater
        // than it.
        List<Integer> selectedVersion = Collections.emptyList();

        for (Path candidate : javaExecutableCandidates) {
            final List<Integer> candidateVersion = extractVersionFromPath(installPath, candidate);
            // Compares the current candidate's version with the best version found so far.
            int comparison = compareVersions(candidateVersion, selectedVersion);

            // Chooses the candidate if it's the first one, has a higher version,
            // or has the same version but a lexicographically greater path.
            if (selectedJavaExecutable == null
                    || comparison > 0
                    || (comparison == 0 && candidate.toString().compareTo(selectedJavaExecutable.toString()) > 0)) {
                selectedJavaExecutable = candidate;
                selectedVersion = candidateVersion;
            }
        }
        return selectedJavaExecutable;
    }

    /**
     * Finding the Java version from the jvm folder name is necessary as we are not sure that the Libreoffice installation contains the Bundled jvm
     * This version extraction algorithm does not change this behavior nor do anything with the java version code itself
     *
     * @param installPath
     * @param javaExecutablePath
     * @return
     */
    private static List<Integer> extractVersionFromPath(final @NonNull Path installPath, final @NonNull Path javaExecutablePath) {

        // Calculates the relative path of the executable within the installation directory.
        final Path relativePath = installPath.relativize(javaExecutablePath);

        // The search runs from the file name back up to the root, so the versioned directory
        // nearest the executable wins.
        for (int i = relativePath.getNameCount() - 1; i >= 0; i--) {
            String part = relativePath.getName(i).toString();// Gets the directory name at the current level.
            //check if the name matches a JRE version pattern.
            Matcher matcher = JRE_VERSION_PATTERN.matcher(part);

            if (matcher.matches()) {
                // Extract and parse the version string from the matched group.
                return parseVersion(matcher.group(1));
            }
        }
        // No version found in the path, returns an empty list.
        return List.of();
    }

    private static List<Integer> parseVersion(final @NonNull String version) {

        // split drops trailing empty strings: "17." gives [17], while "17..1" gives an empty part
        // and so an empty version.
        final String[] parts = version.split(VERSION_SEPARATOR);
        final List<Integer> parsed = new ArrayList<>(parts.length);

        for (String part : parts) {
            try {
                // parseInt throws on values beyond int range, which also gives an empty version.
                parsed.add(Integer.parseInt(part));
            } catch (NumberFormatException ignored) {
                // Any unparsable component invalidates the entire version.
                return List.of();
            }
        }
        return parsed;
    }

    private static int compareVersions(final @NonNull List<Integer> v1, final @NonNull List<Integer> v2) {
        int maxLength = Math.max(v1.size(), v2.size());

        for (int i = 0; i < maxLength; i++) {
            // Gets the Integer value of the component, defaulting to 0 if the index is out of bounds
            int p1 = i < v1.size() ? v1.get(i) : 0;
            int p2 = i < v2.size() ? v2.get(i) : 0;
            int comparison = Integer.compare(p1, p2);
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    /**
     * Utility class to consume command outputs
     */
    public static class StreamGobbler implements Runnable {
        private final InputStream inputStream;
        private final Consumer<String> consumer;

        /**
         * @param inputStream
         * @param consumer
         */
        public StreamGobbler(InputStream inputStream, Consumer<String> consumer) {
            this.inputStream = inputStream;
            this.consumer = consumer;
        }

        @Override
        public void run() {
            // The reader is never closed; the loop ends when the process closes its stream, and a
            // read error surfaces as an unchecked exception in the executor.
            new BufferedReader(new InputStreamReader(inputStream)).lines()
                    .forEach(consumer);
        }
    }
}
