package com.SYMEZO.launcher.updating;

import com.SYMEZO.launcher.util.Message;
import com.SYMEZO.launcher.util.OsUtil;
import com.SYMEZO.launcher.util.PropertiesHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.SneakyThrows;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service Class that helps with Command Type
 */
public class CommandService {

    private static final Logger log = LogManager.getLogger(CommandService.class);
    private final Updater updater;

    /**
     * function to pass the command to the local updater, DB or PEB depending on the commandType given
     *
     * @param commandType
     * @param logMessage
     * @throws IOException
     * @throws InterruptedException
     */
    public void launchCommandType(CommandType commandType, String logMessage) throws IOException, InterruptedException {
        // The timeout is 3 seconds by default, so the caller does not wait for the process to end.
        this.launchCommandType(commandType, logMessage, null, null, 3L);
    }

    public void launchCommandType(CommandType commandType, String logMessage, String path) throws IOException, InterruptedException {
        this.launchCommandType(commandType, logMessage, path, null, 3L);
    }

    // A null dir is recommended: the working directory is then used
    public void launchCommandType(CommandType commandType, String logMessage, String path, File dir, Long timeout) throws IOException, InterruptedException {
        this.launchCommand(commandType.getCommand(updater, path), logMessage, dir, timeout);
    }

    private void launchCommand(String[] command, String logMessage, File dir, Long timeout) throws IOException, InterruptedException {

        log.info("launching command: [{}] with logmessage : [{}] on dir: [{}] with timeout: [{}]", command, logMessage, dir, timeout);

        // A null environment inherits the current one, and a null dir uses the working directory.
        Process exec = Runtime.getRuntime().exec(command, null, dir);

        CommandHelper.StreamGobbler inputSG = new CommandHelper.StreamGobbler(exec.getInputStream(), log::info);
        CommandHelper.StreamGobbler errorSG = new CommandHelper.StreamGobbler(exec.getErrorStream(), log::error);
        // The output is drained on separate threads so the child process does not block on a full
        // pipe; shutting the executor down lets its threads end once the streams are drained.
        ExecutorService gobblerExecutor = Executors.newFixedThreadPool(2);
        gobblerExecutor.submit(inputSG);
        gobblerExecutor.submit(errorSG);
        gobblerExecutor.shutdown();
        //without a timeout we wait until the process has quit
        if (timeout == null) {
            log.debug("null timeout used for the local updater ==> aparently needs to wait for the process to quit");
            int exitValue = exec.waitFor();
            // The error gobbler may already have consumed the error stream, so the exit value
            // tells of a failure too.
            if (exitValue != 0 || exec.getErrorStream().available() > 0) {
                log.error("Error while updating. See the local updater logs for more info");
            } else {
                log.info("no error stream for updater");
            }

        } else {
            log.debug(" processes aren't quiting in this case, we just wait 3 seconds for getting more logs");
            // The waitFor result is ignored, so when the timeout elapses the process keeps
            // running.
            exec.waitFor(timeout, TimeUnit.SECONDS);
            log.info(logMessage + Arrays.toString(command));
        }
    }


    public CommandService(Updater updater) {
        this.updater = updater;
    }

    protected enum CommandType {

        DB_COMMAND, PEB_COMMAND, LOCAL_UPDATER_COMMAND;


        String[] getCommand(Updater updater, String path) {
            ParameterHelper parameterHelper = new ParameterHelper(updater, path);
            return switch (this) {
                case DB_COMMAND -> getDBFunction().apply(parameterHelper);
                case PEB_COMMAND -> getPebFunction().apply( parameterHelper);
                case LOCAL_UPDATER_COMMAND -> getLocalUpdaterFunction().apply(parameterHelper);
            };
        }

        /**
         * this method returns, base on which operating system your are running the needed command to launch The APP.
         * Also pass the arguments
         *
         * @return command
         */
        public Function<ParameterHelper, String[]> getPebFunction() {
            return new Function<ParameterHelper, String[]>() {
                @Override
                @SneakyThrows
                public String[] apply(ParameterHelper parameterHelper) {
                    String pathToOpen = parameterHelper.getPath();
                    Path installPath = parameterHelper.getUpdater().getInstallPath();
                    // The command stays empty for an unknown OS, and exec will reject it.
                    String[] pebCommand = new String[]{};
                    log.info("Creating launch command");
                    //Depending on the properties read by the File Properties we Create a List of Arguments for the JVM
                    PropertiesHandler.JVMOptions[] jvmOptions = CommandHelper.getJVMOptions(parameterHelper);
                    PropertiesHandler propertiesHandler = parameterHelper.getUpdater().getApplicationProperties();
                    List<String> cmdApplicationArguments = parameterHelper.getUpdater().getCmdApplicationArguments();
                    switch (OsUtil.getOS()) {
                        //TODO We need to give the arguments if we want the JVM to set the -Dvm_options for version that don't bundle a jvm
                        case WINDOWS -> {
                            // On Windows, javaw.exe is looked up under the install path, not taken
                            // from PATH.
                            pebCommand = new String[]{CommandHelper.getJavaVMExecutablePath(installPath, CommandHelper.getJavaExecutableName()).toString()};
                            pebCommand = ArrayUtils.addAll(pebCommand, propertiesHandler.getJVMParameter(jvmOptions));
                            pebCommand = ArrayUtils.addAll(pebCommand, propertiesHandler.getApplicationArguments(pathToOpen, cmdApplicationArguments));
                        }

                        case LINUX -> {
                            final String[] applicationArguments = propertiesHandler.getApplicationArguments(pathToOpen, cmdApplicationArguments);
                            // With sh -c, "&" becomes $0 and the application arguments become $1
                            // and so on, which "$@" forwards; it does not put the script in the
                            // background.
                            pebCommand = ArrayUtils.addAll(new String[]{"sh", "-c", "script/PEB_Start.sh \"$@\"", "&"}, applicationArguments);
                        }

                        case MAC_OS -> {
                            final String[] applicationArguments = propertiesHandler.getApplicationArguments(pathToOpen, cmdApplicationArguments);
                            // The -z argument is added after the forwarded arguments.
                            pebCommand = ArrayUtils.addAll(new String[]{"sh", "-c", "script/PEB_Start.command \"$@\" -z", "&"}, applicationArguments);
                        }

                        default -> {
                        }
                    }
                    log.info("launching command: [{}]", Arrays.toString(pebCommand));
                    return pebCommand;
                }
            };
        }

        public Function<ParameterHelper, String[]> getLocalUpdaterFunction() {
            return (ParameterHelper parameterHelper) -> {
                Message message = parameterHelper.getUpdater().getMessage();
                String jarPath = parameterHelper.getPath();
                String[] commandArray;

                switch (OsUtil.getOS()) {
                    case WINDOWS ->
                        // Put -jar and path between double quotes to make it possible to handle whitespace
                        commandArray = new String[]{CommandHelper.getJavaExecutableName(), "-jar", '\"' + jarPath + '\"'};

                    case LINUX -> commandArray = new String[]{CommandHelper.getJavaExecutableName(), "-jar", jarPath};

                    case MAC_OS ->
                        // Use osascript with escaped double quotes around the path to make it possible to handle whitespace
                            commandArray = new String[]{"osascript", "-e", "do shell script \"" + CommandHelper.getJavaExecutableName() + " -jar \\\"" + jarPath + "\\\"\" with prompt \"" + message.getMessage("PEB") + "\" with administrator privileges"};

                    default -> commandArray = new String[]{CommandHelper.getJavaExecutableName(), "-jar", '\"' + jarPath + '\"'};
                }
                log.debug("local updater command array: : [{}] ", Arrays.toString(commandArray));
                return commandArray;
            };
        }

        /**
         * Based on Operating system the BATCH,bash or shell scripts will be launched. DB_COMMAND directory and path may stay here
         * they doesn't depend from command
         *
         * @return command
         */
        public Function<ParameterHelper, String[]> getDBFunction() {
            return (ParameterHelper parameterHelper) -> {
                // The DB scripts are resolved from the working directory, not from the updater's
                // install path.
                final Path installPath = Paths.get(System.getProperty("user.dir"));
                String[] commandArray;

                switch (OsUtil.getOS()) {
                    case WINDOWS: {
                        log.info("Start Windows scripts");
                        // The batch script is passed as a file: URI string, not as a plain path.
                        commandArray = new String[]{"cmd", "/c", "start", "/B", installPath.toAbsolutePath().resolve("script/DB_Start.bat").toUri().toString()};
                        break;
                    }
                    case LINUX: {
                        log.info("Start Linux scripts");
                        commandArray = new String[]{"sh", "-c", "\"script/DB_Start.sh\"", "&"};
                        break;
                    }
                    case MAC_OS: {
                        log.info("Start Mac scripts");
                        commandArray = new String[]{"sh", "-c", "script/DB_Start.command", "&"};
                        break;
                    }

                    default:
                        // Unreachable for the three known OS values; any other value throws.
                        throw new UnsupportedOperationException("This method is not supported on the current platform: " + OsUtil.getOS());
                }
                return commandArray;
            };
        }
    }
}
