package com.lanvirio.sso.saml.utils;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;

/** The shared {@link MoHttpUtils} (outgoing requests) plus the request URI for the host's login redirects. */
public class HttpUtils extends MoHttpUtils {

    public static URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?").append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
