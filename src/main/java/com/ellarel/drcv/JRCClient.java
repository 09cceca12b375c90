/*
 * Client for a rule-check service. It launches a server through ServerHandle, connects to it over
 * loopback TCP or through a SyncFifo pipe pair, and exchanges protobuf RuleService Request and
 * Response messages. Each service method builds one typed Request and passes it to sendAndReceive,
 * then maps the Response's error, payload or status fields to a return value; server errors are
 * printed and become null or false, while transport failures throw. Every exchange writes a 4-byte
 * length followed by the message bytes and reads a reply framed the same way, under a lock on the
 * instance. The shared streams m_in and m_out must be set by startServerAndConnect or connect
 * before any request is sent.
 */
package com.ellarel.drcv;

import com.google.protobuf.MessageLite;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import ui.sdx.rulecheck.pb.RuleService;

/**
 * Holds one connection at a time: m_socket, m_in and m_out are replaced by each connect attempt
 * and shared by all request methods.
 */
public class JRCClient implements ServiceIface {

    //
    // Server instance management
    public String startServerAndConnect() throws Exception {

        // A fresh ServerHandle replaces any earlier one on each call; its verbosity is taken from
        // doOutput at this moment, and setVerbose does not pass later changes on to it.
        m_serverHandle = new ServerHandle();
        m_serverHandle.setVerbose(doOutput());

        // Only a self-assigned port on the socket path gets several tries, because each pass
        // through getPort picks a new free port; a fixed port or the pipe-only mode gets a single
        // pass. With the defaults that is 4 attempts.
        int retries = ((m_port == 0) && useSockets()) ? PORT_RETRIES : 1;
        for (int i = 0; i < retries; i++) {

            if (doOutput())
                System.out.printf("JAVA CLIENT_STUB: startServerAndConnect attempt %d%n", i+1);

            // getPort returns 0 only when no free port could be found; that attempt is skipped
            // without starting a server.
            int port = getPort();
            if (port == 0)
                continue;

            if (doOutput())
                System.out.printf("JAVA CLIENT_STUB: creating server with port: %d%n", port);

            // start server
            m_serverHandle.stop();
            try {
                // Any server left from a previous attempt is stopped before starting one on the
                // new port. A start failure stops the handle again and propagates, so the pipe
                // fallback is not tried in that case.
                m_serverHandle.start(getToken(),port);
            } catch (Exception e) {
                if (doOutput()) {
                    System.out.printf("JAVA CLIENT_STUB: exception while starting server: %s%n", e);
                }
                m_serverHandle.stop();
                throw e;
            }

            // On success trySockets has recorded the port and set m_connectID to its decimal text,
            // which is what gets returned.
            if (useSockets() && trySockets(port)) {
                return m_connectID;
            }
        }

        // Reached when sockets are disabled or every socket attempt failed; the server from the
        // last attempt is still running here, and a successful pipe connection sets m_connectID to
        // the pipe id.
        if (connectFifos())
            return m_connectID;

        // With neither transport connected the server is stopped and m_connectID is returned as it
        // stands, which is null unless an earlier connection set it.
        m_serverHandle.stop();
        return m_connectID;
    }

    @Override
    public boolean stopServer() {

        if (doOutput())
            System.out.println("JAVA CLIENT STUB: Starting stopServer request...");
        // The stop request carries this client's own token in an ExchangeToken payload.
        RuleService.ExchangeToken.Builder exchangeTokenB = RuleService.ExchangeToken.newBuilder().setToken(getToken());
        RuleService.Request request = RuleService.Request.newBuilder()
            .setType(RuleService.Request.RequestType.STOP_SERVER)
            .setExchangeToken(exchangeTokenB)
            .build();

        RuleService.Response response;
        try {
             // The finally block runs on every path, including the early return from the catch, so
             // the local server handle is stopped and dropped whether or not the server answered;
             // a transport failure still reports true.
             response = sendAndReceive(request);
        } catch (Exception e) {
            if (doOutput())
                System.err.printf("JAVA CLIENT STUB: Caught exception during stop server: %s%n", e);
            // we don't care
            return true;
        } finally {
            if (m_serverHandle != null) {
                m_serverHandle.stop();
                m_serverHandle = null;
            }
        }

        // Success needs a status and no error; both failure cases return false after the handle
        // has already been stopped.
        if (response.hasError()) {
            System.out.printf("JAVA CLIENT STUB: stopServer returned error code: %d%n",
                    response.getError().getCode());
            return false;
        } else if (! response.hasStatus()) {
            System.out.println("JAVA CLIENT STUB: stopServer did not receive status.");
            return false;
        }

        return true;
    }

    //
    // Specific sessions
    @Override
    public RuleService.Session getSession(String sessionUuid)
            throws Exception {

        RuleService.GetSession.Builder getSessionB = RuleService.GetSession.newBuilder();
        // An empty uuid leaves the field unset in the request; a null uuid throws
        // NullPointerException here before anything is sent.
        if (! sessionUuid.isEmpty()) getSessionB.setSessionUuid(sessionUuid);

        RuleService.Request request = RuleService.Request.newBuilder()
                .setType(RuleService.Request.RequestType.GET_SESSION)
                .setGetSession(getSessionB)
                .build();

        // As in the other request methods, a server error or an absent payload is printed and
        // turned into null; only transport failures from sendAndReceive throw.
        RuleService.Response response = sendAndReceive(request);

        if (response.hasError()) {
            System.out.printf("JAVA CLIENT STUB: getSession returned error code: %d%n",
                    response.getError().getCode());
        } else if (response.hasSession()) {
            return response.getSession();
        } else {
            System.out.println("JAVA CLIENT STUB: getSession did not receive a session.");
        }

        return null;
    }

    @Override
    public RuleService.SessionResult getSessionResult(RuleService.Session input) throws Exception {

        RuleService.GetSessionResult.Builder getSessionResultB = RuleService.GetSessionResult.newBuilder();
        // The uuid is copied only when present and non-empty, so a Session without one sends a
        // GetSessionResult with no uuid.
        if (input.hasUuid() && ! input.getUuid().isEmpty())
            getSessionResultB.setSessionUuid(input.getUuid());

        RuleService.Request request = RuleService.Request.newBuilder()
                .setType(RuleService.Request.RequestType.GET_SESSION_RESULT)
                .setGetSessionResult(getSessionResultB)
                .build();

        RuleService.Response response = sendAndReceive(request);

        if (response.hasError()) {
            // Error code 404 is printed only when output is enabled, while every other error code
            // is always printed; in both cases the method returns null.
            if ((response.getError().getCode() != 404) || doOutput())
                System.out.printf("JAVA CLIENT STUB: getSessionResult returned error code: %d%n",
                        response.getError().getCode());
        } else if (response.hasSessionResult()) {
            return response.getSessionResult();
        } else {
            System.out.println("JAVA CLIENT STUB: getSessionResult did not receive a session result.");
        }

        return null;
    }

    @Override
    public RuleService.Session startSession(RuleService.StartSession input)
            throws Exception {
        if (doOutput()) System.out.println("JAVA CLIENT STUB: JRRCClient startSession");
        // The input is copied into a builder and embedded as is; unlike createViolation, no stored
        // session uuid is added.
        RuleService.StartSession.Builder startSessionB = RuleService.StartSession.newBuilder().mergeFrom(input);

        RuleService.Request request = RuleService.Request.newBuilder()
                .setType(RuleService.Request.RequestType.START_SESSION)
                .setStartSession(startSessionB)
                .build();

        RuleService.Response response = sendAndReceive(request);

        if (response.hasError()) {
            System.out.printf("JAVA CLIENT STUB: startSession returned error code: %d%n",
                    response.getError().getCode());
        } else if (response.hasSession()) {
            return response.getSession();
        } else {
            System.out.println("JAVA CLIENT STUB: startSession did not receive a session.");
        }

        return null;
    }

    @Override
    public void stopSession(RuleService.Session input) throws Exception {
        if (doOutput()) System.out.println("JAVA CLIENT STUB: JRRCClient stopSession");
        // The whole Session message is embedded, not just its uuid.
        RuleService.StopSession.Builder stopSessionB = RuleService.StopSession.newBuilder()
                .setSession(input);

        RuleService.Request request = RuleService.Request.newBuilder()
                .setType(RuleService.Request.RequestType.STOP_SESSION)
                .setStopSession(stopSessionB)
                .build();

        RuleService.Response response = sendAndReceive(request);

        // Errors and a missing status are only printed; the method returns normally either way, so
        // callers cannot tell success from a server error.
        if (response.hasError()) {
            System.out.printf("JAVA CLIENT STUB: stopSession returned error code: %d%n",
                    response.getError().getCode());
        } else if (! response.hasStatus()) {
            System.out.println("JAVA CLIENT STUB: stopSession did not receive a status.");
        }
    }

    public void setSessionUUID(String uuid) {
        // An empty string is ignored, so the stored uuid can be replaced but not cleared through
        // this method; a null argument throws NullPointerException. The stored value is stamped
        // into later createViolation and createAffirmation requests.
        if (! uuid.isEmpty()) {
            m_session = uuid;
            if (doOutput()) System.out.println("JAVA CLIENT STUB: set session UUID to"+uuid);
        }
    }

    @Override
    public RuleService.Violation createViolation(RuleService.CreateViolation input)
            throws Exception {
        if (doOutput()) System.out.println("JAVA CLIENT STUB: Starting createViolation request...");

        RuleService.CreateViolation.Builder createViolationB = RuleService.CreateViolation.newBuilder().mergeFrom(input);
        // When a session uuid has been stored, it overrides any session uuid already in input;
        // otherwise input's own value is sent unchanged.
        if ( (m_session != null) && !m_session.isEmpty())
            createViolationB.setSessionUuid(m_session);

        RuleService.Request request = RuleService.Request.newBuilder()
                .setType(RuleService.Request.RequestType.CREATE_VIOLATION)
                .setCreateViolation(createViolationB)
                .build();

        RuleService.Response response = sendAndReceive(request);

        if (response.hasError()) {
            System.out.printf("JAVA CLIENT STUB: createViolation returned error code: %d%n",
                    response.getError().getCode());
        } else if (response.hasViolation()) {
            return response.getViolation();
        } else {
            System.out.println("JAVA CLIENT STUB: creationViolation did not receive a violation.");
        }

        return null;
    }

    @Override
    public RuleService.Affirmation createAffirmation(RuleService.CreateAffirmation input)
            throws Exception {
        if (doOutput()) System.out.println("JAVA CLIENT STUB: Starting createAffirmation request...");

        RuleService.CreateAffirmation.Builder createAffirmationB = RuleService.CreateAffirmation.newBuilder().mergeFrom(input);
        // Same override as createViolation: a stored session uuid replaces the one in input.
        if ( (m_session != null) && !m_session.isEmpty()) createAffirmationB.setSessionUuid(m_session);

        RuleService.Request request = RuleService.Request.newBuilder()
                .setType(RuleService.Request.RequestType.CREATE_AFFIRMATION)
                .setCreateAffirmation(createAffirmationB)
                .build();

        RuleService.Response response = sendAndReceive(request);

        if (response.hasError()) {
            System.out.printf("JAVA CLIENT STUB: createAffirmation returned error code: %d%n",
                    response.getError().getCode());
        } else if (response.hasAffirmation()) {
            return response.getAffirmation();
        } else {
            System.out.println("JAVA CLIENT STUB: creationAffirmation did not receive an affirmation.");
        }
        return null;
    }

    @Override
    public RuleService.Version getVersion() throws Exception {
        if (doOutput()) System.out.println("JAVA CLIENT STUB: Starting getVersion request...");

        // GetVersion carries no fields; setting an empty one still marks that payload as present
        // in the request.
        RuleService.Request request = RuleService.Request.newBuilder()
           .setType(RuleService.Request.RequestType.GET_VERSION)
           .setGetVersion(RuleService.GetVersion.newBuilder())
           .build();

        RuleService.Response response = sendAndReceive(request);

        if (response.hasError()) {
            System.out.printf("JAVA CLIENT STUB: getVersion returned error code: %d%n",
                    response.getError().getCode());
        } else if (response.hasVersion()) {
            return response.getVersion();
        } else {
            System.out.println("JAVA CLIENT STUB: getVersion did not receive a version.");
        }

        return null;
    }

    @Override
    public boolean upsertRuleSpec(RuleService.RuleSpec r) throws Exception {
        if (doOutput()) System.out.println("JAVA CLIENT STUB: Starting upsertRuleSpec request...");

        RuleService.UpsertRuleSpec.Builder upsertRuleSpecB = RuleService.UpsertRuleSpec.newBuilder().setRuleSpec(r);
        RuleService.Request request = RuleService.Request.newBuilder()
                .setType(RuleService.Request.RequestType.UPSERT_RULESPEC)
                .setUpsertRulespec(upsertRuleSpecB).build();

        RuleService.Response response = sendAndReceive(request);

        // Only an error counts as failure; a reply with no error returns true even if it carries
        // no status or payload. loadRuleDataFile and resetSession follow the same rule.
        if (response.hasError()) {
            System.out.printf("JAVA CLIENT STUB: upsertRuleSpec returned error code: %d%n",
                    response.getError().getCode());
            return false;
        }

        return true;
    }

    @Override
    public boolean loadRuleDataFile(RuleService.LoadRuleDataFile msg) throws Exception {

        if (doOutput()) System.out.println("JAVA CLIENT STUB: Starting loadRuleDataFile...");
        // The caller's message goes in directly as the LOAD_RULESPEC_FILE payload, with no stored
        // session uuid added.
        RuleService.Request request = RuleService.Request.newBuilder()
                .setType(RuleService.Request.RequestType.LOAD_RULESPEC_FILE)
                .setLoadRulespecFile(msg).build();
        RuleService.Response response = sendAndReceive(request);

        if (response.hasError()) {
            System.out.printf("JAVA CLIENT STUB: loadRuleDataFile returned error code: %d%n",
                    response.getError().getCode());
            return false;
        }

        return true;
    }

    @Override
    public boolean resetSession(RuleService.Session session) throws Exception {

        if (doOutput()) System.out.println("JAVA CLIENT STUB: Starting resetSession...");

        // The whole Session is embedded in the ResetSession payload.
        RuleService.ResetSession.Builder resetSessionB = RuleService.ResetSession.newBuilder().setSession(session);
        RuleService.Request request = RuleService.Request.newBuilder()
                .setType(RuleService.Request.RequestType.RESET_SESSION)
                .setResetSession(resetSessionB).build();

        RuleService.Response response = sendAndReceive(request);

        if (response.hasError()) {
            System.out.printf("JAVA CLIENT STUB: resetSession returned error code: %d%n",
                    response.getError().getCode());
            return false;
        }

        return true;
    }

    @Override
    public void writeReport (RuleService.Session session) throws Exception {

        if (doOutput()) System.out.println("JAVA CLIENT STUB: Starting writeReport...");

        RuleService.WriteReport.Builder writeReportB = RuleService.WriteReport.newBuilder().setSession(session);
        RuleService.Request request = RuleService.Request.newBuilder()
                .setType(RuleService.Request.RequestType.WRITE_REPORT)
                .setWriteReport(writeReportB).build();

        RuleService.Response response = sendAndReceive(request);

        // An error is only printed; there is no return value, so a failed report is invisible to
        // the caller.
        if (response.hasError()) {
            System.out.printf("JAVA CLIENT STUB: writeReport returned error code: %d%n",
                    response.getError().getCode());
        }
     }

 
    // 
    // Security
    @Override
    public boolean exchangeToken(RuleService.ExchangeToken ignored) throws Exception {

        if (doOutput()) System.out.println("JAVA CLIENT STUB: Starting exchangeToken request...");

        // The argument is never read; the request always carries this client's own token, and the
        // handshake succeeds only when the reply has a status and no error.
        RuleService.ExchangeToken.Builder exchangeTokenB = RuleService.ExchangeToken.newBuilder().setToken(getToken());
        RuleService.Request request = RuleService.Request.newBuilder()
                .setType(RuleService.Request.RequestType.EXCHANGE_TOKEN)
                .setExchangeToken(exchangeTokenB).build();
        RuleService.Response response = sendAndReceive(request);

        if (response.hasError()) {
            System.out.printf("JAVA CLIENT STUB: exchangeToken returned error code: %d%n",
                    response.getError().getCode());
        } else if (response.hasStatus()) {
            return true;
        } else {
            System.out.println("JAVA CLIENT STUB: exchangeToken did not receive status.");
        }
        
        return false;
    }

    //
    // Debug output is enabled when ELLAREL_JRC_DEBUG is set
    public static String value_ELLAREL_JRC_DEBUG = System.getenv("ELLAREL_JRC_DEBUG");

    /**
     * The variable is read once when the class is initialised, so any value, even an empty one,
     * turns debug on, and later environment changes have no effect.
     */
    public static boolean isDebug () {
        return (value_ELLAREL_JRC_DEBUG != null);
    }

    //
    // Socket management
    public JRCClient() {
        // Port 0 means self-assigned: getPort then asks the system for a new free port each time
        // it is called.
        this(0);
    }

    public JRCClient (int port) {
        m_port = port;
        if (isDebug()) System.out.printf("JAVA CLIENT STUB: isDebug, port set to %d%n", port);
    }

    @Override
    protected void finalize ( ) throws Throwable {
        // When the object is collected, close releases the streams and socket; the server handle
        // is not stopped here.
        close();
    }

    private boolean verifyToken() throws Exception {
        // Passes null because exchangeToken ignores its argument; a transport failure throws out
        // of here rather than returning false.
        if (exchangeToken(null)) 
            return true;
        if (doOutput()) System.out.println("JAVA CLIENT_STUB: hand shake failure.");
        return false;
    }

    private boolean connectFifos() {
        // The pipe id is the SyncFifo main prefix followed by getToken(), so a setToken call after
        // the server was started yields a different id.
        String id = SyncFifo.MAIN_FIFO_PREFIX + getToken();
        return connectFifos(id);
    }

    private boolean connectFifos(String id) {
        try {
            if (doOutput()) System.out.printf("JAVA CLIENT STUB: Attempted to connect to server via pipes using id: %s%n", id);
            // On success both streams come from the SyncFifo and m_connectID becomes the pipe id;
            // on any exception both streams are cleared to null, so a stream from an earlier
            // connection is not reused.
            SyncFifo syncer = new SyncFifo(id,doOutput());
            m_in = syncer.getInputStream();
            m_out = syncer.getOutputStream();

            m_connectID = id;

            return true;
        } catch (Exception e) {
            m_in = null;
            m_out = null;

            if (doOutput()) System.out.printf("JAVA CLIENT STUB: Exception trying to connect to server via pipes: %s%n", e);

            return false;
        }
    }

    private boolean connectSockets(InetAddress host, int port) {
        try {
            // Input is buffered, so doRead's 4-byte header read and chunked body reads are served
            // from a buffer; output is unbuffered, so each write in doWrite goes straight to the
            // socket stream.
            m_socket = new Socket(host, port);
            m_in  = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
            m_out = new DataOutputStream(m_socket.getOutputStream());
            return true;
        } catch (IOException e) {
            if (doOutput()) System.out.printf("JAVA CLIENT STUB: Exception trying to connect to server via tcp/ip: %s%n",
                e);
            return false;
        }
    }

    public boolean connectSockets(int port) {
        // The IPv4 loopback is tried first and the IPv6 loopback only if that fails; the result is
        // true as soon as either connects.
        if (connectSockets(Inet4Address.getLoopbackAddress(),port))
            return true;
        if (connectSockets(Inet6Address.getLoopbackAddress(),port))
            return true;

        return false;
    }

    public boolean trySockets(int port) throws Exception {

        // The sleep comes before each attempt and the delay doubles after it, so with the defaults
        // the waits are 160, 320, 640, 1280, 2560 and 5120 ms, about 10 seconds in total over 6
        // attempts.
        long delay = RETRY_PERIOD;
        for (int i = 0; i < CONNECT_RETRIES; i++) {

            Thread.sleep(delay);
            delay <<= 1;

            if (doOutput())
                System.out.printf("JAVA CLIENT_STUB: client connect to running server socket attempt %d%n", i+1);

            if (connectSockets(port)) {

                if (doOutput()) System.out.println("JAVA CLIENT_STUB: connected to rule service socket");

                // we exchange a secret token to make sure we're talking to the server we think
                if (verifyToken()) {
                    if (doOutput()) 
                        System.out.printf("Running Rule Check Server, on port %d%n", port);
                    // Only a verified connection records the port and sets m_connectID to its
                    // text, so port 50123 gives "50123".
                    m_port = port;
                    m_connectID = Integer.toString(m_port);
                    return true;
                }
                // The next attempt opens a new socket, so this one is closed first.
                close();
            } else {
                if (doOutput())
                    System.out.printf("JAVA CLIENT_STUB: failed to connect to socket port %d%n", port);
            }
        }
        // When all attempts fail, m_port is left unchanged and the server started by the caller
        // keeps running.
        return false;
    }

    public boolean connect() {

        // Unlike startServerAndConnect, this starts no server and does no token handshake; it only
        // opens a transport. With m_port 0 the warning is printed even when output is off, and
        // getPort then picks a new free port.
        if (m_port == 0) {
            System.out.printf("WARNING: Java client stub trying to connect() to dynamic port, " + 
                              "not in startServerAndConnect().");
        }

        int port = getPort();
        // If sockets are disabled or the socket connect fails, the pipe path is tried with the
        // token-based id.
        if (useSockets() && connectSockets(port))
            return true;

        return connectFifos();
    }

    public boolean close() {
        try {
            // Output is closed first, then input, then the socket; an IOException stops the
            // sequence, leaving later members open, and returns false. The fields are not set to
            // null, so a later close acts on the same objects again.
            if (m_out != null) m_out.close();
            if (m_in != null) m_in.close();
            if (m_socket != null) m_socket.close();
            return true;
        } catch (IOException e) {
            if (doOutput()) System.out.printf("JAVA CLIENT STUB: Exception trying to close connection: %s%n",
                e);
            return false;
        }
    }

    private void doWrite(MessageLite msg)
            throws IOException {

        if (doOutput()) {
            System.out.printf("JAVA CLIENT STUB: client write on thread %d, size of %d%n", 
                    Thread.currentThread().getId(), msg.getSerializedSize());
        }

        try {
            // Each message is framed as a 4-byte big-endian length from writeInt followed by
            // exactly that many protobuf bytes; doRead expects the same framing from the server.
            m_out.writeInt(msg.getSerializedSize());
            msg.writeTo(m_out);
        } catch (IOException e) {
            System.out.printf("JAVA CLIENT STUB: Exception trying to write message: %s%n", e);
            // A write failure is always printed, closes the connection and is rethrown to the
            // request method's caller.
            close();
            throw e;
        }
    }

    private RuleService.Response doRead() 
            throws IOException {
        if (doOutput()) System.out.printf("JAVA CLIENT STUB: client read on thread %d%n", Thread.currentThread().getId());

        try {
            int size = m_in.readInt();
            if (doOutput()) System.out.printf("JAVA CLIENT STUB: Read header for response, size: %d%n", size);
    
            if (doOutput()) System.out.println("JAVA CLIENT STUB: About to read from stream.");
            // A size of 0 skips the loop and parses an empty array into a Response with no fields
            // set; a negative size makes this allocation throw NegativeArraySizeException, which
            // is not an IOException and so passes through without closing.
            byte[] data = new byte[size];
            int offset = 0;
            while(size > 0) {
                // read in chunks of at most 8192 bytes
                int chunk = (size > 8192) ? 8192 : size;
                // read may return fewer bytes than asked, so offset and size advance by what was
                // actually read; 20000 bytes with full reads take 8192, 8192, then 3616.
                chunk = m_in.read(data, offset, chunk); 
                // -1 means the stream ended before the announced length arrived; this becomes an
                // EOFException, handled below like any IOException.
                if (chunk < 0)
                    throw new EOFException("stream ended with " + size + " bytes remaining");
                offset += chunk;
                size -= chunk;
                if (doOutput()) 
                    System.out.printf("JAVA CLIENT STUB: Read %d bytes from stream, %d remaining.%n", chunk, size);
            }

            // A malformed body throws InvalidProtocolBufferException, a subclass of IOException,
            // so it is also printed, closes the connection and is rethrown.
            RuleService.Response response = RuleService.Response.parseFrom(data);
            if (doOutput()) System.out.println("JAVA CLIENT STUB: Parsed response.");

            return response;
        } catch (IOException e) {
            System.out.printf("JAVA CLIENT STUB: Exception trying to read message: %s%n", e);
            close();
            throw e;
        }
    }

    private RuleService.Response sendAndReceive(MessageLite request) throws IOException
    {
        // Serialize
        synchronized (this) {
            // The lock on this keeps each write and its matching read together, so two threads
            // cannot interleave frames or take each other's replies; every request method goes
            // through here.
            doWrite(request);
            return doRead();
        }
    }

    /**
     * These fields are static and not final, so changing one changes the retry behaviour of every
     * instance from then on.
     */
    static int PORT_RETRIES = 4;
    static int CONNECT_RETRIES = 6;
    /**
     * RETRY_PERIOD is the first wait in trySockets; it doubles after each attempt.
     */
    static int RETRY_PERIOD = 160; // ms

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    // Choose any available port
    private int m_port = 0;

    public int getPort() {
        if (m_port != 0) {
            return m_port;
        }

        // If we are to self assign, get a free port
        int port = 0;
        try {
            // Binding to port 0 lets the system choose a free port, which is read and released at
            // once; the port is only known to be free at that moment, and each call with m_port 0
            // yields a new number.
            ServerSocket s = new ServerSocket(0);
            port = s.getLocalPort();
            s.close();
            return port;
        } catch (IOException e) {
            // Failure is printed to stderr and reported as 0, which startServerAndConnect treats
            // as a skipped attempt.
            System.err.printf("ERROR: Java DRC client failed to find a port: %s%n",e);
            return 0;
        }
    }

    public void setPort(int port) {
        m_port = port;
    }

    // Use a token to make sure we're talking to the right server.
    private String m_token = generateUuid();
    /**
     * Holds the port number as text after a verified socket connection or the pipe id after a pipe
     * connection; null until one of them succeeds.
     */
    private String m_connectID;

    public String getToken() {
        return m_token;
    }

    public void setToken(String token) {
        m_token = token;
    }

    String getConnectionID() {
        return m_connectID;
    }

    // Connection mechanism
    private boolean m_noSockets = false;

    /**
     * When sockets are disabled, startServerAndConnect makes a single attempt and connect goes
     * straight to pipes.
     */
    public boolean useSockets() {
        return ! m_noSockets;
    }

    public boolean getNoSockets() {
        return m_noSockets;
    }

    public void setNoSockets(boolean noSockets) {
        m_noSockets = noSockets;
    }

    private boolean m_verbose = false;

    /**
     * Set only through setSessionUUID; while null, no uuid is stamped onto created violations or
     * affirmations.
     */
    private String m_session;

    private long m_serverPid;

    private Socket                m_socket;
    private DataInputStream       m_in;
    private DataOutputStream      m_out;
    /**
     * Created by startServerAndConnect and set to null by stopServer.
     */
    private ServerHandle          m_serverHandle;

    public void setVerbose(boolean verbose) {
        m_verbose = verbose;
    }

    boolean isVerbose() {
        return m_verbose;
    }

    /**
     * Gates the progress messages; many error messages in the request and stream methods are
     * printed regardless of this setting.
     */
    boolean doOutput() {
        return m_verbose || isDebug();
    }

}
