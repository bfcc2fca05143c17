package com.SYMEZO.launcher;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/**
 * Runs the launcher's Main as its own process, in a fresh copy of the stand-in installation folder
 * (stubs/install), and answers its dialogs from inside that process.
 */
public class LauncherProcess {

    /** What the launcher process printed, and how it ended. */
    public record Result(int exitCode, String output) {
    }

    /**
     * Test-side entry point: args[0] lists, comma separated, the index of the button to press in
     * each dialog that shows, in order; the other arguments go to Main. Each dialog's title and
     * message are printed; a dialog with no answer left ends the process with exit code 3.
     */
    public static void main(String[] args) {
        Deque<String> answers = new ArrayDeque<>(Arrays.asList(args[0].split(",")));
        answers.remove("");
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof JDialog dialog) {
                List<Component> found = new ArrayList<>();
                collect(dialog, found);
                JOptionPane pane = (JOptionPane) found.stream().filter(JOptionPane.class::isInstance).findFirst().orElseThrow();
                System.out.println("DIALOG " + dialog.getTitle() + ": " + pane.getMessage());
                if (answers.isEmpty()) {
                    System.exit(3);
                }
                JButton button = (JButton) found.stream().filter(JButton.class::isInstance)
                        .toList().get(Integer.parseInt(answers.poll()));
                SwingUtilities.invokeLater(button::doClick);
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        Main.main(Arrays.copyOfRange(args, 1, args.length));
    }

    private static void collect(Container container, List<Component> found) {
        for (Component component : container.getComponents()) {
            found.add(component);
            if (component instanceof Container child) {
                collect(child, found);
            }
        }
    }

    /**
     * Copies the stand-in installation folder into the given folder and writes its app.properties.
     */
    public static Path install(Path folder, String appProperties) throws IOException {
        Path install = folder.resolve("install");
        FileUtils.copyDirectory(Paths.get("stubs/install").toFile(), install.toFile());
        if (appProperties != null) {
            Files.writeString(install.resolve("app.properties"), appProperties);
        }
        return install;
    }

    /**
     * Runs the launcher in the installation folder, with os.name set when osName is not null.
     */
    public static Result run(Path install, String osName, String answers, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + install.resolveSibling("home")));
        if (osName != null) {
            command.add("-Dos.name=" + osName);
        }
        command.add(LauncherProcess.class.getName());
        command.add(answers);
        command.addAll(List.of(args));
        Path log = install.resolveSibling("launcher.log");
        Process process = new ProcessBuilder(command).directory(install.toFile())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        return new Result(process.exitValue(), Files.readString(log));
    }

    /**
     * The arguments that the stand-in start script received, or null when it did not run.
     */
    public static List<String> applicationArguments(Path install) throws IOException {
        Path file = install.resolve("peb-arguments.txt");
        return Files.exists(file) ? Files.readAllLines(file) : null;
    }
}
