package com.SYMEZO.launcher;

import com.SYMEZO.launcher.gui.SplashScreen;
import com.SYMEZO.launcher.updating.Updater;
import com.SYMEZO.launcher.util.PreStartChecker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cs.getopt.GetOpts;
import org.cs.getopt.LongOption;

/**
 * Main
 * Start the Updater
 * It can be leaunched with an argument. In this case, the argument will be the pathToOpen
 * Then, the arguemnts will be given to the Application once upadted
 */
public class Main {

    /**
     * The logger is static so it can be used from the option lambda and before any instance
     * exists.
     */
    private static final Logger log = LogManager.getLogger(Main.class);
    /**
     * Stays null when no -o option is given, and that null is passed straight to updateIfNeeded.
     */
    private static String path;

    public static void main(final String[] args) {
        log.info("------------------");
        log.info("Starting Updater");
        log.info("------------------");

        final PreStartChecker preStartChecker = new PreStartChecker();
        preStartChecker.checkPreStartConditions();

//GUI
        final SplashScreen splash = new SplashScreen();
        final Updater updater = new Updater(splash);

        // The option parser only runs when arguments are present; with none, the path stays null
        // and no application argument is added.
        if (args.length > 0) {
            log.info("Analysing arguments ....");
            GetOpts opts = new GetOpts(args, new LongOption[]{
                new LongOption("open", 'o', true),
                new LongOption("debug", 'd', false),
                new LongOption("nightlybuild", 'b', false)
            });
            opts.forEachRemaining(o -> {
                // The long name is "nightlybuild" but the log line says debug mode; either way the
                // flag is passed on to the application as "-b".
                if (o.getShortOption() == 'b') {
                    log.info("Debug mode");

                    updater.addApplicationArgument("-b");

                }
                if (o.getShortOption() == 'o') {
                    log.info("Open option with file : " + o.getArgument());
                    Main.path = o.getArgument();
                    //the path is in some cases surrounded by " character, because we don't give a cmd arguments but a file path
                    // we have to remove the surrounding " characters
                    if (Main.path.startsWith("\"")) {
                        // This assumes a closing quote too: "\"C:\\a b\"" becomes "C:\\a b", but a
                        // lone leading quote also loses the last character.
                        Main.path = Main.path.substring(1, Main.path.length() - 1);

                    }
                }
            });
        }
        // The update runs on the main thread after parsing, so the splash screen stays up until it
        // returns.
        updater.updateIfNeeded(Main.path);

        log.info("splash dispose");
        // The splash is disposed only when updateIfNeeded returns normally.
        splash.dispose();

    }
}
