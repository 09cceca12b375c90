/*
 * Opens a client session with a server over named pipes. The constructor creates a random token
 * and sends a START_SESSION request that carries it over the server's main fifo. It then polls for
 * two per-session fifos named after the token and opens them as the read and write streams. Each
 * message written to the main fifo is framed as a 4-byte big-endian length followed by the
 * protobuf bytes. Callers get the streams through the getters, which throw until both fifos have
 * been opened.
 */
package com.ellarel.drcv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import ui.sdx.rulecheck.pb.RuleService;

public class SyncFifo {
    /**
     * On Windows this prefix is in the \\.\pipe\ named-pipe namespace; on other systems it is in
     * /tmp.
     */
    public static String FIFO_PREFIX    = ServerHandle.isWindows() ? "\\\\.\\pipe\\xrc" : "/tmp/xrc";
    public static String MAIN_FIFO_PREFIX = FIFO_PREFIX + "main";
    static int CONNECT_RETRIES = 6;
    /**
     * With six attempts the waits are 160, 320, 640, 1280, 2560 and 5120 ms, about 10 seconds in
     * total.
     */
    static int RETRY_PERIOD    = 160;           // Milliseconds to wait for first retry now doubles in each successive retry.

    /**
     * If the fifo pair never appears, the constructor returns normally with no streams, and the
     * getters then throw.
     */
    public SyncFifo (String mainFifoName, boolean verbose) throws Exception {
        m_mainFifoName = mainFifoName;
        m_connectToken = UUID.randomUUID().toString();
        m_verbose = verbose;

        // The session fifos are looked for only after the request that carries their token has
        // been written.
        sendConnectRequest();
        StringBuilder sb = new StringBuilder(FIFO_PREFIX);
        sb.append(m_connectToken);
        sb.append('_');
        // The copy is taken before '1' is appended, so both names share prefix+token+"_". For
        // token "t" the names are "/tmp/xrct_1" for reading and "/tmp/xrct_0" for writing.
        StringBuilder wrb = new StringBuilder(sb);
        String rdFifoName = sb.append('1').toString();
        String wrFifoName = wrb.append('0').toString();
        long retryPeriod = RETRY_PERIOD;
        Path readPath = Paths.get(rdFifoName);
        Path writePath = Paths.get(wrFifoName);
        for (int connectAttempt = 0; connectAttempt < CONNECT_RETRIES; connectAttempt++) {
            if (doOutput()) {
                System.out.printf("JAVA CLIENT SyncFifo: read/write connect attempt %d%n", (connectAttempt + 1));
            }
            // The sleep comes before each check, so even the first check waits 160 ms.
            Thread.sleep(retryPeriod);
            retryPeriod <<= 1;
            // Both fifos must exist before either is opened.
            if (!Files.exists(readPath) || !Files.exists(writePath)) {
                continue;
            }
            try {
                if (doOutput()) {
                    System.out.printf("JAVA CLIENT SyncFifo: creating read stream for fifo %s%n", rdFifoName);
                    System.out.printf("JAVA CLIENT SyncFifo: creating write stream for fifo %s%n", wrFifoName);
                }

                // Opening a POSIX fifo blocks until the peer opens the other end.
                m_inputStream = new DataInputStream(new FileInputStream(rdFifoName));
                m_outputStream = new DataOutputStream(new FileOutputStream(wrFifoName));
                return;
            } catch (Exception e) {
                // An open failure is rethrown at once rather than retried.
                if (m_inputStream != null) m_inputStream.close();
                m_inputStream = null;
                m_outputStream = null;
                System.err.printf("JAVA CLIENT SyncFifo: exception trying to connect to pipes: %s%n", e);
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Uses the token as both the uuid and the name of the session. If the main fifo is never
     * writable within six attempts, it returns without error and without sending anything.
     */
    void sendConnectRequest () throws InterruptedException {
        final RuleService.StartSession.Builder startSessionB =
            RuleService.StartSession.newBuilder().setUuid(m_connectToken).setName(m_connectToken);
        final RuleService.Request request =
            RuleService.Request.newBuilder()
            .setType(RuleService.Request.RequestType.START_SESSION)
            .setStartSession(startSessionB)
            .build();
        long retryPeriod = RETRY_PERIOD;
        Path fifoPath = Paths.get(m_mainFifoName);
        for (int connectAttempt = 0; connectAttempt < CONNECT_RETRIES; connectAttempt++) {
            Thread.sleep(retryPeriod);
            retryPeriod <<= 1;
            if (doOutput()) {
                System.out.printf("JAVA CLIENT SyncFifo: client connect attempt %d to server fifo %s%n", (connectAttempt + 1), m_mainFifoName);
            }

            if (Files.exists(fifoPath) && Files.isWritable(fifoPath)) {
                try (var mainFifo = new DataOutputStream(new FileOutputStream(m_mainFifoName))) {
                    if (doOutput()) {
                        System.out.printf("JAVA CLIENT SyncFifo: writing size %d%n", request.getSerializedSize());
                    }
                    // The size is written as a 4-byte big-endian int, so the reader learns how
                    // many protobuf bytes follow.
                    mainFifo.writeInt(request.getSerializedSize());
                    if (doOutput()) {
                        System.out.printf("JAVA CLIENT SyncFifo: writing message data, with token %s%n", m_connectToken);
                    }
                    request.writeTo(mainFifo);
                    mainFifo.close();
                    if (doOutput()) {
                        System.out.println("JAVA CLIENT SyncFifo: initiated connection on rule service main fifo.");
                    }
                    break;
                } catch (IOException e) {
                    if (doOutput()) {
                        System.out.printf("JAVA CLIENT SyncFifo: failed to send init message to server fifo%n");
                    }
                }
            } else if (doOutput()) {
                System.out.printf("JAVA CLIENT SyncFifo: main fifo not available yet, will wait...%n");
            }
        }
    }

    private boolean m_verbose = false;
    public void setVerbose (boolean verbose) {
        m_verbose = verbose;
    }
    boolean isVerbose () {
        return m_verbose;
    }
    /**
     * Gives the same answer as isVerbose.
     */
    boolean doOutput () {
        return m_verbose;
    }

    public DataInputStream getInputStream () throws Exception {
        if (m_inputStream == null) {
            throw new Exception("Client has no connected read fifo");
        }
        return m_inputStream;
    }

    public DataOutputStream getOutputStream () throws Exception {
        // The constructor sets both streams or neither, so a null input stream also means no
        // output stream.
        if (m_inputStream == null) {
            throw new Exception("Client has no connected read fifo");
        }
        return m_outputStream;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implementation

    private String m_mainFifoName;
    /**
     * This random UUID names the session and forms part of both session fifo names.
     */
    private String m_connectToken; 
    private  DataInputStream  m_inputStream;
    private  DataOutputStream m_outputStream;

}
