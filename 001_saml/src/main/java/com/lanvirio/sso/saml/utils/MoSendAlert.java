/*
 * Builds and sends administrator alert emails for two conditions: the service-provider certificate
 * is about to expire, and the offline license key is about to expire. Both senders get their
 * recipients from getAdminEmail. That method reads either a configured recipient list or Jira's
 * system administrators, through the settings and user utility stored in the fields. The
 * certificate alert goes through Jira's default SMTP server when isJiraSmtpConfigured reports a
 * host and port. Otherwise it posts one JSON request per recipient to a remote notify endpoint.
 * Each sender catches every exception and reports the outcome as a Boolean.
 */
package com.lanvirio.sso.saml.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServer;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.license.LicenseHandler;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoSendAlert {
    /**
     * Read on every send, so a replacement passed to setSettings affects all later alerts.
     */
    private MoSAMLSettings settings;
    private LicenseHandler licenseHandler;
    private UserUtil userUtil;
    private BuildUtilsInfo buildUtilsInfo;
    private static Log LOGGER = LogFactory.getLog(MoSendAlert.class);

    public MoSendAlert(MoSAMLSettings settings, UserUtil userUtil, BuildUtilsInfo buildUtilsInfo, LicenseHandler licenseHandler) {
        this.settings = settings;
        this.userUtil = userUtil;
        this.buildUtilsInfo = buildUtilsInfo;
        this.licenseHandler = licenseHandler;
    }


    /**
     * Returns true only after every recipient has been handed to the chosen transport. It returns
     * false on any exception, and a failure part-way through the loop skips the remaining
     * recipients.
     */
    public Boolean sendMail() {
        LOGGER.info("Sending Alert email to administrator user");
        try {

            String recipients = getAdminEmail();
            // getAdminEmail returns either a comma-separated configured list or one address, so
            // splitting on commas handles both cases. Entries are trimmed inside each loop, so
            // spaces after commas are tolerated.
            String[] recipientList = recipients.split(",");

            // The "Valid To" text must match the first pattern below: weekday, month, day, time,
            // zone, year. It is reduced to weekday, month, day and year. A missing entry or a
            // different layout makes parse throw, and the whole method then returns false before
            // anything is sent.
            String validTo = getCertificateInfo().get("Valid To");
            SimpleDateFormat originalFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
            SimpleDateFormat desiredFormat = new SimpleDateFormat("EEE MMM dd yyyy");

            Date date = originalFormat.parse(validTo);
            validTo = desiredFormat.format(date);

            String subject, content;
            // The day count comes from the stored setting, not from the parsed date, so the
            // subject and body repeat whatever number the settings hold.
            subject = "[IMPORTANT] Expiration of SAML X.509 certificates in "+ settings.getPluginName() +" application in " + settings.getSPCertExpireOn() + " days";


            content = "Hello ! ";
            content += "<strong><br><br>Important Warning:</strong><br>";
            content += "The Acmeware SAML SSO certificates are due to expire in <strong>"+settings.getSPCertExpireOn()+" days </strong> on "
                    + validTo
                    + ". Please visit the plugin settings and update the certificates to ensure uninterrupted service.<br><br>";

            content += "<strong>Plugin Details:</strong><br>";
            content += "<ul><li><b>Plugin Name:</b> " + settings.getPluginName() + "</li>";
            content += "<li><b>Instance URL:</b> " + settings.getBaseUrl() + "</li></ul>";
            content += "<br><strong>Steps to Configure the Certificates:</strong><br>";
            content += "You can configure or update your certificates by following these steps: <br>";
            content += "<a href='https://faq.vendor.example/knowledgebase/update-saml-certificate-plugin/'>Click here to learn how to configure certificates</a>";

            // This table has its own try block, so a certificate that cannot be parsed only
            // changes one paragraph of text and the alert is still sent. The certificate is parsed
            // a second time here to get every entry, not just the expiry.
            try {
                Map<String, String> certificateInfo = MoSAMLUtils.getCertificateInfo(settings.getPublicSPCertificate());
                if (certificateInfo != null && !certificateInfo.isEmpty()) {
                    content += "<br><br><strong>Current certificate details:</strong><br><br>";
                    content += "<table style='border: 1px solid; border-collapse: collapse;'>";
                    content += "<thead style='background-color: #fff7dc;'><tr><th style='border: 1px solid; padding: 8px;'>Key</th><th style='border: 1px solid; padding: 8px;'>Value</th></tr></thead><tbody>";
                    // Rows follow the iteration order of the returned map, one row per key and
                    // value pair.
                    for (Map.Entry<String, String> entry : certificateInfo.entrySet()) {
                        content += "<tr>";
                        content += "<td style='border: 1px solid; padding: 8px; font-weight: bold;'>" + entry.getKey() + "</td>";
                        content += "<td style='border: 1px solid; padding: 8px;'>" + entry.getValue() + "</td>";
                        content += "</tr>";
                    }
                    content += "</tbody></table>";
                } else {
                    content += "<br><br>Certificate Details: Unable to fetch certificate details.";
                }
            } catch (Exception e) {
                LOGGER.error("Error fetching certificate details: ", e);
                content += "<br><br>Certificate Details: An error occurred while retrieving certificate details.";
            }

            content += "<br><br><strong>Please Note:</strong><br>";
            content += "If the certificates are not updated, your SSO will stop working, and users will not be able to authenticate. Please ensure the certificates are updated properly to avoid any disruption in SSO service.<br><br>";
            content += "Feel free to reach out incase you need assistance or need additional guidance. We would be happy to help!<br>";
            content += "You can contact us at <a href='mailto:support@vendor.example\n'>support@vendor.example</a>.";
            content += "<br><br>Thanks<br>Acmeware Team";

            // Jira's own mail server is preferred whenever a host and port are configured. The
            // remote API is only the fallback.
            if (isJiraSmtpConfigured()) {
                LOGGER.debug("Using Jira SMTP server for sending email.");
                // The context class loader is switched to the mail library's loader while sending
                // and is put back once sending ends, even when a send throws.
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(SMTPMailServer.class.getClassLoader());
                try {

                // Fetched after the class loader switch so the mail library resolves its classes
                // through its own loader.
                SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();

                // Each recipient gets a separate message, so recipients never see each other's
                // addresses.
                for (String recipient : recipientList) {
                    recipient = recipient.trim();

                    Email email = new Email(recipient)
                            .setSubject(subject)
                            .setBody(content)
                            .setFrom("no-reply@vendor.example")
                            .setMimeType("text/html")
                            .setFromName("Acmeware");

                    mailServer.send(email);
                    LOGGER.debug("Mail is sent ");
                }
                } finally {
                    Thread.currentThread().setContextClassLoader(classLoader);
                }
            } else {
                LOGGER.debug("Jira SMTP server not configured. Falling back to MoAPI-based email.");

                // The fallback makes one POST per recipient. The response is only logged, so only
                // an exception, not the response content, makes the method return false.
                for (String recipient : recipientList) {
                    recipient = recipient.trim();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("customerKey", MoPluginConstants.DEFAULT_CUSTOMER_KEY.getKey()); // Customer Key
                    jsonObject.put("sendEmail", true);

                    JSONObject emailObject = new JSONObject();

                    emailObject.put("customerKey", MoPluginConstants.DEFAULT_CUSTOMER_KEY.getKey());
                    emailObject.put("fromEmail", "no-reply@vendor.example");
                    emailObject.put("bccEmail", "no-reply@vendor.example");
                    emailObject.put("fromName", "Acmeware"); // From Name
                    emailObject.put("toEmail", recipient); // To Email
                    emailObject.put("toName", recipient); // To Name
                    emailObject.put("bccEmail", recipient);
                    // Built the same way as the subject variable above, so both transports show
                    // the same subject line.
                    emailObject.put("subject", "[IMPORTANT] Expiration of SAML X.509 certificates in "+ settings.getPluginName() +" application in " + settings.getSPCertExpireOn() + " days");
                    emailObject.put("content", content);

                    jsonObject.put("email", emailObject); // Email Object

                    String json = jsonObject.toString();
                    LOGGER.debug("Sending Email... ");
                    StringBuilder url = new StringBuilder(MoPluginConstants.AUTH_BASE_URL.getKey());
                    url.append(MoPluginConstants.NOTIFY_API.getKey());
                    // The endpoint is the auth base URL with the notify path appended. The
                    // customer key is parsed as a Long for the authorization headers, and a
                    // non-numeric key throws here and ends the method with false.
                    String response1 = MoHttpUtils.sendPostRequest(url.toString(), json, "application/json", MoPluginHandler.getAuthorizationHeaders(Long.valueOf(MoPluginConstants.DEFAULT_CUSTOMER_KEY.getKey()), MoPluginConstants.DEFAULT_API_KEY.getKey()));
                    LOGGER.debug("Send_feedback response: " + response1);
                }
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while sending the email alert.", e);
            return false;
        }
        return true;
    }

    /**
     * Sends a plain-text notice that the offline license is expiring, with the server ID and
     * plugin name. It returns false on any exception, including a build number that cannot be
     * parsed.
     */
    public Boolean sendEmailForOfflineLicensingExpiry() {
        LOGGER.info("Sending Alert email to administrator user");
        try{
            Calendar calendar = Calendar.getInstance();
            // The expiry is estimated as now plus the stored days left. For example, 10 days left
            // gives the current time advanced by 10 days, and that timestamp is printed in full in
            // the body.
            calendar.add(Calendar.DATE, settings.getOfflineLicenseExpiryDaysLeft());

            String subject = "Alert Email for  " + settings.getPluginName() + settings.getPluginVersion();
            // getAdminEmail is evaluated again each time it is used, so the greeting and the
            // recipient can differ only if the settings or admin users change between calls.
            String body = "Dear " + getAdminEmail()
                    + "\n\nI hope this message finds you well. We wanted to bring to your attention that your current Acmeware Offline License key for the "
                    + settings.getPluginName() + " is set to expire in " + settings.getOfflineLicenseExpiryDaysLeft() + " days, on " + calendar.getTime() + ". " +
                    "We value your partnership with Acmeware, and we're here to ensure a seamless renewal process\n\n"
                    + "To assist you further, here are some key details of your environment :\n\n"
                    + "Server ID: " + licenseHandler.getServerId() + "\n"
                    + "Plugin Name: " + settings.getPluginName() + "\n"
                    + "Expiry Date: " + calendar.getTime() + "\n\n"
                    + "We understand the importance of uninterrupted access to the functionalities you depend on, and we're here to guide you through your renewal or any other questions you might have. \n\n"
                    + "Thank you for choosing Acmeware as your partner in enhancing your Atlassian experience. We look forward to continuing to provide you with exceptional service. \n\n"
                    + "Regards \n" + "Acmeware Inc.";


            // No MIME type is set, unlike the certificate alert, because the body uses plain
            // newlines rather than HTML.
            Email email = new Email(getAdminEmail())
                    .setSubject(subject)
                    .setBody(body)
                    .setFrom("no-reply@vendor.example")
                    .setFromName("Acmeware");

            // The contact email is copied only when it is not blank.
            String ccEmail = settings.getContactEmail();
            if (StringUtils.isNotBlank(ccEmail)) {
                email.setCc(ccEmail);
            }


            // The build number string is parsed as an int. Builds numbered below 800001 send
            // synchronously through the default SMTP server. Later builds only enqueue the
            // message, so true then means queued, not delivered.
            if (Integer.parseInt(buildUtilsInfo.getCurrentBuildNumber()) < 800001) {
                LOGGER.debug("Version is below 8.");
                SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
                assert mailServer != null;
                mailServer.send(email);
            } else {
                LOGGER.debug("Version is 8 or above." + getAdminEmail());
                SingleMailQueueItem smqi = new SingleMailQueueItem(email);
                MailQueue mailQueue = ComponentAccessor.getMailQueue();
                mailQueue.addItem(smqi);
            }

        }catch (Exception e){
            LOGGER.error("An error occurred while sending the email alert.", e);
            return false;
        }
        return true;
    }

    /**
     * With the multiple-admins option on, returns the configured list unchanged, which may be
     * comma-separated, or an empty string if it is blank. With the option off, it walks every Jira
     * system administrator and keeps the last active one with a non-blank email. For example, with
     * admins A (inactive) and B and C (both active with emails), it returns C's address. If no
     * administrator qualifies, it returns an empty string.
     */
    public String getAdminEmail() {
        String email = "";
        Boolean notifyMultipleAdmins = settings.getNotifyMultipleAdmins();
        String emailInput = settings.getRecipientsList();
        if (notifyMultipleAdmins) {
            if (StringUtils.isNotBlank(emailInput)) {
                email = emailInput;
            }
        } else {
            Collection<ApplicationUser> jiraSysAdmins = userUtil.getJiraSystemAdministrators();
            if (jiraSysAdmins != null && !jiraSysAdmins.isEmpty()) {
                for (ApplicationUser adminUser : jiraSysAdmins) {
                    if (adminUser.isActive() && StringUtils.isNotBlank(adminUser.getEmailAddress())) {
                        email = adminUser.getEmailAddress();
                    }
                }
            }
        }
        return email;
    }

    /**
     * Reports configured only when a default SMTP server exists and both its hostname and port
     * strings are non-empty. A server with a host but a blank port sends sendMail to the remote
     * API path.
     */
    private boolean isJiraSmtpConfigured() {
        MailServerManager mailServerManager = ComponentAccessor.getMailServerManager();
        MailServer mailServer = mailServerManager.getDefaultSMTPMailServer();

        LOGGER.debug("Mailserver = " + mailServer);
        return mailServer != null &&
                mailServer.getHostname() != null && !mailServer.getHostname().isEmpty() &&
                mailServer.getPort() != null && !mailServer.getPort().isEmpty();
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    /**
     * Takes effect on the next send. No send in progress is affected, because each method reads
     * settings as it goes.
     */
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    private UserUtil getUserUtil() {
        return ComponentAccessor.getUserUtil();
    }

    /**
     * Parses the stored public service-provider certificate on each call. sendMail relies on the
     * returned map holding a "Valid To" entry.
     */
    public Map<String, String> getCertificateInfo(){
        return MoSAMLUtils.getCertificateInfo(settings.getPublicSPCertificate());
    }
}
