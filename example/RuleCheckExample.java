// Example of the library's use: starts the rule-check server, loads the rule data file named on
// the command line, records a violation and an affirmation in a session, and prints each answer.

import com.ellarel.drcv.JRCClient;

import ui.sdx.rulecheck.pb.RuleService;

public class RuleCheckExample {

    public static void main(String[] args) throws Exception {
        JRCClient client = new JRCClient();
        // Called before the try, so if starting the server throws, the finally below does not run
        // and no stop is sent.
        System.out.println("connected to: " + client.startServerAndConnect());
        try {
            System.out.println("version: " + client.getVersion().getVersion());
            // args[0] must name the rule data file; run without an argument, this throws
            // ArrayIndexOutOfBoundsException, and the finally still stops the server.
            System.out.println("rule data file loaded: " + client.loadRuleDataFile(
                    RuleService.LoadRuleDataFile.newBuilder().setFileName(args[0]).build()));

            RuleService.Session session = client.startSession(
                    RuleService.StartSession.newBuilder().setName("example").build());
            System.out.println("session: " + session.getUuid());
            // The create requests below set only a rule and a message, so the session is made the
            // client's here, before them, as the tests' sessionNamed also does.
            client.setSessionUUID(session.getUuid());

            RuleService.Violation violation = client.createViolation(RuleService.CreateViolation.newBuilder()
                    .setRule("min_width").setMessage("wire of 0.08 um at (10, 20)").build());
            System.out.println("violation: " + violation.getUuid());
            RuleService.Affirmation affirmation = client.createAffirmation(RuleService.CreateAffirmation.newBuilder()
                    .setRule("min_spacing").setMessage("all wires apart").build());
            System.out.println("affirmation: " + affirmation.getUuid());

            RuleService.SessionResult result = client.getSessionResult(session);
            System.out.printf("session result: %d violation(s), %d affirmation(s)%n",
                    result.getViolationCount(), result.getAffirmationCount());
            // The report is written before stopSession, since the tests expect a stopped session
            // to be unknown to getSession and getSessionResult.
            client.writeReport(session);
            client.stopSession(session);
            System.out.println("session stopped");
        } finally {
            System.out.println("server stopped: " + client.stopServer());
        }
    }
}
