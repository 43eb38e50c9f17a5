package com.lanvirio.sso.saml.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class providing various helper methods for file operations, email sending,
 * JSON manipulation, encryption settings, and text sanitization.
 * <p>
 * This class is designed with static methods for reusability and ease of access.
 * It handles operations such as reading files, sending emails, performing JSON checks,
 * generating random keys, and more.
 */
public class PluginUtils {
    private static final Logger log = LoggerFactory.getLogger(PluginUtils.class);

    /**
     * Reads a file from the specified location and returns its content as a string.
     * <p>
     * This method loads a file based on the provided path and reads its contents using
     * a UTF-8 charset. If an error occurs during reading, an empty string is returned,
     * and the issue is logged.
     * </p>
     *
     * @param fileNamePath The path to the file.
     * @return The contents of the file as a string, or an empty string if an error occurs.
     */
    public static String readFileFromResource(String fileNamePath) {
        log.debug("Reading file from location: {}", fileNamePath);

        // Try-with-resources closes the stream on every path. A null stream from a missing
        // resource is skipped on close.
        try (
                InputStream inputStream = PluginUtils.class.getResourceAsStream(fileNamePath)) {

            // A missing resource and a read error both return "", so callers cannot tell either
            // case from an empty file. A path without a leading "/" is resolved relative to this
            // class's package.
            if (inputStream == null) {
                log.error("File not found at path: {}", fileNamePath);
                return "";
            }
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException ioException) {
            log.error("I/O error occurred while reading default public certificate from path: {}", fileNamePath, ioException);
            return "";
        }
    }


    /**
     * Generates authorization headers for API calls to the license server.
     * This method create customer uses the provided customer ID and API key to generate a secure hash.
     * Also it include the current timestamp used for API so as to be within a certain validity period.
     * <p>
     * The following headers are included:
     * <ul>
     *     <li><strong>Customer-Key</strong>: The customer ID.</li>
     *     <li><strong>Timestamp</strong>: The current timestamp when headers are generated.</li>
     *     <li><strong>Authorization</strong>: The hashed string containing the customer ID, timestamp, and API key.</li>
     * </ul>
     * <p>
     * Note: The hash is generated using SHA-512 hashing on the concatenated string of the customer ID, timestamp, and API key.
     * </p>
     *
     * @param customerId The customer's ID.
     * @param apiKey The customer's API key.
     * @return A HashMap containing the necessary authorization headers.
     */
    public static HashMap<String, String> getAuthorizationHeaders(Long customerId, String apiKey) {
        log.debug("Generating authorization headers for API call to Acme license server");
        HashMap<String, String> headers = new HashMap<>();

        // The timestamp is read once so that the Timestamp header and the hashed value carry the
        // same number.
        Long timestamp = System.currentTimeMillis();
        // customerId and timestamp are both Long, so the first + is numeric addition and only the
        // apiKey is concatenated as text. For id 100 and timestamp 1000 with key "k", the hashed
        // string is "1100k", not "1001000k". Whatever checks this hash must combine the values the
        // same way. A null customerId fails here on unboxing.
        String stringToHash = customerId + timestamp + apiKey;
        String hashValue = DigestUtils.sha512Hex(stringToHash);

        log.debug("Generated hash value");

        headers.put("Customer-Key", String.valueOf(customerId));
        headers.put("Timestamp", String.valueOf(timestamp));
        headers.put("Authorization", hashValue);

        log.debug("Authorization headers: {}",headers.keySet());
        return headers;
    }

    /**
     * Sends an email alert to the specified customer using the given subject and content.
     * This method constructs the necessary email payload and sends it to the given email address
     * with a BCC copy to the sender address.
     * <p>
     * The payload includes:
     * <ul>
     *     <li><strong>customerKey</strong>: The customer's ID.</li>
     *     <li><strong>fromEmail</strong>: The sender's email address.</li>
     *     <li><strong>bccEmail</strong>: A BCC recipient email address.</li>
     *     <li><strong>toEmail</strong>: The recipient's email address.</li>
     *     <li><strong>subject</strong>: The subject of the email.</li>
     *     <li><strong>content</strong>: The content of the email.</li>
     * </ul>
     * </p>
     * <p>
     * Note: The email is sent via an HTTP POST request to the notification API with necessary authorization headers.
     * </p>
     *
     * @param subject The subject of the email.
     * @param content The content of the email.
     * @param customerId The customer's ID.
     * @param customerEmail The recipient's email address.
     * @param customerApiKey The customer's API key.
     */
    public static void sendEmail(String subject, String content, String customerId, String customerEmail, String customerApiKey) {
        try {
            log.debug("Initiating email alert for customer ID: {}", customerId);

            JSONObject emailObject = new JSONObject();
            emailObject.put("customerKey", customerId);
            emailObject.put("fromEmail", "info@acme.example");
            emailObject.put("bccEmail", "info@acme.example");
            emailObject.put("fromName", "Acme");
            emailObject.put("toEmail", customerEmail);
            emailObject.put("toName", customerEmail);
            emailObject.put("subject", subject);
            emailObject.put("content", content);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customerKey", customerId);
            jsonObject.put("sendEmail", true);
            jsonObject.put("email", emailObject);

            String json = jsonObject.toString();
            // Long.valueOf throws NumberFormatException for a non-numeric customerId. That
            // exception, like any failure of the request, is caught below and only logged, so the
            // caller never learns the email was not sent.
            String response = HttpUtils.sendPostRequest(com.lanvirio.sso.saml.service.PluginLicenseService.VENDOR_URL + "/moas/api/notify/send", json, "application/json",
                    PluginUtils.getAuthorizationHeaders(Long.valueOf(customerId), customerApiKey));

            log.debug("Email alert sent successfully. Response: {}", response);
        } catch (Exception e) {
            log.error("An error occurred while sending the email alert to customer : {}", customerEmail, e);
        }
    }

    /**
     * Checks if the provided string is a valid JSON (either a JSONObject or JSONArray).
     *
     * @param string The string to check.
     * @return {@code true} if the string is valid JSON, {@code false} otherwise.
     */
    public static Boolean isJSONString(String string) {
        try {
            // The object form is tried first and the array form only if that fails. Input that
            // parses as either one returns true, and an empty string fails both.
            new com.atlassian.json.jsonorg.JSONObject(string);
        } catch (com.atlassian.json.jsonorg.JSONException ex) {

            try {
                new com.atlassian.json.jsonorg.JSONArray(string);
            } catch (com.atlassian.json.jsonorg.JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the JCE (Java Cryptography Extension) unlimited strength jurisdiction policy files are installed.
     * <p>
     * The method determines if the unlimited strength encryption is configured based on the maximum
     * allowed key length for the AES algorithm. If the key length is smaller than {@link Integer#MAX_VALUE},
     * it means that unlimited strength jurisdiction policy files are not installed.
     * </p>
     *
     * @return {@code true} if unlimited strength jurisdiction policy files are installed, {@code false} otherwise.
     */
    public static Boolean isJCEInstalled() {
        try {
            int maxAllowedKeyLength = Cipher.getMaxAllowedKeyLength("AES");

            // With unlimited policy, AES reports Integer.MAX_VALUE. Any finite limit counts as
            // restricted.
            if (maxAllowedKeyLength < Integer.MAX_VALUE) {
                log.debug("JCE Strength: {}", maxAllowedKeyLength);
                log.debug("JCE unlimited strength jurisdiction policy files are not installed.");
                return false;
            } else {
                log.debug("JCE unlimited strength jurisdiction policy files are installed.");
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            log.error("Algorithm not found: {}", e.getMessage(), e);
            // A missing AES algorithm is also reported as not installed.
            return false;
        }
    }

    /**
     * Generates a random alphanumeric key of the specified length.
     * <p>
     * This method generates a random string consisting of both letters (upper and lower case) and digits.
     * </p>
     *
     * @param bytes The length of the random key to generate.
     * @return The generated random alphanumeric key.
     */
    public static String generateRandomAlphaNumericKey(int bytes) {
        // The argument is the number of characters, not bytes. With start and end both 0, the
        // whole character range is used and filtered to letters and digits. A length of 0 gives an
        // empty string, and a negative length throws IllegalArgumentException.
        return RandomStringUtils.random(bytes, 0, 0, true, true, null, new SecureRandom());

    }

    /**
     * Converts an array of strings to a List of strings.
     * <p>
     * If the provided array is null, an empty list is returned.
     * </p>
     *
     * @param stringArray The array of strings to convert.
     * @return A List containing the elements of the array, or an empty list if the array is null.
     */
    public static List<String> convertArrayToList(String[] stringArray) {
        // The result is copied into an ArrayList so callers can add to or remove from it.
        // Arrays.asList alone would be fixed-size.
        return stringArray != null ? new ArrayList<>(Arrays.asList(stringArray)) : new ArrayList<>();
    }

    /**
     * Converts a JSONArray to a List of strings.
     *
     * @param jsonArray The JSONArray to convert.
     * @return A List containing the elements of the JSONArray as strings.
     * @throws org.json.JSONException If an error occurs while parsing the JSONArray.
     */
    public static List<String> convertJsonArrayToList(org.json.JSONArray jsonArray) throws org.json.JSONException {
        List<String> stringList = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            // An element that getString cannot return as a string throws JSONException, so one bad
            // element aborts the whole conversion.
            stringList.add(jsonArray.getString(i));
        }
        return stringList;
    }

    /**
     * Verifies if the provided domain mapping is valid based on specific rules.
     * <p>
     * When the {@code useDomainMapping} flag is true, this method checks if:
     * <ul>
     *     <li>The {@code domains} array is not empty.</li>
     *     <li>None of the domain values in the array are blank.</li>
     * </ul>
     * Returns {@code true} if all the checks pass or domain mapping is not in use, {@code false} otherwise.
     * </p>
     *
     * @param domains An array of domain values.
     * @param useDomainMapping A flag indicating whether domain mapping should be used.
     * @return {@code true} if the domain mapping is valid, {@code false} otherwise.
     */
    public static Boolean isValidDomainMapping(String[] domains,Boolean useDomainMapping ) {
        log.debug("Check if entered username email belongs to valid domain for SSO");
        int count = 0;
        // A null flag counts as false, so mapping is treated as off and the result is valid.
        if (useDomainMapping != null && useDomainMapping) {
            // With mapping on, a null or empty domain array is invalid. A single blank entry makes
            // the whole mapping invalid.
            if(domains != null && domains.length > 0){
                for (String domain : domains) {
                    if (StringUtils.isBlank(domain)) {
                        return false;
                    }
                    count++;
                }

                return (domains.length == count );
            }else{
                return false;
            }
        }
        return true;
    }

    /**
     * Sanitizes the provided text by removing any potentially harmful HTML or scripts.
     * <p>
     * This method uses the Jsoup cleaner with a basic safelist to remove disallowed HTML tags and
     * JavaScript code while preserving basic HTML formatting, then turns escaped ampersands back into plain ones.
     * </p>
     *
     * @param text The input text to be sanitized.
     * @return The sanitized text, or the original text if it is null or blank.
     */
    public static String sanitizeText(String text) {
        // Null, empty and whitespace-only input is returned unchanged, without cleaning.
        if (StringUtils.isBlank(text)) {
            return text;
        }
        log.debug("User Input: {}", text);

        // Sanitize the input to prevent XSS or injection attacks
        text = Jsoup.clean(text, Safelist.basic());
        // Jsoup writes a literal & as &amp;. This turns it back, so for example "R&D" comes out as
        // "R&D".
        text = text.replace("&amp;", "&");

        log.debug("Sanitized Input: {}", text);
        return text;
    }

    /**
     * Generates an HTML template for buttons based on multiple identity providers (IDPs).
     * <p>
     * This method returns an HTML string that includes a custom SSO login page with multiple
     * IDP buttons. Each button corresponds to an IDP, allowing users to log in via different
     * providers. The buttons are clickable links that redirect users to the appropriate IDP
     * authorization URL.
     * </p>
     *
     * @param next The URL to redirect the user to after logging in through the IDP.
     * @param crowdBaseUrl The base URL for the crowd service.
     * @param idpMap A map containing IDP IDs and their corresponding names.
     * @return The HTML template for the SSO login page with IDP buttons.
     */
    public static String getIDPButtonsTemplate(String next,String crowdBaseUrl, Map<String, String> idpMap) {

        // Caller-supplied values reach this page only through getMultipleIDPButtons, which escapes
        // them.
        return "<html><head><title>" + "SAML SSO" + "</title>" + "<meta name='decorator' content='atl.general'>" +
                "<style>" + "#main.aui-page-panel {" + "border: 1px solid #ccc;" + " border-radius: 20px;" +
                " margin: 50px auto 50px auto;" + "min-height: 200px;" + " overflow: auto;" + " max-width:400px !important; } " + "</style>" +
                "</head>" + "<header style='background-color: #0052cc;\n" + "    padding: 5px 5px 5px 30px;\n" +
                "    font-size: 1.3rem;\n" + "    font-weight: bold;\n" + "    letter-spacing: 1px;\n" +
                "    font-family: \"Atlassian Sans\", Arial, sans-serif; " + "   color: white;'>Crowd</header>" +
                "<body style='margin:0px' id='com-atlassian-crowd' class='theme-default login aui-layout aui-theme-default'>" +
                "<div id='stp-licenseStatus-banner'></div><div id='page'><div id='full-height-container'><div id='main' class=' aui-page-panel'>" +
                "<table id='custom_login_page' style=' width: 100%;'><tr><td style='width: 49%;vertical-align: initial;;padding: 20px;'>" +
                "<div id='custom-sso-login' style='border-radius: 20px;padding: 20px;border: 1px solid lightgrey;'><h2 style='font-family: sans-serif;'>" +
                "Single Sign-On</h2><hr><p style='color: #5e6c84;\n" + "    font-family: sans-serif;\n" + "    font-size: 0.8rem;'>" +
                "Login with your corporate account</p><br/> &nbsp;&nbsp;" + getMultipleIDPButtons(next,crowdBaseUrl, idpMap) + "</div></td></tr></table></div></div></div></body></html>";
    }

    /**
     * Generates an HTML form for restricting backdoor access.
     * <p>
     * This method returns a simple HTML form where a user submits their username to access
     * the login form. The form includes instructions and a submit button. The form is styled
     * with basic CSS to fit Crowd's theme.
     * </p>
     *
     * @return The HTML form for backdoor restriction.
     */
    public static String getBackdoorForm() {
        // The empty action posts the form back to the URL that served it. The username arrives as
        // the request parameter mo_username.
        return "<html><head><title>" + "BackDoor Restriction Form" + "</title><meta name='decorator' " +
                "content='atl.general'><style>#main.aui-page-panel {border: 1px solid #ccc; border-radius: 20px;" +
                " margin: 50px auto 50px auto;min-height: 200px; overflow: auto; max-width:400px !important; } </style>" +
                "</head><body id='com-atlassian-crowd' class='theme-default login aui-layout aui-theme-default'>" +
                "<div id='stp-licenseStatus-banner'></div><div id='page'><div id='full-height-container'><div id='main' class=' aui-page-panel'>" +
                "<table id='custom_login_page' style=' width: 100%;'><tr><td style='width: 49%;vertical-align: initial;;padding: 20px;'>" +
                "<div id='backdoor_restriction_note' class='aui-message aui-message-info'>Please submit your username to access login form</div>"+
                "<form id='backdoor-restriction-form' method='post' action='' name='backdoor-restriction-form' class='aui gdt'>" +
                "<div class='field-group'><label accesskey='u' for='login-form-email' id='usernamelabel' style='display: block;'><strong>Username</strong></label>" +
                "<input class='text medium-field' id='login-form-email' name='mo_username' type='text' style='height: initial;'/></div>" +
                "<div class='field-group'><button id='check_backdoor_access' class='aui aui-button aui-button-primary'>Submit</button></div></form><br/> &nbsp;&nbsp;" +
                "</div></td></tr></table></div></div></div></body></html>";
    }

    /**
     * Generates HTML for multiple IDP (identity provider) buttons.
     * <p>
     * This method creates buttons for each IDP, allowing users to authenticate via different providers.
     * Each button links to the authentication URL for the corresponding IDP, and redirects users to
     * the specified URL after successful login.
     * </p>
     *
     * @param next The URL to redirect to after authentication.
     * @param crowdBaseUrl The base URL for the crowd service.
     * @param idpMap A map containing IDP IDs and their corresponding names.
     * @return The HTML string representing the IDP login buttons.
     */
    private static String getMultipleIDPButtons(String next, String crowdBaseUrl, Map<String, String> idpMap) {

        log.debug("next parameter is :{}" , next);
        StringBuilder multipleLinks = new StringBuilder();
        // Buttons appear in the iteration order of idpMap. A null map throws here.
        for (String idpId : idpMap.keySet()) {
            String authUrl = crowdBaseUrl + "/plugins/servlet/saml/auth?idp=" + idpId;
            if (StringUtils.isNotBlank(next)) {
                // next is percent-encoded before being appended, so its own ?, & and = cannot
                // split the outer query. For example, "/a?b=1&c=2" becomes "%2Fa%3Fb%3D1%26c%3D2".
                // A blank next adds no return_to parameter at all.
                authUrl += "&return_to=" + encodeQueryValue(next);
            }
            // Escape for the single-quoted href attribute; the browser decodes it back to the same URL
            String safeAuthUrl = escapeHtml(authUrl);
            multipleLinks.append("<a class='aui-button aui-button-primary' style='display: block; width: 250px; margin: auto; background-color: #0052cc; padding: 7px; border-radius: 4px; font-family: sans-serif; color: white; text-decoration: none; text-align: center;' href='").append(safeAuthUrl).append("'>").append(escapeHtml(idpMap.get(idpId))).append("</a><br>");
        }
        return multipleLinks.toString();

    }

    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        // The ampersand must be replaced first. Otherwise the & inside each entity added later
        // would be escaped again, and "<" would end up as "&amp;lt;" instead of "&lt;". A null
        // value becomes an empty string, so a null IDP name yields an empty link label.
        return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String encodeQueryValue(String value) {
        try {
            // UTF-8 is always available, so the catch only wraps the checked exception. Spaces are
            // encoded as "+".
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
