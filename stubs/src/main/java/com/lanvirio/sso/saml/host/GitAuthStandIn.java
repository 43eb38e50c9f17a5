// Host runner, git server: a plain stand-in for the identity providers that the git-server part checks git passwords
// against, served under /gitauth/<provider>. Each checks the user name and password against the runner's directory
// (HostState) and answers in the form the part reads: okta (/api/v1/authn), keycloak (password grant at
// /auth/realms/<realm>/protocol/openid-connect/token) and onelogin (/auth/oauth2/v2/token, then /api/1/login/auth).
package com.lanvirio.sso.saml.host;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.UUID;

class GitAuthStandIn extends HttpServlet {
    private final HostState state;

    GitAuthStandIn(HostState state) {
        this.state = state;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = StringUtils.defaultString(request.getPathInfo());
        JSONObject answer;
        if (path.equals("/okta/api/v1/authn")) {
            JSONObject body = body(request);
            answer = valid(body.optString("username"), body.optString("password")) ? new JSONObject().put("status", "SUCCESS")
                    : new JSONObject().put("errorCode", "E0000004").put("errorSummary", "Authentication failed");
        } else if (path.startsWith("/keycloak/auth/realms/") && path.endsWith("/protocol/openid-connect/token")) {
            answer = "password".equals(request.getParameter("grant_type"))
                    && valid(request.getParameter("username"), request.getParameter("password"))
                    ? new JSONObject().put("access_token", UUID.randomUUID().toString()).put("token_type", "Bearer")
                    : new JSONObject().put("error", "invalid_grant");
        } else if (path.equals("/onelogin/auth/oauth2/v2/token")) {
            answer = new JSONObject().put("access_token", UUID.randomUUID().toString());
        } else if (path.equals("/onelogin/api/1/login/auth")) {
            JSONObject body = body(request);
            int code = valid(body.optString("username_or_email"), body.optString("password")) ? 200 : 401;
            answer = new JSONObject().put("status", new JSONObject().put("code", code).put("error", code != 200));
        } else {
            response.sendError(404);
            return;
        }
        response.setContentType("application/json");
        response.getWriter().write(answer.toString());
    }

    private boolean valid(String username, String password) {
        return state.authenticate(username, password) != null;
    }

    private static JSONObject body(HttpServletRequest request) throws IOException {
        return new JSONObject(new String(request.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }
}
