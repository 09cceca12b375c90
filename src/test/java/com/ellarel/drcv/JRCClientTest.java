/*
 * Exercises JRCClient as its callers would. Two tests start a server of their own, one over TCP
 * and one over FIFOs, and one connects a second client to the shared server by its port and token.
 * The other tests send every request through the one shared client, which a @BeforeAll method
 * starts and an @AfterAll method stops. Because that client and its server are shared, each test
 * that records violations or affirmations first starts a new session and makes it the client's
 * through sessionNamed, so records from other tests do not enter its counts.
 */
package com.ellarel.drcv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ui.sdx.rulecheck.pb.RuleService;

/**
 * Drives JRCClient as its callers do, against the stand-in server in stubs/ that
 * startServerAndConnect starts. The tests that need no server of their own share one.
 */
class JRCClientTest {

    /**
     * Set once by startSharedServer; its current session changes each time sessionNamed runs.
     */
    static JRCClient m_shared;

    @BeforeAll
    static void startSharedServer() throws Exception {
        m_shared = new JRCClient();
        assertNotNull(m_shared.startServerAndConnect());
    }

    @AfterAll
    static void stopSharedServer() {
        m_shared.stopServer();
    }

    @Test
    void startsAndConnectsOverTcp() throws Exception {
        JRCClient client = new JRCClient();
        String connectID = client.startServerAndConnect();
        // Over TCP the connect id is expected to be the client's port as a decimal string, for
        // example "5000" for port 5000.
        assertEquals(Integer.toString(client.getPort()), connectID);
        assertTrue(client.getVersion().hasVersion());
        assertTrue(client.stopServer());
        // Once stopServer has returned true, a further request is expected to fail with
        // IOException rather than return.
        assertThrows(IOException.class, client::getVersion);
    }

    @Test
    void startsAndConnectsOverFifos() throws Exception {
        JRCClient client = new JRCClient();
        client.setNoSockets(true);
        try {
            // The expected id is built before startServerAndConnect runs, because arguments are
            // evaluated left to right, so the client must already hold its token at that point.
            assertEquals(SyncFifo.MAIN_FIFO_PREFIX + client.getToken(), client.startServerAndConnect());
            assertTrue(client.getVersion().hasVersion());
        } finally {
            client.stopServer();
        }
    }

    @Test
    void connectsToRunningServerAndChecksToken() throws Exception {
        JRCClient client = new JRCClient();
        client.setPort(m_shared.getPort());
        client.setToken(m_shared.getToken());
        assertTrue(client.connect());
        try {
            // The argument is null, so the outcome follows the token set on the client: it first
            // matches the shared server's token, and after the change the other token is expected
            // to be refused.
            assertTrue(client.exchangeToken(null));
            client.setToken("another token");
            assertFalse(client.exchangeToken(null));
        } finally {
            // Uses close rather than stopServer, so the shared server stays up for the other
            // tests.
            client.close();
        }
    }

    @Test
    void startsGetsAndStopsSessions() throws Exception {
        RuleService.Session session = m_shared.startSession(RuleService.StartSession.newBuilder().setName("sessions").build());
        assertEquals("sessions", m_shared.getSession(session.getUuid()).getName());
        m_shared.stopSession(session);
        // A stopped session is expected to give null, not an exception, from both getSession and
        // getSessionResult; an empty uuid also gives null.
        assertNull(m_shared.getSession(session.getUuid()));
        assertNull(m_shared.getSessionResult(session));
        assertNull(m_shared.getSession(""));
    }

    @Test
    void recordsViolationsAndAffirmationsAgainstRules(@TempDir Path dir) throws Exception {
        Path rules = dir.resolve("rules.txt");
        Files.writeString(rules, "min_width Wires are at least 0.1 um wide\n");
        assertTrue(m_shared.loadRuleDataFile(fileNamed(rules)));
        // A missing file is expected to give false rather than an exception.
        assertFalse(m_shared.loadRuleDataFile(fileNamed(dir.resolve("missing.txt"))));
        assertTrue(m_shared.upsertRuleSpec(rule("min_spacing")));
        RuleService.Session session = sessionNamed("rules");

        assertEquals("min_width", m_shared.createViolation(violation("min_width", "thin wire")).getRule());
        assertEquals("min_spacing", m_shared.createAffirmation(affirmation("min_spacing", "wires apart")).getRule());
        // A rule that neither the file nor an upsert defined gives null, and, as the counts below
        // show, records nothing.
        assertNull(m_shared.createViolation(violation("no_such_rule", "unknown")));

        RuleService.SessionResult result = m_shared.getSessionResult(session);
        assertEquals(1, result.getViolationCount());
        assertEquals(1, result.getAffirmationCount());
    }

    @Test
    void resetSessionClearsCounts() throws Exception {
        RuleService.Session session = sessionWithRecords("reset");
        // Unlike stopSession, a reset keeps the session, so getSessionResult still answers, with
        // both counts at 0.
        assertTrue(m_shared.resetSession(session));
        RuleService.SessionResult result = m_shared.getSessionResult(session);
        assertEquals(0, result.getViolationCount());
        assertEquals(0, result.getAffirmationCount());
    }

    @Test
    void writesReportOfWhatWasRecorded() throws Exception {
        RuleService.Session session = sessionWithRecords("report");
        m_shared.writeReport(session);
        // The stand-in writes the report into its working directory, which is this test's.
        String report = Files.readString(Paths.get(session.getUuid() + "_report.txt"));
        // Each check matches text made by sessionWithRecords: the rule name report_rule and the
        // messages report violated and report affirmed.
        assertTrue(report.contains("report_rule"));
        assertTrue(report.contains("report violated"));
        assertTrue(report.contains("report affirmed"));
    }

    static RuleService.Session sessionNamed(String name) throws Exception {
        RuleService.Session session = m_shared.startSession(RuleService.StartSession.newBuilder().setName(name).build());
        // Makes the session the shared client's current one; the create helpers set no session
        // uuid, so each recording test calls this before its first create.
        m_shared.setSessionUUID(session.getUuid());
        return session;
    }

    /** A new session, made the client's, with one violation and one affirmation of rule name_rule. */
    static RuleService.Session sessionWithRecords(String name) throws Exception {
        // The rule is upserted first, since a create for an unknown rule gives null and the
        // assertNotNull checks below would then fail.
        assertTrue(m_shared.upsertRuleSpec(rule(name + "_rule")));
        RuleService.Session session = sessionNamed(name);
        assertNotNull(m_shared.createViolation(violation(name + "_rule", name + " violated")));
        assertNotNull(m_shared.createAffirmation(affirmation(name + "_rule", name + " affirmed")));
        return session;
    }

    static RuleService.LoadRuleDataFile fileNamed(Path file) {
        return RuleService.LoadRuleDataFile.newBuilder().setFileName(file.toString()).build();
    }

    static RuleService.RuleSpec rule(String name) {
        return RuleService.RuleSpec.newBuilder().setName(name).setDescription("The rule " + name).build();
    }

    static RuleService.CreateViolation violation(String rule, String message) {
        return RuleService.CreateViolation.newBuilder().setRule(rule).setMessage(message).build();
    }

    static RuleService.CreateAffirmation affirmation(String rule, String message) {
        return RuleService.CreateAffirmation.newBuilder().setRule(rule).setMessage(message).build();
    }
}
