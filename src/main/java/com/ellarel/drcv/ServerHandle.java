/*
 * Finds and launches an external rule server program as a child process, and can later kill it.
 * start looks for the executable under each RDI_BINROOT entry and then each RDI_APPROOT entry. If
 * none is found it falls back to the bare name, which is resolved through PATH. It then builds the
 * argument list and passes it to execute. execute configures a ProcessBuilder, adjusts the
 * inherited environment and keeps the started Process in m_process, which stop destroys.
 */
package com.ellarel.drcv;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class ServerHandle {

    /** The name of the executable used to start the rule server/controller. */
    public static final String EXEC_NAME = "xrcserver";
    
    /**
     * @return true if the host operating system is windows, else false.
     */
    public static boolean isWindows () {
        // The match is case-sensitive and throws if os.name is unset.
        return System.getProperty("os.name").contains("Windows");
    }

    /**
     * Returns 0 whether or not the launch succeeded, because launch errors are only printed to
     * stderr.
     */
    public int start (String controllerUuid, int port) {
        // Get pathname to xrcserver executable. A variable that is not set counts as empty.
        String binRoot = System.getenv().getOrDefault("RDI_BINROOT", "");
        String appRoot = System.getenv().getOrDefault("RDI_APPROOT", "");
        String platform = System.getenv().getOrDefault("RDI_PLATFORM", "");
        String optExt = System.getenv().getOrDefault("RDI_OPT_EXT", "");
        // The executable suffix and the separator used to split the root lists follow the host
        // platform's conventions.
        String exeExt = isWindows() ? ".exe" : "";
        String pathSep = isWindows() ? ";" : ":";
        

        String exePath = "";
        // The roots are searched only when both RDI_PLATFORM and RDI_OPT_EXT are set and at least
        // one root is set. For example, with RDI_BINROOT "/a:/b", platform "p" and extension "-x",
        // the candidates are "/a/unwrapped/p-x/xrcserver" and then "/b/unwrapped/p-x/xrcserver".
        if (!platform.isEmpty() && !optExt.isEmpty() && !(binRoot.isEmpty() && appRoot.isEmpty())) {
            // Take the first RDI_BINROOT entry that holds an installed executable.
            for (String s : binRoot.split(pathSep)) {
                String testPath = s + "/unwrapped/" + platform + optExt + "/" + EXEC_NAME + exeExt;
                File f = new File(testPath);
                // The check is only for a regular file that exists; execute permission is not
                // checked here.
                if (f.exists() && !f.isDirectory()) {
                    exePath = testPath;
                    break;
                }
            }
            if (exePath.isEmpty()) {
                // If it wasn't available in RDI_BINROOT, check RDI_APPROOT.
                for (String s : appRoot.split(pathSep)) {
                    String testPath = s + "/bin/unwrapped/" + platform + optExt + "/" + EXEC_NAME + exeExt;
                    File f = new File(testPath);
                    if (f.exists() && !f.isDirectory()) {
                        exePath = testPath;
                        break;
                    }
                }
            }
        }

        // A bare name is looked up in PATH by the operating system when the process starts.
        if (exePath.isEmpty()) {
            // Nothing in RDI_BINROOT or RDI_APPROOT.  Assume to be in PATH env var.
            exePath = EXEC_NAME + exeExt;
        }

        if (isVerbose()) {
            System.out.printf("ServerHandle: Constructed path to server: %s%n", exePath);
        }

        // The arguments are, in order: the executable, the port, a literal "0" and the controller
        // UUID. The list is a mutable copy so that "-v" can be appended.
        List<String> cmdLine = new ArrayList<String>(Arrays.asList(exePath, Integer.toString(port), "0", controllerUuid));
        if (isVerbose()) {
            System.out.printf("ServerHandle: Getting ready to start server%n\tuuid: %s%n\tport: %d%n", controllerUuid, port);
            cmdLine.add("-v");
        }

        try {
            // Null directory and environment mean the child uses the current working directory and
            // a filtered copy of this JVM's environment.
            execute(null, null, cmdLine);
        } catch (Exception e) {
            System.err.printf("ServerHandle: exception while starting server: %s%n", e);
        }
        return 0;
    }

    public void stop () {
        // Calling stop a second time, or before start, does nothing.
        if (m_process != null) {
            m_process.destroy();
            m_process = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implementation

    public void execute (File execInDir, Map<String, String> cmdEnv, List<String> command) throws ExecutionException, CancellationException {

        // The joined string is used only in log and error text; ProcessBuilder receives the list,
        // so an argument containing spaces stays a single argument.
        String cmd = String.join(" ", command);

        try {
            if (command == null) {
                throw new ExecutionException(new NullPointerException("Command cannot be null"));
            }
            ProcessBuilder pb = new ProcessBuilder(command);
            if (null != execInDir) {
                pb.directory(execInDir);
            }

            Map<String, String> pbEnv = pb.environment();
            if (null != cmdEnv) {
                // A supplied map replaces the whole environment instead of being merged into it.
                pbEnv.clear();
                pbEnv.putAll(cmdEnv);
            } else {
                // Remove any RDI variables which would have been inherited from
                // the java launch before executing the command.
                final String[] badEnvKeys = new String[]{
                    "RDI_START_FROM_JAVA",
                    "RDI_JAVAARGS",
                    "RDI_JAVALAUNCH",
                    "RDI_JAVA_PLATFORM",
                    "_",
                    "RDI_PROG",
                    "RDI_EXECCLASS"
                };
                for (String badKey : badEnvKeys) {
                    if (pbEnv.containsKey(badKey)) {
                        pbEnv.remove(badKey);
                    }
                }
            }

            // Stderr is merged into stdout, and stdout goes straight to this JVM's console, so no
            // pipe has to be drained to keep the child from blocking.
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            if (isVerbose()) {
                System.out.printf("ServerHandler: About to start with command line:\n%s\n", cmd);
            }
            // Only the most recently started process is kept for stop.
            m_process = pb.start();

            if (isVerbose()) {
                System.out.println("ServerHandle: Server execution started.");
            }
        } catch (Exception e) {
            // Every failure, including the null-command check, reaches the caller as an
            // ExecutionException that names the command.
            throw new ExecutionException("Error occurred executing the command: " + cmd, e);
        }
    }

    private boolean m_verbose = false;
    public void setVerbose (boolean verbose) {
        m_verbose = verbose;
    }
    boolean isVerbose () {
        return m_verbose;
    }

    private Process m_process = null;

};
