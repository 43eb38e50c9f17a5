// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.xwork;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** One random token per session, kept as a session attribute. */
public class SimpleXsrfTokenGenerator implements XsrfTokenGenerator {
    private static final String SESSION_KEY = SimpleXsrfTokenGenerator.class.getName() + ".token";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public String generateToken(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String token = (String) session.getAttribute(SESSION_KEY);
        if (token == null) {
            byte[] bytes = new byte[20];
            RANDOM.nextBytes(bytes);
            token = HexFormat.of().formatHex(bytes);
            session.setAttribute(SESSION_KEY, token);
        }
        return token;
    }

    @Override
    public boolean validateToken(HttpServletRequest request, String token) {
        HttpSession session = request.getSession(false);
        return token != null && session != null && token.equals(session.getAttribute(SESSION_KEY));
    }

    @Override
    public String getXsrfTokenName() {
        return "atl_token";
    }
}
