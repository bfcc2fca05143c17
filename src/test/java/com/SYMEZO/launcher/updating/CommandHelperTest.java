/*
 * Checks three static helpers of CommandHelper against files laid out in a temporary folder:
 * choosing the Java executable, quoting one argument for a Windows command line, and finding the
 * updater jar by name.
 */
package com.SYMEZO.launcher.updating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandHelperTest {

    @TempDir
    Path temp;

    private void createFile(String path) throws IOException {
        Files.createDirectories(temp.resolve(path).getParent());
        Files.writeString(temp.resolve(path), "");
    }

    @Test
    void javaExecutableIsTakenFromTheHighestJreOutsideTheIgnoredFolders() throws IOException {
        // With no jre folder, the lookup must throw IOException rather than return null.
        assertThrows(IOException.class, () -> CommandHelper.getJavaVMExecutablePath(temp, "java"));

        // jre-17-full must win over jre-11.0.2 and jre-9, so versions compare as numbers; as text,
        // "9" would sort highest. jre-99 and jre-98 under update and log must be ignored.
        createFile("jre-9/bin/java");
        createFile("jre-17-full/bin/java");
        createFile("jre-11.0.2/bin/java");
        createFile("update/jre-99/bin/java");
        createFile("log/jre-98/bin/java");

        assertEquals(temp.resolve("jre-17-full/bin/java"), CommandHelper.getJavaVMExecutablePath(temp, "java"));
    }

    @Test
    void winQuoteQuotesOnlyWhatCmdWouldSplitOrEscape() {
        // Only an argument with a space, a quote or a trailing backslash is quoted; an inner quote
        // gets a backslash, a trailing backslash is doubled so it cannot escape the closing quote,
        // and an empty argument becomes two quotes.
        assertEquals("plain", CommandHelper.winQuote("plain"));
        assertEquals("\"a b\"", CommandHelper.winQuote("a b"));
        assertEquals("\"a\\\"b\"", CommandHelper.winQuote("a\"b"));
        assertEquals("\"C:\\dir\\\\\"", CommandHelper.winQuote("C:\\dir\\"));
        assertEquals("\"\"", CommandHelper.winQuote(""));
    }

    @Test
    void jarUpdaterIsFoundOnlyByItsExactName() throws IOException {
        // A different case and an extra suffix must not match, so only the exact lowercase name is
        // found.
        createFile("Updater.jar");
        createFile("updater.jar.old");
        assertNull(CommandHelper.getJarUpdater(temp));

        createFile("updater.jar");
        assertEquals(temp.resolve("updater.jar").toFile(), CommandHelper.getJarUpdater(temp));
    }
}
