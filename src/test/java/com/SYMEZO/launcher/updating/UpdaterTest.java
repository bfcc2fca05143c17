/*
 * Exercises updating through LauncherProcess runs. installWithPendingUpdate copies an installation
 * with automatic.update=true and runs make-update.sh to put in a package whose app/version.txt
 * holds 2.0. Each test then checks what the launch did with update/update.zip, app.properties and
 * the recorded application arguments. Updater.isDbExported is also checked directly, as is whether
 * CommandService's command launch leaves a pool thread running.
 */
package com.SYMEZO.launcher.updating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.SYMEZO.launcher.LauncherProcess;
import com.SYMEZO.launcher.util.PropertiesHandler;

/**
 * Tests of the update, run as the launch tests are, and of the database export check it rests on.
 */
class UpdaterTest {

    @TempDir
    Path temp;

    /**
     * Puts a pending update holding app/version.txt into the installation, with the README's
     * command.
     */
    private Path installWithPendingUpdate(String name) throws Exception {
        Path install = LauncherProcess.install(temp.resolve(name), "automatic.update=true\n");
        // These files are what the update should bring in; their parent folder is handed to the
        // script.
        Path files = Files.createDirectories(temp.resolve(name).resolve("files/app"));
        Files.writeString(files.resolve("version.txt"), "2.0");
        // inheritIO sends the script's output to the test output, and a nonzero exit fails the
        // setup.
        Process make = new ProcessBuilder("sh", "stubs/updater/make-update.sh", install.toString(), files.getParent().toString())
                .inheritIO().start();
        assertEquals(0, make.waitFor());
        return install;
    }

    @Test
    void acceptedUpdateIsAppliedBeforeTheLaunch() throws Exception {
        Path install = installWithPendingUpdate("accepted");

        LauncherProcess.Result result = LauncherProcess.run(install, null, "0");

        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("DIALOG Mise à jour disponible"), result.output());
        // After the update is accepted, version.txt holds the package's content and the update
        // folder is removed.
        assertEquals("2.0", Files.readString(install.resolve("app/version.txt")));
        assertFalse(Files.exists(install.resolve("update")));
        assertEquals(List.of(), LauncherProcess.applicationArguments(install));
    }

    @Test
    void declinedUpdateCanDeactivateUpdates() throws Exception {
        Path install = installWithPendingUpdate("declined");

        // Answer 1 declines the update, then answer 0 takes the deactivation question that
        // follows.
        LauncherProcess.Result result = LauncherProcess.run(install, null, "1,0");

        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("DIALOG Désactiver les mises à jour"), result.output());
        assertEquals("false", new PropertiesHandler(install.resolve("app.properties").toFile()).getProperty("automatic.update"));
        // Declining leaves the package in place for a later launch.
        assertTrue(Files.exists(install.resolve("update/update.zip")));
        assertEquals(List.of(), LauncherProcess.applicationArguments(install));
    }

    @Test
    void updateIsHeldBackUntilAfterUpdateIsDoneAndTheDatabaseIsExported() throws Exception {
        // Each of these installations fails one condition: one has a file in afterUpdate, the
        // other lacks updateDB/export.xml.
        Path pendingJar = installWithPendingUpdate("pendingJar");
        Files.createDirectories(pendingJar.resolve("afterUpdate"));
        Files.writeString(pendingJar.resolve("afterUpdate/lib.jar"), "");
        Path notExported = installWithPendingUpdate("notExported");
        Files.delete(notExported.resolve("updateDB/export.xml"));

        for (Path install : List.of(pendingJar, notExported)) {
            // With no answers, an update dialog would end the run with code 3, so exit 0 shows the
            // update was not offered.
            LauncherProcess.Result result = LauncherProcess.run(install, null, "");

            assertEquals(0, result.exitCode(), result.output());
            assertTrue(Files.exists(install.resolve("update/update.zip")));
            assertEquals(List.of(), LauncherProcess.applicationArguments(install));
        }
    }

    @Test
    void dbIsExportedWhenUpdateDbHoldsAnXmlFile() throws Exception {
        // Without updateDB the check is false; a non-xml file alone, even in a subfolder, keeps it
        // false, and an .xml file in the subfolder global makes it true.
        assertFalse(Updater.isDbExported(temp));
        Path updateDB = Files.createDirectories(temp.resolve("updateDB/global"));
        Files.writeString(updateDB.resolve("notes.txt"), "");
        assertFalse(Updater.isDbExported(temp));
        Files.writeString(updateDB.resolve("export.xml"), "<export/>");
        assertTrue(Updater.isDbExported(temp));
    }

    @Test
    void launchedCommandLeavesNoThreadBehindOnceItEnds() throws Exception {
        // This snapshot limits the check to threads created by the launch.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        // The database command runs in the empty temp folder; any executor threads it starts carry
        // the default pool- name prefix.
        new CommandService(null).launchCommandType(CommandService.CommandType.DB_COMMAND, "DB start executed : ", null, temp.toFile(), 3L);

        // Each new pool thread has up to five seconds to end; one still alive fails the test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }
}
