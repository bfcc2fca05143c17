/*
 * Drives the launcher end to end as a separate JVM: each test copies the installation into the
 * JUnit temporary folder with LauncherProcess.install, sets its app.properties, then calls
 * LauncherProcess.run, which answers dialogs by button index from a comma-separated string. The
 * assertions read the exit code and the combined output, the argument list the start script wrote
 * to peb-arguments.txt, and app.properties afterwards. An empty answer string allows no dialog,
 * because a dialog with no answer left ends the process with exit code 3, so an exit code of 0
 * also shows that no dialog appeared.
 */
package com.SYMEZO.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.SYMEZO.launcher.util.PropertiesHandler;

/**
 * Tests of the launch, each run as the user runs the launcher: its own process in a copy of the
 * stand-in installation folder.
 */
class MainTest {

    /**
     * JUnit gives each test a fresh folder; install copies into its install subfolder, and run
     * places the home folder and launcher.log beside it.
     */
    @TempDir
    Path temp;

    @Test
    void launchesTheDatabaseThenTheApplicationWithoutArguments() throws Exception {
        // With automatic.update set, the first-start question about updates, which an empty file
        // brings up, is not asked.
        Path install = LauncherProcess.install(temp, "automatic.update=false\n");

        // A null osName keeps the test JVM's own os.name, and the empty answer string allows no
        // dialog.
        LauncherProcess.Result result = LauncherProcess.run(install, null, "");

        // The output is the failure message, so a failing run shows everything the launcher
        // printed.
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("Database started"), result.output());
        // The database script's line must come before the application script's line in the output.
        assertTrue(result.output().indexOf("DB start executed") < result.output().indexOf("PEB start executed"), result.output());
        // An empty list, not null, means the start script ran and received no arguments.
        assertEquals(List.of(), LauncherProcess.applicationArguments(install));
    }

    @Test
    void handsTheOptionsAndPropertiesToTheApplication() throws Exception {
        // Each true property should become a flag: debug gives -d, norestriction gives -n and
        // administration gives -w.
        Path install = LauncherProcess.install(temp,
                "automatic.update=false\ndebug=true\nnorestriction=true\nadministration=true\n");

        // The path arrives wrapped in double quotes as one argument; the expected list has it
        // unquoted, with -o and its path moved after the flags.
        LauncherProcess.Result result = LauncherProcess.run(install, null, "", "-o", "\"/tmp/a b.txt\"", "-b");

        assertEquals(0, result.exitCode(), result.output());
        assertEquals(List.of("-b", "-d", "-n", "-w", "-o", "/tmp/a b.txt"), LauncherProcess.applicationArguments(install));
    }

    @Test
    void firstStartAsksForUpdatesAndStoresTheAnswer() throws Exception {
        // Each answer gets its own subfolder of temp, so the two installations share no files.
        for (String answer : List.of("true", "false")) {
            // An empty app.properties has no automatic.update key, which brings up the first-start
            // question.
            Path install = LauncherProcess.install(temp.resolve(answer), "");

            // Button 0 accepts updates and button 1 declines them, matching the stored true or
            // false checked below.
            LauncherProcess.Result result = LauncherProcess.run(install, null, answer.equals("true") ? "0" : "1");

            assertEquals(0, result.exitCode(), result.output());
            assertTrue(result.output().contains("DIALOG Mises à jour automatiques"), result.output());
            assertEquals(answer, new PropertiesHandler(install.resolve("app.properties").toFile()).getProperty("automatic.update"));
            assertEquals(List.of(), LauncherProcess.applicationArguments(install));
        }
    }

    @Test
    void unknownOperatingSystemShowsTheErrorAndStartsNothing() throws Exception {
        Path install = LauncherProcess.install(temp, "automatic.update=false\n");

        // An os.name the launcher does not recognise must bring up the unsupported-system dialog;
        // answer 0 presses its first button so the run can end.
        LauncherProcess.Result result = LauncherProcess.run(install, "Plan 9", "0");

        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("DIALOG Système d'exploitation non pris en charge: Le système d'exploitation Plan 9"), result.output());
        assertFalse(result.output().contains("Database started"), result.output());
        // Null means the start script never ran, unlike the empty list of a run with no arguments.
        assertNull(LauncherProcess.applicationArguments(install));
    }

    @Test
    void windowsStartsJavawWithTheJvmAndApplicationArguments() throws Exception {
        // A scale of 150 is expected to become -Dsun.java2d.uiScale=1.5, that is 150 divided by
        // 100.
        Path install = LauncherProcess.install(temp, "automatic.update=false\ndisplay.setting.scale=150\n");
        // The jre-17 folder gets a shell-script java.exe whose version text names windows-x86, and
        // a javaw.exe that is a copy of the start script, so the run records what javaw received.
        Path bin = Files.createDirectories(install.resolve("jre-17/bin"));
        Files.writeString(bin.resolve("java.exe"), "#!/bin/sh\necho 'OpenJDK Client VM for windows-x86 JRE'\n");
        // The script has to be executable to run in place of java.exe.
        bin.resolve("java.exe").toFile().setExecutable(true);
        Files.copy(install.resolve("script/PEB_Start.sh"), bin.resolve("javaw.exe"));

        LauncherProcess.Result result = LauncherProcess.run(install, "Windows 10", "", "-o", "/tmp/a b.txt");

        assertEquals(0, result.exitCode(), result.output());
        // The database step is expected to report failure, and the launch still goes on to javaw.
        assertTrue(result.output().contains("Database script failed"), result.output());
        // The expected javaw arguments are the heap and stack sizes, the locale and scale
        // properties, five --add-opens pairs, one --add-exports, a classpath with the Windows ';'
        // separator, the main class, and last the application arguments with the path quoted.
        List<String> expected = new ArrayList<>(List.of("-Xms512m", "-Xmx1024m", "-Xss1m",
                "-Djava.locale.providers=COMPAT", "-Dsun.java2d.uiScale=1.5"));
        for (String open : List.of("java.base/java.lang.reflect", "java.base/java.util", "java.base/java.text",
                "java.desktop/java.awt.font", "java.base/java.lang")) {
            expected.addAll(List.of("--add-opens", open + "=ALL-UNNAMED"));
        }
        expected.addAll(List.of("--add-exports", "java.desktop/sun.awt=ALL-UNNAMED",
                "-cp", "\"app/*;lib/*\"", "be.PEB.main.Splasher", "-o", "\"/tmp/a b.txt\""));
        assertEquals(expected, LauncherProcess.applicationArguments(install));
        // The maximum heap chosen for this setup is also written back to app.properties.
        assertTrue(Files.readString(install.resolve("app.properties")).contains("jvm.maximum.memory.allocation=1024m"));
    }

    @Test
    void macOsStartsTheCommandScriptWithZ() throws Exception {
        Path install = LauncherProcess.install(temp, "automatic.update=false\n");
        // The .sh script copied under the .command name gives the macOS launch a script that
        // records its arguments.
        Files.copy(install.resolve("script/PEB_Start.sh"), install.resolve("script/PEB_Start.command"));

        LauncherProcess.Result result = LauncherProcess.run(install, "Mac OS X", "", "-b");

        assertEquals(0, result.exitCode(), result.output());
        // On macOS, -z is expected after the command-line flags.
        assertEquals(List.of("-b", "-z"), LauncherProcess.applicationArguments(install));
    }
}
