package com.lanvirio.sso.saml.confluence;

import com.lanvirio.sso.saml.confluence.entity.MoLogEntityAo;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The audit listener stores the plug-in's audit events: a sign-in refused with its error, and successful sign-ins when logged. */
@ExtendWith(RunnerTest.KeepSettings.class)
class AuditListenerTest extends RunnerTest {
    @Test
    void signInsAreAudited() throws Exception {
        MoAuditService audit = runner.bean(MoAuditService.class);
        // Emptying the store first makes the last row after the refused sign-in belong to that
        // attempt.
        audit.delete();
        String idp = configureStandInIdp("audited");
        save(admin(), "advancedsso.action?idpid=" + idp, Map.of("allowUserCreation", "false", "timeDelay", "1"));
        signIn(new TestBrowser(), idp, Map.of("username", "vera", "email", "vera@example.com"));
        List<MoLogEntityAo> rows = audit.all();
        // The refused attempt is read from the end of the list, which relies on all() returning
        // rows in the order they were added.
        MoLogEntityAo refused = rows.get(rows.size() - 1);
        assertEquals("vera", refused.getUser());
        assertEquals("Error", refused.getType());
        assertFalse(refused.getErrorCode().isEmpty());

        // The second sign-in needs both the success-log setting and an existing user, because the
        // first one failed for want of user creation.
        runner.bean(MoSAMLSettings.class).setEnableSuccessLogs(true);
        runner.state.addUser("vera", null, "Vera", "vera@example.com", "confluence-users");
        signIn(new TestBrowser(), idp, Map.of("username", "vera", "email", "vera@example.com"));
        rows = audit.all();
        assertTrue(rows.stream().anyMatch(row -> "vera".equals(row.getUser()) && "Login Successful".equals(row.getMessage())));
        audit.delete();
    }
}
