/*
 * Checks PropertiesHandler against an app.properties written into a temporary folder: that a
 * missing file is created, how application arguments are built from the command line and the
 * properties, and what the JVM parameter list holds and in which order.
 */
package com.SYMEZO.launcher.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesHandlerTest {

    @TempDir
    Path temp;

    /**
     * The content is written first, so each handler loads exactly that file.
     */
    private PropertiesHandler handler(String content) throws Exception {
        Files.writeString(temp.resolve("app.properties"), content);
        return new PropertiesHandler(temp.resolve("app.properties").toFile());
    }

    @Test
    void missingFileIsCreated() {
        File file = temp.resolve("app.properties").toFile();

        // The constructor alone must create the missing file.
        new PropertiesHandler(file);

        assertTrue(file.exists());
    }

    @Test
    void applicationArgumentsKeepTheCommandLineThenAddFlagsAndPath() throws Exception {
        // administration=TRUE counts as set, so case does not matter; debug adds no second -d
        // because -d is already in the list.
        PropertiesHandler properties = handler("debug=true\nnorestriction=true\nadministration=TRUE\n");

        // The list comes first as given, then -n and -w, then -o with the path kept as one
        // unquoted element.
        String[] arguments = properties.getApplicationArguments("/tmp/a b.txt", List.of("-d", "-b"));

        assertArrayEquals(new String[]{"-d", "-b", "-n", "-w", "-o", "/tmp/a b.txt"}, arguments);
    }

    @Test
    void unsetMaximumMemoryTakesThePlatformDefaultAndStoresIt() throws Exception {
        // An empty file has no maximum memory, so the platform default applies, which this test
        // expects to be 4096m.
        PropertiesHandler properties = handler("");

        List<String> parameters = Arrays.asList(properties.getJVMParameter());

        assertEquals(List.of("-Xms512m", "-Xmx4096m", "-Xss1m", "-Djava.locale.providers=COMPAT"), parameters.subList(0, 4));
        // Reloading the rewritten file shows that the default was saved.
        assertEquals("4096m", handler(Files.readString(temp.resolve("app.properties")))
                .getProperty(PropertiesHandler.JVM_MAXIMUM_MEMORY_ALLOCATION));
    }

    @Test
    void storedMemoryAndExtraJvmParametersAreUsedBeforeClasspathAndMainClass() throws Exception {
        // The stored 8g is used as given, and each jvm.parameter property adds its value.
        PropertiesHandler properties = handler("jvm.maximum.memory.allocation=8g\n"
                + "jvm.parameter.gc=-XX:+UseG1GC\njvm.parameter.trace=-Dtrace=on\n");

        List<String> parameters = Arrays.asList(properties.getJVMParameter());

        assertEquals("-Xmx8g", parameters.get(1));
        assertTrue(parameters.containsAll(List.of("-XX:+UseG1GC", "-Dtrace=on")), parameters.toString());
        // The list ends with -cp, the classpath with the ':' separator and the main class, and the
        // extra parameters come after --add-exports.
        assertEquals(List.of("-cp", "\"app/*:lib/*\"", "be.PEB.main.Splasher"), parameters.subList(parameters.size() - 3, parameters.size()));
        assertTrue(parameters.indexOf("-XX:+UseG1GC") > parameters.indexOf("--add-exports"), parameters.toString());
    }
}
