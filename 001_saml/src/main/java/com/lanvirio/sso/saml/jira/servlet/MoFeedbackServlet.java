/*
 * Takes a feedback form POST and emails it to the plugin vendor through a remote notify API.
 * doPost reads the form parameters into local variables and builds an HTML body from them. If the
 * sender opted in and samlManager reports an active admin session, it appends SP settings, each
 * IdP's configuration and the global settings read from MoSAMLSettings. The body is wrapped in a
 * JSON envelope with customer key and email fields and posted through MoHttpUtils with
 * authorization headers. Every failure is only logged, and nothing is written to the HTTP
 * response.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.jira.util.json.JSONObject;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLManager;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for sending feedback details to the plugin vendor.
 */
public class MoFeedbackServlet extends HttpServlet {

    /**
     * Shared by all requests; it receives the debug traces and the final error if sending fails.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MoFeedbackServlet.class);
    /**
     * These fields mirror the form parameters, but doPost declares same-named locals that shadow
     * them, so they change only through the setters below and never affect what is sent.
     */
    private String reason;
    private String feedback_content;
    private String feedback_email;
    private Boolean can_contact;
    private Boolean send_configurations;
    /**
     * settings supplies plugin name, version and all configuration values, and samlManager
     * supplies the admin-session check. doPost reaches MoPluginHandler through its static methods,
     * not through this instance.
     */
    private MoSAMLSettings settings;
    private MoPluginHandler pluginHandler;
    private MoSAMLManager samlManager;

    /**
     * Constructor to instantiate all the
     * variables needed to save through
     * this servlet.
     * @param: settings
     */
    public MoFeedbackServlet(MoSAMLSettings settings, MoPluginHandler pluginHandler, MoSAMLManager samlManager) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.samlManager = samlManager;
    }

    /**
     * This method handle HTTP POST requests
     * @param: request - object for the request received.
     * @param: response - object for the response received.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {

            // Logs the raw parameters before any defaulting, so absent values appear here as null.
            LOGGER.debug("Received feedback - reason:" + request.getParameter("reason") + ",feedback_content:" + request.getParameter("feedback_content") + ",feedback_email:" + request.getParameter("feedback_email") + ",can_contact:" + request.getParameter("can_contact"));

            // reason gets no default. If the parameter is absent, the equalsIgnoreCase call below
            // throws, the outer catch logs it, and no feedback is sent.
            String reason = request.getParameter("reason");
            // defaultIfEmpty maps both null and "" to "", so an absent field shows as blank in the
            // email rather than the text null.
            String feedback_content = StringUtils.defaultIfEmpty(request.getParameter("feedback_content"), "");
            String feedback_email = StringUtils.defaultIfEmpty(request.getParameter("feedback_email"), "");
            // BooleanUtils.toBoolean accepts values such as "true", "on" or "yes" in any case and
            // returns false for null or anything else. The autoboxed Boolean is therefore never
            // null, and the ternary and the && below cannot fail on unboxing.
            Boolean can_contact = BooleanUtils.toBoolean(request.getParameter("can_contact"));
            Boolean send_configurations = BooleanUtils.toBoolean(request.getParameter("send_configurations"));


            LOGGER.debug("Sending feedback - reason:" + reason + " ,feedback_content:" + feedback_content + ",feedback_email:" + feedback_email + ",send_configurations");

            String content = new String();
            // Converts the flag to the yes/no wording used in the email body.
            String canContact = can_contact?"yes":"no";

            // Plugin name and version are joined with no separator. For example, name "SAML SSO"
            // and version "2.1" read "SAML SSO2.1", and the subject line below uses the same
            // joining.
            content += "Hello,<br><br>Email: " + feedback_email + "<br><br>Can contact: " + canContact +
                    "<br><br>Plugin Name: " + settings.getPluginName() + settings.getPluginVersion();

            // "Select Reason" is the unselected placeholder of the form's reason list and is
            // matched ignoring case. Any other value is copied into the body as given.
            if(!reason.equalsIgnoreCase("Select Reason")) {
                content += "<br><br>Reason for feedback: " + reason;
            } else {
                content += "<br><br>Reason for feedback: Not selected. ";
            }
            // The free-text details always follow the reason line, whether or not configurations
            // are added later.
            content += "<br><br>Details: " + feedback_content;


            // The inner try lets a failure while reading configuration still send the feedback.
            // Whatever was appended before the exception stays in the body, and the rest of the
            // configuration is dropped.
            try {
                // The configurations, backdoor key and value among them, go out only for an admin.
                if (send_configurations && samlManager.checkIfAdminSessionActive()) {
                    // The && short-circuits, so the admin-session check runs only when the sender
                    // asked to include configurations.
                    content += "<br><br>Plugin configurations : <br><br>";
                    content +="<br><b>SP Information - </b><br><br>"+"Organization Name :"+settings.getOrganizationName() + "<br>" +
                        "Organizaton Display name :" + settings.getOrganizationDisplayName()+ "<br>" +
                        "Organization Url :"+settings.getOrganizationUrl()+"<br>"+
                        "Technical Contact Name :"+settings.getTechnicalContactName()+"<br>"+
                        "Technical Contact Email :"+settings.getTechnicalContactEmail()+"<br>"+
                            "Support Contact Name :"+settings.getSupportContactName()+"<br>"+
                            "Support Contact Email :"+settings.getSupportContactEmail()+"<br>"+
                            "SP Base URL : "+settings.getSpBaseUrl()+"<br>"+
                            "SP Entity ID : "+settings.getSpEntityId()+"<br>"+
                            "Include Signing Certificate in Metadata : "+settings.getSigning()+"<br>"+
                            "Include Encryption Certificate in Metadata :"+settings.getEncryption()+"<br><br>";

                    // Each configured IdP ID is turned into a fresh MoIDPConfig through the static
                    // factory. With two IdPs, the ID/Name, SAML, attribute and group blocks appear
                    // twice in order, while the blocks after the loop appear once.
                    for (String idpID : settings.getIdPList()) {
                        MoIDPConfig idpconfig = MoPluginHandler.constructIdpConfigObject(idpID);
                        content +=  "<br><br>ID : " +idpconfig.getId()+ "<br><br>";
                    content += "Name : " +idpconfig.getIdpName()+ "<br><br>";

                        // The SAML block includes the configured X509 certificate and the
                        // certificate list as they are stored, appended as plain text in the HTML
                        // body.
                        content +="<br><b>SAML Configurations - </b><br>"+"IDPName : "+ idpconfig.getIdpName()+"<br>"+
                                "Idp Entity ID / Issuer : "+idpconfig.getIdpEntityId()+"<br>"+
                                "Send Signed Request : "+idpconfig.getSignedRequest()+"<br>"+
                                "SSO Binding type : "+idpconfig.getSsoBindingType()+"<br>"+
                                "SSO URL : "+idpconfig.getSsoUrl()+"<br>"+
                                "SLO Binding Type: "+idpconfig.getSloBindingType()+"<br>"+
                                "SLO URL: "+idpconfig.getSloUrl()+"<br>"+
                                "NameId Format : "+idpconfig.getNameIdFormat()+"<br>"+
                                "Authn Context class : "+idpconfig.getAuthnContextClass()+"<br>"+
                                "Other Authn Context Class : "+idpconfig.getOtherAuthnContextClass()+"<br>"+
                                "X509 certificate: "+idpconfig.getX509Certificate()+"<br><br>"+
                                "Certifiacates: " +idpconfig.getCertificates()+ "<br><br>";
                        content +="<br><br><b>Attribute mapping - </b><br><br>" +
                                "Disable User Profile Mapping: : " +idpconfig.getKeepExistingUserAttributes()+"<br>"+
                                "Login Jira user account by : " + idpconfig.getLoginUserAttribute() +"<br>"+
                                "Fallback Option for Login: " + idpconfig.getFallbackOptionEnabled()+"<br>"+
                                "Username Attribute : " + idpconfig.getUsernameAttr()+"<br>"+
                                "Regex Pattern Enabled : " + idpconfig.getRegexPatternEnabled()+"<br>"+
                                "Email Attribute : " + idpconfig.getEmailAttr()+"<br>"+
                                "Full Name Attribute : " + idpconfig.getFullNameAttr()+"<br>"+
                                "Separate Name Attribute : " + idpconfig.getUseSeparateNameAttribute()+"<br>"+
                                "First Name Attribute : " + idpconfig.getFirstNameAttribute()+"<br>"+
                                "Last Name Attribute : " + idpconfig.getLastNameAttribute()+"<br>"+
                                "Regex Pattern : " + idpconfig.getRegexPattern()+"<br>"+
                                "Login User Crowd Attribute Mapping : " + idpconfig.getLoginUserCrowdAttributeMapping()+"<br>"+
                                "Custom Attribute Mapping : " + idpconfig.getCustomAttributeMapping()+"<br><br>";

                        // Group settings common to both mapping modes come first. The branch below
                        // then adds either the on-the-fly options or the static role mapping.
                        content +="<b>Group mapping - </b><br>"+"Default Groups : "+idpconfig.getDefaultGroups()+"<br>"+
                                "Enable Default Groups For : "+idpconfig.getEnableDefaultGroupsFor()+"<br>"+
                                "Keep Existing User Roles : "+idpconfig.getKeepExistingUserRoles()+"<br>"+
                                "Role Attribute : "+idpconfig.getRoleAttribute()+"<br>"+
                                "Create Users If Role Mapped : "+idpconfig.getCreateUsersIfRoleMapped();
                        // In on-the-fly mode, group creation and assignment flags are listed
                        // instead of roleMapping. Otherwise only the stored roleMapping is listed.
                        if(idpconfig.getOnTheFlyGroupMapping()) {

                            content +=  "<br>CreateNewGroups : "+idpconfig.getCreateNewGroups()+"<br>"+
                                    "onTheFyGroupCreation : "+idpconfig.getOnTheFlyGroupMapping()+"<br>"+
                                    "onTheFlyAssignNewGroupsOnly : "+idpconfig.getOnTheFlyAssignNewGroupsOnly();
                            // The do-not-remove list is reported only when the IdP does not
                            // restrict itself to assigning new groups only.
                            if(!idpconfig.getOnTheFlyAssignNewGroupsOnly()) {
                                content +="<br>onTheFlyDoNotRemoveGroupsList : "+idpconfig.getOnTheFlyDoNotRemoveGroups();
                            }
                            content += "<br><br>";
                        } else {
                            content +=  "<br>roleMapping : "+idpconfig.getRoleMapping()+
                                "<br><br>";
                        }
                    }
                     // Appended after the loop, so logout settings appear once regardless of how
                     // many IdPs exist.
                     content +=  "<b>PostLogout Configurations- </b><br><br>"+
                                 "Custom Logout URL for Jira Software : "+settings.getJiraCustomLogoutURL()+"<br>"+
                                 "Enable Jira Software logoutTemplate : "+settings.getEnableJiraLogoutTemplate()+"<br>"+
                                 "Custom Logout URL for Jira Service Management : "+settings.getJsdCustomLogoutURL()+"<br>"+
                                 "Enable Jira Service Management logoutTemplate : "+settings.getEnableJSDLogoutTemplate()+"<br>"+
                                 "Enable Jira Software and Service Management Same Configurations : "+settings.getEnableJiraJSDSameLogoutConfig()+"<br><br>";


                    content += "<b>Look n Feel Settings- </b><br><br>" +
                            "Login Button Text : " + settings.getLoginButtonText() + "<br>" +
                            "Enable Jira Software loginTemplate : "+settings.getEnableLoginTemplate()+"<br>"+
                            "Enable loginTemplate for  Jira Service Management : "+settings.getEnableLoginTemplateForServiceDesk()+"<br>"+
                            "Enable Error Message Template : " + settings.getEnableErrorMsgTemplate()+"<br>"+
                            "Show Login Buttons : "+settings.getShowLoginButtons()+"<br><br>";


                    content += "<b>Global SSO Settings- </b><br><br>" +
                            "Enable SSO For Software : " + settings.getEnableForSoftware() + "<br>" +
                            "Restrict Plugin's API : "+ settings.getPluginApiAccessRestriction()+"<br>"+
                            "Enable SSOFor Service Management : " + settings.getEnableForServiceDesk() + "<br>" +
                            "EnablePasswordChange : " +settings.getEnablePasswordChange()+"<br>"+
                            "EnablePasswordChange : " +settings.getAutoActivateUser()+"<br>"+
                            "Restrict UserSignUp for JSD : " + settings.getRestrictUserSignupJSD() + "<br><br>";

                    // This block repeats several values already listed above, such as login button
                    // text and login template flags. It also carries the backdoor key, value and
                    // groups, session timeout, time skew and assertion-ID reset intervals.
                    content += "<b>Signin settings - </b><br>" +
                            "Enable SSO For Software : " + settings.getEnableForSoftware() + "<br>" +
                            "Login Button Text : " + settings.getLoginButtonText() + "<br>" +
                            "Relay State : "+ settings.getRelayState() +"<br>"+
                            "Auto Redirect to IdP : "+ settings.getDefaultLoginDisabled() +"<br>"+
                            "DisableAnonymousAccess : " + settings.getDisableAnonymousAccess() + "<br>" +
                            "BackdoorEnabled : " + settings.getBackdoorEnabled() + "<br>" +
                            "BackdoorKey : " + settings.getBackdoorKey() + "<br>" +
                            "BackdoorValue : " + settings.getBackdoorValue() + "<br>" +
                            "RestrictBackdoor : " + settings.getRestrictBackdoor() + "<br>" +
                            "BackdoorGroups : " + settings.getBackdoorGroups() + "<br>"+
                            "EnableAutoRedirectDelay : "+ settings.getEnableAutoRedirectDelay() +"<br>"+
                            "Secure Admin Login Option : " + settings.getAdminSessionOption() + "<br>" +
                            "Enable SSO For Service Management : " + settings.getEnableForServiceDesk() + "<br>" +
                            "Enable SSO For Agents : "+ settings.getEnableForAgents()+"<br>"+
                            "AgentGroups : " + settings.getAgentGroups() + "<br>" +
                            "Enable Login Template : " + settings.getEnableLoginTemplate() + "<br>" +
                            "Enable Login Template For Service Management : " + settings.getEnableLoginTemplateForServiceDesk() + "<br>" +
                            "Custom Logout URL : "+ settings.getCustomLogoutURL() + "<br>" +
                            "Enable logoutTemplate : "+ settings.getEnablelogoutTemplate()+ "<br>" +
                            "Enable ErrorMsg Template : " + settings.getEnableErrorMsgTemplate() + "<br>"+
                            "EnablePasswordChange : " + settings.getEnablePasswordChange() + "<br><br><br>"+
                            "RememberMeCookieEnabled : " + settings.getRememberMeCookieEnabled() + "<br>"+
                            "SessionTimeout : " + settings.getSessionTimeout() + "<br>"+
                            "Time Skew : " + settings.getTimeDelay() + "<br>" +
                            "ResetAssertionIDListInterval : " + settings.getResetAssertionIDListInterval() + "<br><br><br>"+
                            "CustomResetInterval : " + settings.getCustomResetInterval() + "<br><br><br><br>";

                    // Domain settings close the configuration section and are the last part that
                    // depends on the opt-in and admin check.
                    content += "<b>Domain Mapping settings - </b><br><br>" +
                            "DOMAINS : " + settings.getDomains() + "<br>" +
                            "Domain Mapping : " + settings.getDomainMapping() + "<br>" +
                            "Use Domain Mapping : " + settings.getUseDomainMapping() + "<br><br>";
                } else {
                    // Reached when the sender did not opt in or no admin session is active, so the
                    // recipient can tell which case applied.
                    content += "<br><br>Plugin configurations: Not sent.";
            }
        } catch (Exception e) {
                // Logged only at debug level, so a partially built configuration section leaves no
                // trace at default log levels.
                LOGGER.debug("Error :" + e.toString());
            }

            // The closing signature is appended after the inner try, so it is present even when
            // configuration reading failed.
            content += "<br><br>Thanks<br>Atlassian Admin";

            // The outer envelope carries the customer key and the sendEmail flag that asks the
            // notify API to deliver the nested email object.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customerKey", MoPluginConstants.DEFAULT_CUSTOMER_KEY.getKey());
            jsonObject.put("sendEmail", true);

            // The email object holds sender, recipient, subject and the HTML body built above,
            // under the same customer key as the envelope.
            JSONObject emailObject = new JSONObject();
            emailObject.put("customerKey", MoPluginConstants.DEFAULT_CUSTOMER_KEY.getKey());
            emailObject.put("fromEmail", "no-reply@vendor.example");
            emailObject.put("bccEmail", "no-reply@vendor.example");
            emailObject.put("fromName", "Example Vendor");
            emailObject.put("toEmail", "support@vendor.example");
            emailObject.put("toName", "support@vendor.example");
            // A second put for an existing key replaces the earlier value in a JSONObject, so the
            // bccEmail given here is the one sent.
            emailObject.put("bccEmail", "support@vendor.example");
            // The subject reuses the unseparated name-plus-version string, so the receiving side
            // sees the same plugin identification as the body.
            emailObject.put("subject", "Feedback for " + settings.getPluginName() + settings.getPluginVersion());
            emailObject.put("content", content);
            jsonObject.put("email", emailObject);

            // The whole envelope, including the possibly large configuration body, is serialised
            // into one string for the request.
            String json = jsonObject.toString();

            LOGGER.debug("Sending Request... ");

            // The endpoint is built by appending the notify path constant to the auth base URL
            // constant.
            StringBuilder url = new StringBuilder(MoPluginConstants.AUTH_BASE_URL.getKey());
            url.append(MoPluginConstants.NOTIFY_API.getKey());
            // The authorization headers come from the default customer key parsed as a Long and
            // the default API key. A non-numeric key throws NumberFormatException, which the outer
            // catch logs, and nothing is sent.
            final String feedbackResponse = MoHttpUtils.sendPostRequest(url.toString(), json, "application/json",
                    MoPluginHandler.getAuthorizationHeaders(Long.valueOf(MoPluginConstants.DEFAULT_CUSTOMER_KEY.getKey()),MoPluginConstants.DEFAULT_API_KEY.getKey()));
            // The remote response is only logged. It is not parsed, checked or passed back to the
            // browser.
            LOGGER.debug("Send_feedback response: " + feedbackResponse);
        } catch (Exception e) {
            // Every failure in the handler ends here. The servlet returns no error status or body
            // of its own, so the caller cannot tell success from failure by the response content.
            LOGGER.error("An error occurred while sending the feedback response.", e);
        }

    }

    /**
     * This method returns the reason specfied in feedback page.
     * @returns String
     */
    public String getReason() {
        // doPost never assigns this field, so it stays null unless setReason was called first.
        return reason;
    }

    /**
     * This method sets the reason specfied in feedback page.
     * @param String
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * This method returns the feedback content specfied in feedback page.
     * @returns String
     */
    public String getFeedback_content() {
        // Set only through setFeedback_content. The value actually emailed comes from the request
        // parameter inside doPost.
        return feedback_content;
    }

    /**
     * This method sets the feedback content specfied in feedback page.
     * @param String
     */
    public void setFeedback_content(String feedback_content) {
        this.feedback_content = feedback_content;
    }

    /**
     * This method returns the feedback email specfied in feedback page.
     * @returns String
     */
    public String getFeedback_email() {
        // Like the other fields, this one holds no request data, because doPost keeps the
        // submitted email in a local variable.
        return feedback_email;
    }

    /**
     * This method sets the feedback email specfied in feedback page.
     * @param String
     */
    public void setFeedback_email(String feedback_email) {
        this.feedback_email = feedback_email;
    }

    /**
     * This method returns whether the user can be contact
     * for feedback or not specfied in feedback page.
     * @returns Boolean
     */
    public Boolean getCan_contact() {
        // Returns the field, which stays null unless setCan_contact was called, unlike the local
        // in doPost, which is never null.
        return can_contact;
    }

    /**
     * This method sets whether the user can be contact
     * for feedback or not specfied in feedback page.
     * @param Boolean
     */
    public void setCan_contact(Boolean can_contact) {
        this.can_contact = can_contact;
    }

    /**
     * This method returns whether the user is sending
     * configurations or not specfied in feedback page.
     * @returns Boolean
     */
    public Boolean getSend_configurations() {
        // This field does not decide whether configurations are emailed. doPost decides from the
        // request parameter and the admin-session check.
        return send_configurations;
    }

    /**
     * This method sets whether the user is sending
     * configurations or not specfied in feedback page.
     * @param Boolean
     */
    public void setSend_configurations(Boolean send_configurations) {
        // Setting this flag has no effect on any later doPost call.
        this.send_configurations = send_configurations;
    }
}
