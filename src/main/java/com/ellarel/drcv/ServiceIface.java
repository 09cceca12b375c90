/*
 * Each request takes and returns RuleService protobuf messages, and every method but stopServer
 * declares throws Exception, so callers must handle or pass on any failure.
 */
package com.ellarel.drcv;

import ui.sdx.rulecheck.pb.RuleService;

/**
 * The requests of the rule-check service, as JRCClient sends them to the server.
 */
public interface ServiceIface {

    boolean stopServer();

    /**
     * Takes a bare session uuid, where getSessionResult, stopSession, resetSession and writeReport
     * take the whole Session message.
     */
    RuleService.Session getSession(String sessionUuid) throws Exception;

    RuleService.SessionResult getSessionResult(RuleService.Session input) throws Exception;

    RuleService.Session startSession(RuleService.StartSession input) throws Exception;

    void stopSession(RuleService.Session input) throws Exception;

    RuleService.Violation createViolation(RuleService.CreateViolation input) throws Exception;

    RuleService.Affirmation createAffirmation(RuleService.CreateAffirmation input) throws Exception;

    RuleService.Version getVersion() throws Exception;

    boolean upsertRuleSpec(RuleService.RuleSpec r) throws Exception;

    boolean loadRuleDataFile(RuleService.LoadRuleDataFile msg) throws Exception;

    boolean resetSession(RuleService.Session session) throws Exception;

    void writeReport(RuleService.Session session) throws Exception;

    boolean exchangeToken(RuleService.ExchangeToken token) throws Exception;
}
