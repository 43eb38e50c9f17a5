/*
 * Turns on the fallback login URL, but only for a caller whose HTTP Basic credentials belong to an
 * administrator. A POST decodes the Authorization header and authenticates the user through
 * UserManager. It then checks admin or system-admin rights, sets the enabled flag in
 * PluginSettingsService and returns the assembled URL as JSON. A GET is always rejected, and every
 * failure path goes through buildError, so error bodies share one JSON shape.
 */
package com.lanvirio.sso.saml.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.sso.saml.service.PluginSettingsService;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Base64;

import lombok.AllArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Access is unrestricted at the framework level, so the handler authenticates from the header
 * itself rather than relying on a logged-in session.
 */
@Component
@Path("enablebackdoorurl")
@Produces(MediaType.APPLICATION_JSON)
@UnrestrictedAccess
@AllArgsConstructor(onConstructor = @__(@Inject))
public class SamlEnableBackdoorUrl {

    private static final Logger LOGGER = LoggerFactory.getLogger(SamlEnableBackdoorUrl.class);

    /**
     * Resolves, authenticates and checks the rights of the user named in the header.
     */
    private final UserManager userManager;
    /**
     * Holds the enabled flag plus the base URL, key and value that make up the returned login URL.
     */
    private final PluginSettingsService settings;

    @GET
    public Response enableBackdoor() {
        LOGGER.debug("Enable Backdoor REST GET called");
        // A GET gets 401 rather than 405, in the same error JSON that the POST path uses.
        return buildError(Response.Status.UNAUTHORIZED, "GET method is not allowed.");
    }

    @POST
    public Response enableBackdoor(@Context HttpHeaders headers) {
        // Retrieve Authorization header
        try {
            String authHeader = headers.getHeaderString("Authorization");
            // The scheme check is case-sensitive and needs the trailing space, so "basic xyz" or a
            // bare "Basic" is rejected here.
            if (StringUtils.isBlank(authHeader) || !authHeader.startsWith("Basic ")) {
                return buildError(Response.Status.UNAUTHORIZED, "Missing or invalid Authorization header");
            }

            String base64Credentials = authHeader.substring("Basic ".length()).trim();
            // Malformed Base64 makes decode throw IllegalArgumentException, which the outer catch
            // turns into a 500 response, not a 401.
            String credentials = new String(Base64.getDecoder().decode(base64Credentials));
            // A limit of 2 splits only at the first colon, so "alice:a:b" gives ["alice", "a:b"]
            // and keeps colons in the password; input without a colon gives one element and is
            // rejected below.
            String[] values = credentials.split(":", 2);

            if (values.length < 2) {
                return buildError(Response.Status.UNAUTHORIZED, "Invalid Authorization format");
            }

            String username = values[0];
            String password = values[1];

            // The profile lookup comes first, so an unknown name fails before authenticate is
            // called; its user key is also needed for the rights check.
            UserProfile user = userManager.getUserProfile(username);
            if (user == null || !userManager.authenticate(username, password)) {
                return buildError(Response.Status.UNAUTHORIZED, "Authentication failed. Invalid user or credentials.");
            }

            // Either ordinary admin or system admin rights are enough.
            boolean isAdmin = userManager.isAdmin(user.getUserKey()) ||
                    userManager.isSystemAdmin(user.getUserKey());

            if (!isAdmin) {
                LOGGER.error("User '{}' lacks admin privileges", username);
                return buildError(Response.Status.UNAUTHORIZED, "Insufficient privileges to enable backdoor");
            }

            // The flag is stored before the response is built, so if building the JSON throws, the
            // flag stays on while the caller receives a 500.
            settings.setBackdoorEnabled(true);

            JSONObject json = new JSONObject();
            json.put("Status", "SUCCESS");
            json.put("Message", "Successfully Enabled Backdoor URL");
            // The URL is base URL + "/console/login.action?" + key + "=" + value; for example,
            // base "B", key "k" and value "v" give "B/console/login.action?k=v".
            json.put("Crowd Backdoor-URL", settings.getBaseUrl() + "/console/login.action?" + settings.getBackdoorKey() + "=" + settings.getBackdoorValue());

            return Response.ok(json.toString()).build();

        } catch (Exception e) {
            LOGGER.error("Error occurred while enabling backdoor", e);
            return buildError(Response.Status.INTERNAL_SERVER_ERROR, "Internal error while processing the request");
        }
    }

    /**
     * Wraps the message as {"error":{"Status":"ERROR","Message":message}} with the given status;
     * if JSON building throws, a fixed 500 body of the same shape is returned instead.
     */
    private Response buildError(Response.Status status, String message) {
        try {
            JSONObject json = new JSONObject();
            JSONObject error = new JSONObject();
            error.put("Status", "ERROR");
            error.put("Message", message);
            json.put("error", error);
            return Response.status(status).entity(json.toString()).build();
        } catch (Exception e) {
            LOGGER.error("Failed to build JSON error response", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":{\"Status\":\"ERROR\",\"Message\":\"Unexpected error\"}}").build();
        }
    }
}
