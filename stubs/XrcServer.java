// Stand-in for the rule-check server `xrcserver`, another program that these machines lack.
// It serves the requests of com.ellarel.drcv.JRCClient over TCP on the loopback address and over
// the named FIFOs of com.ellarel.drcv.SyncFifo, and keeps its sessions, rule specs, violations and
// affirmations in memory. The launcher stubs/xrcserver runs it against the built classes.
// Arguments, as ServerHandle passes them: the port, "0" (not used here), the client's token, and
// "-v" to print each request that it serves. It ends on STOP_SERVER, or when its standard input
// closes, that is when the program that started it ends.

import com.ellarel.drcv.SyncFifo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import ui.sdx.rulecheck.pb.RuleService;

public class XrcServer {

    static final String VERSION = "xrcserver stand-in 1.0";

    public static void main(String[] args) throws Exception {
        XrcServer server = new XrcServer(args[2], args.length > 3 && args[3].equals("-v"));
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        Runtime.getRuntime().addShutdownHook(new Thread(server::removeFifos));
        Path mainFifo = server.makeFifo(SyncFifo.MAIN_FIFO_PREFIX + args[2]);
        new Thread(() -> server.serveMainFifo(mainFifo)).start();
        Thread stdinWatch = new Thread(() -> {
            try {
                while (System.in.read() != -1) { }
            } catch (IOException e) {
                // ended all the same
            }
            System.exit(0);
        });
        stdinWatch.setDaemon(true);
        stdinWatch.start();
        if (server.m_verbose) System.out.printf("xrcserver: listening on port %d%n", listener.getLocalPort());
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> {
                try (socket) {
                    server.serve(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
                } catch (IOException e) {
                    if (server.m_verbose) System.out.printf("xrcserver: connection ended: %s%n", e);
                }
            }).start();
        }
    }

    XrcServer(String token, boolean verbose) {
        m_token = token;
        m_verbose = verbose;
    }

    /**
     * Reads SyncFifo's connect requests from the main FIFO; each one names the FIFO pair on which
     * that client is then served.
     */
    void serveMainFifo(Path mainFifo) {
        while (true) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(mainFifo.toFile()))) {
                RuleService.Request request;
                while ((request = readRequest(in)) != null) {
                    String id = SyncFifo.FIFO_PREFIX + request.getStartSession().getUuid();
                    Path readPath = makeFifo(id + "_0");
                    Path writePath = makeFifo(id + "_1");
                    new Thread(() -> serveFifoPair(readPath, writePath)).start();
                }
            } catch (IOException | InterruptedException e) {
                System.out.printf("xrcserver: main fifo failed: %s%n", e);
                return;
            }
        }
    }

    void serveFifoPair(Path readPath, Path writePath) {
        // SyncFifo opens its read end (_1) first, then its write end (_0), and opening a FIFO
        // waits for its peer: the same order here keeps the two sides from waiting on each other.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(writePath.toFile()));
             DataInputStream in = new DataInputStream(new FileInputStream(readPath.toFile()))) {
            serve(in, out);
        } catch (IOException e) {
            if (m_verbose) System.out.printf("xrcserver: fifo connection ended: %s%n", e);
        } finally {
            removeFifo(readPath);
            removeFifo(writePath);
        }
    }

    /** Answers each request of one connection until the client closes it. */
    void serve(DataInputStream in, DataOutputStream out) throws IOException {
        RuleService.Request request;
        while ((request = readRequest(in)) != null) {
            RuleService.Response response = handle(request);
            out.writeInt(response.getSerializedSize());
            response.writeTo(out);
            out.flush();
            if (request.getType() == RuleService.Request.RequestType.STOP_SERVER && response.hasStatus())
                System.exit(0);
        }
    }

    /** One frame: a 4-byte big-endian length, then the serialized request. Null at the end. */
    RuleService.Request readRequest(DataInputStream in) throws IOException {
        int size;
        try {
            size = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        byte[] data = new byte[size];
        in.readFully(data);
        RuleService.Request request = RuleService.Request.parseFrom(data);
        if (m_verbose) System.out.printf("xrcserver: request %s%n", request.getType());
        return request;
    }

    synchronized RuleService.Response handle(RuleService.Request request) {
        switch (request.getType()) {
            case EXCHANGE_TOKEN:
            case STOP_SERVER:
                return m_token.equals(request.getExchangeToken().getToken()) ? status() : error(403, "wrong token");
            case GET_VERSION:
                return RuleService.Response.newBuilder()
                        .setVersion(RuleService.Version.newBuilder().setVersion(VERSION)).build();
            case START_SESSION: {
                RuleService.StartSession start = request.getStartSession();
                String uuid = start.getUuid().isEmpty() ? UUID.randomUUID().toString() : start.getUuid();
                SessionData data = new SessionData(RuleService.Session.newBuilder().setUuid(uuid).setName(start.getName()).build());
                m_sessions.put(uuid, data);
                return RuleService.Response.newBuilder().setSession(data.session).build();
            }
            case GET_SESSION:
                return withSession(request.getGetSession().getSessionUuid(),
                        data -> RuleService.Response.newBuilder().setSession(data.session).build());
            case STOP_SESSION:
                return withSession(request.getStopSession().getSession().getUuid(), data -> {
                    m_sessions.remove(data.session.getUuid());
                    return status();
                });
            case RESET_SESSION:
                return withSession(request.getResetSession().getSession().getUuid(), data -> {
                    data.violations.clear();
                    data.affirmations.clear();
                    return status();
                });
            case GET_SESSION_RESULT:
                return withSession(request.getGetSessionResult().getSessionUuid(),
                        data -> RuleService.Response.newBuilder().setSessionResult(RuleService.SessionResult.newBuilder()
                                .setViolationCount(data.violations.size())
                                .setAffirmationCount(data.affirmations.size())).build());
            case UPSERT_RULESPEC:
                return upsertRuleSpec(request.getUpsertRulespec().getRuleSpec());
            case LOAD_RULESPEC_FILE:
                return loadRuleDataFile(request.getLoadRulespecFile().getFileName());
            case CREATE_VIOLATION: {
                RuleService.CreateViolation create = request.getCreateViolation();
                return withRule(create.getSessionUuid(), create.getRule(), data -> {
                    RuleService.Violation violation = RuleService.Violation.newBuilder().setUuid(UUID.randomUUID().toString())
                            .setRule(create.getRule()).setMessage(create.getMessage()).build();
                    data.violations.add(violation);
                    return RuleService.Response.newBuilder().setViolation(violation).build();
                });
            }
            case CREATE_AFFIRMATION: {
                RuleService.CreateAffirmation create = request.getCreateAffirmation();
                return withRule(create.getSessionUuid(), create.getRule(), data -> {
                    RuleService.Affirmation affirmation = RuleService.Affirmation.newBuilder().setUuid(UUID.randomUUID().toString())
                            .setRule(create.getRule()).setMessage(create.getMessage()).build();
                    data.affirmations.add(affirmation);
                    return RuleService.Response.newBuilder().setAffirmation(affirmation).build();
                });
            }
            case WRITE_REPORT:
                return withSession(request.getWriteReport().getSession().getUuid(), this::writeReport);
            default:
                return error(400, "unknown request type");
        }
    }

    RuleService.Response upsertRuleSpec(RuleService.RuleSpec rule) {
        if (rule.getName().isEmpty())
            return error(400, "rule spec without a name");
        m_rules.put(rule.getName(), rule);
        return status();
    }

    /** The rule data file has one rule a line: its name, then its description. */
    RuleService.Response loadRuleDataFile(String fileName) {
        try {
            for (String line : Files.readAllLines(Paths.get(fileName))) {
                String[] parts = line.strip().split("\\s+", 2);
                if (!parts[0].isEmpty())
                    upsertRuleSpec(RuleService.RuleSpec.newBuilder().setName(parts[0])
                            .setDescription(parts.length > 1 ? parts[1] : "").build());
            }
            return status();
        } catch (IOException e) {
            return error(500, "cannot read rule data file " + fileName + ": " + e);
        }
    }

    /** Writes the session's report, each rule with its violations and affirmations. */
    RuleService.Response writeReport(SessionData data) {
        StringBuilder text = new StringBuilder("Rule check report for session " + data.session.getName()
                + " (" + data.session.getUuid() + ")\n");
        for (RuleService.RuleSpec rule : m_rules.values()) {
            text.append(rule.getName()).append(": ").append(rule.getDescription()).append('\n');
            for (RuleService.Violation violation : data.violations)
                if (violation.getRule().equals(rule.getName()))
                    text.append("  violation: ").append(violation.getMessage()).append('\n');
            for (RuleService.Affirmation affirmation : data.affirmations)
                if (affirmation.getRule().equals(rule.getName()))
                    text.append("  affirmation: ").append(affirmation.getMessage()).append('\n');
        }
        Path report = Paths.get(data.session.getUuid() + "_report.txt").toAbsolutePath();
        try {
            Files.writeString(report, text);
        } catch (IOException e) {
            return error(500, "cannot write report " + report + ": " + e);
        }
        System.out.printf("xrcserver: wrote report %s%n", report);
        return status();
    }

    /** 400 without a uuid, 404 for an unknown session, else the action's response. */
    RuleService.Response withSession(String uuid, Function<SessionData, RuleService.Response> action) {
        if (uuid.isEmpty())
            return error(400, "no session uuid");
        SessionData data = m_sessions.get(uuid);
        return (data == null) ? error(404, "unknown session " + uuid) : action.apply(data);
    }

    RuleService.Response withRule(String uuid, String rule, Function<SessionData, RuleService.Response> action) {
        return withSession(uuid, data -> m_rules.containsKey(rule) ? action.apply(data) : error(404, "unknown rule " + rule));
    }

    static RuleService.Response status() {
        return RuleService.Response.newBuilder().setStatus(RuleService.Status.newBuilder()).build();
    }

    static RuleService.Response error(int code, String message) {
        return RuleService.Response.newBuilder()
                .setError(RuleService.Error.newBuilder().setCode(code).setMessage(message)).build();
    }

    Path makeFifo(String name) throws IOException, InterruptedException {
        if (new ProcessBuilder("mkfifo", name).inheritIO().start().waitFor() != 0)
            throw new IOException("mkfifo failed for " + name);
        Path path = Paths.get(name);
        m_fifos.add(path);
        return path;
    }

    void removeFifo(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            System.out.printf("xrcserver: cannot remove %s: %s%n", path, e);
        }
        m_fifos.remove(path);
    }

    void removeFifos() {
        for (Path path : m_fifos)
            removeFifo(path);
    }

    static class SessionData {
        final RuleService.Session session;
        final List<RuleService.Violation> violations = new ArrayList<>();
        final List<RuleService.Affirmation> affirmations = new ArrayList<>();

        SessionData(RuleService.Session session) {
            this.session = session;
        }
    }

    private final String m_token;
    private final boolean m_verbose;
    private final Map<String, RuleService.RuleSpec> m_rules = new LinkedHashMap<>();
    private final Map<String, SessionData> m_sessions = new HashMap<>();
    private final List<Path> m_fifos = new CopyOnWriteArrayList<>();
}
