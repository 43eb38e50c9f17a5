// Stand-in for the maker's separate licence library: only the members this project calls.
package com.lanvirio.license;

import com.lanvirio.license.constants.MoPluginKey;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Checks an offline licence key with the maker's licence server; nothing is decided locally. The server's
 * address is the maker's service base URL (system property lanvirio.vendor.url).
 */
public class MoLicenseManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoLicenseManager.class);

    /** The licence the server reports for this key, server and plug-in, or null unless it answers a valid one. */
    public MoLicenseDetails verifyAndFetchDetails(String licenseKey, String serverId, MoPluginKey pluginKey) {
        try {
            JSONObject request = new JSONObject().put("licenseKey", licenseKey).put("serverId", serverId)
                    .put("pluginKey", pluginKey.name());
            String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(System.getProperty(
                    "lanvirio.vendor.url", "http://localhost:2990/vendor") + "/license/verify"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(request.toString())).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            JSONObject license = new JSONObject(answer);
            if (!"SUCCESS".equals(license.optString("status")) || !license.optBoolean("valid")) {
                LOGGER.error("The licence server did not confirm the licence: " + license.optString("message"));
                return null;
            }
            return new MoLicenseDetails(license.getInt("userTier"), license.getString("expiryDate"),
                    license.getString("customerId"), license.getString("customerEmail"), license.getString("licenseType"));
        } catch (Exception e) {
            LOGGER.error("Unable to verify the licence: " + e.getMessage());
            return null;
        }
    }
}
