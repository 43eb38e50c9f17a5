/*
 * Calls the support servlets as anonymous and admin browsers and checks their effects. Feedback is
 * checked against the last request recorded in VendorStandIn.RECEIVED. The troubleshoot servlet's
 * log download and audit clearing are checked against the host log file and MoAuditService, and
 * the backdoor switch against the settings bean. Anonymous callers get 403, or a feedback message
 * without configurations. Clearing the audit log needs a POST with the audit page's atl_token.
 */
package com.lanvirio.sso.saml.jira;

import com.atlassian.jira.config.util.JiraHome;
import com.lanvirio.sso.saml.host.TestBrowser;
import com.lanvirio.sso.saml.host.VendorStandIn;
import com.lanvirio.sso.saml.jira.entity.MoLogEntity;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Feedback to the maker, the troubleshooting downloads and the backdoor switch for administrators. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ServletSupportTest extends RunnerTest {
    private static final String SERVLET = "/plugins/servlet/saml/";

    @Test
    void feedbackIsSentToTheMaker() throws Exception {
        admin().post(base + SERVLET + "feedback", Map.of("reason", "Other", "feedback_content", "Works well behind our proxy",
                "feedback_email", "admin@example.com", "can_contact", "true", "send_configurations", "false"));
        // The last recorded request is the one this post caused. The assertion checks its path and
        // that both the feedback text and the contact address were passed on.
        String sent = VendorStandIn.RECEIVED.get(VendorStandIn.RECEIVED.size() - 1);
        assertTrue(sent.startsWith("/api/notify/send") && sent.contains("Works well behind our proxy")
                && sent.contains("admin@example.com"), sent);
    }

    @Test
    void configurationsGoWithFeedbackFromAnAdministratorOnly() throws Exception {
        // A known backdoor value shows whether the plug-in configurations were attached to the
        // message.
        runner.bean(MoSAMLSettings.class).setBackdoorValue("letmein42");
        Map<String, String> form = Map.of("reason", "Other", "feedback_content", "Our settings attached", "send_configurations", "true");
        // Anonymous feedback still goes out, but it must say the configurations were not sent and
        // must not carry the backdoor value.
        new TestBrowser().post(base + SERVLET + "feedback", form);
        String sent = VendorStandIn.RECEIVED.get(VendorStandIn.RECEIVED.size() - 1);
        assertTrue(sent.contains("Our settings attached") && sent.contains("Plugin configurations: Not sent."), sent);
        assertFalse(sent.contains("letmein42"), sent);

        admin().post(base + SERVLET + "feedback", form);
        sent = VendorStandIn.RECEIVED.get(VendorStandIn.RECEIVED.size() - 1);
        assertTrue(sent.contains("Our settings attached") && sent.contains("letmein42"), sent);
    }

    @Test
    void troubleshootingDownloadsTheHostLogAndClearsTheAuditLog() throws Exception {
        // Writes one known line to the host's log file so that the downloaded body can be compared
        // exactly.
        Path log = runner.bean(JiraHome.class).getLogDirectory().toPath().resolve("atlassian-jira.log");
        Files.writeString(log, "a line of the host's log\n");
        assertEquals(403, new TestBrowser().get(base + SERVLET + "troubleshoot?action=downloadJiraLogs").status);

        TestBrowser admin = admin();
        TestBrowser.Page download = admin.get(base + SERVLET + "troubleshoot?action=downloadJiraLogs");
        assertEquals("a line of the host's log\n", download.body);
        assertTrue(download.response.headers().firstValue("Content-Disposition").orElse("").contains("atlassian-jira.log"));
        MoAuditService audit = runner.bean(MoAuditService.class);
        List<MoLogEntity> entries = audit.all();
        assertEquals("Download", entries.get(entries.size() - 1).getAction(), "the download is audited");

        // a plain GET clears nothing; the audit log page's form posts its token
        assertEquals(403, admin.get(base + SERVLET + "troubleshoot?action=clearAuditLogs").status);
        assertFalse(audit.all().isEmpty());
        // The token is read from the audit log page, whose form is the POST the servlet accepts. A
        // clear that succeeds redirects back to that page.
        String token = field(admin.get(base + "/secure/admin/samlsso.auditlogs.jspa"), "atl_token");
        TestBrowser.Page cleared = admin.post(base + SERVLET + "troubleshoot", Map.of("action", "clearAuditLogs", "atl_token", token));
        assertTrue(cleared.location().endsWith("/secure/admin/samlsso.auditlogs.jspa"), cleared.location());
        assertTrue(audit.all().isEmpty());
    }

    @Test
    void backdoorIsEnabledWithTheCredentialsOfAnAdministrator() throws Exception {
        MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);
        // Switched off first, so a later true can only come from the call that succeeds.
        settings.setBackdoorEnabled(false);
        assertEquals(401, enableBackdoor("admin:wrong").status);
        assertFalse(settings.getBackdoorEnabled());

        TestBrowser.Page page = enableBackdoor("admin:admin");
        assertTrue(settings.getBackdoorEnabled());
        // The JSON answer holds the backdoor URL under Backdoor-URL, then Software, and it must
        // match the stored one. A GET is refused with 405.
        assertEquals(settings.getJiraBackdoorUrl(), new JSONObject(page.body).getJSONObject("Backdoor-URL").getString("Software"));
        assertEquals(405, new TestBrowser().get(base + SERVLET + "enablebackdoor").status);
    }

    /**
     * Posts with no body and HTTP Basic credentials: user and password joined by ":", encoded as
     * UTF-8 and then Base64. Wrong credentials get 401.
     */
    private static TestBrowser.Page enableBackdoor(String credentials) throws Exception {
        return new TestBrowser().send(HttpRequest.newBuilder(URI.create(base + SERVLET + "enablebackdoor"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.noBody()));
    }
}
