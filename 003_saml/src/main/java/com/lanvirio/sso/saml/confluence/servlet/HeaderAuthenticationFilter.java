/*
 * Servlet filter that tries header-based login only when the license is valid, no user is bound to
 * the current thread and header authentication is switched on. In that case it calls
 * MoHeaderAuthenticationServlet.headerBasedAuthentication, and on true it redirects to the SP base
 * URL plus a relative destination read from the request. In every other case the request continues
 * down the filter chain unchanged, so the filter itself never rejects a request.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class HeaderAuthenticationFilter implements Filter
{
    private static final Log LOGGER = LogFactory.getLog(HeaderAuthenticationFilter.class);
    private final MoSAMLSettings settings;
    private final MoHeaderAuthenticationServlet moHeaderAuthenticationServlet;

    @Autowired
    public HeaderAuthenticationFilter(
            final MoSAMLSettings settings,
            final MoHeaderAuthenticationServlet moHeaderAuthenticationServlet){

        this.settings=settings;
        this.moHeaderAuthenticationServlet = moHeaderAuthenticationServlet;

    }

    public void init(final FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        LOGGER.debug(" Header based authentication invoked");
        // An invalid license turns the filter into a pass-through before any user or header check
        // runs.
        if(!settings.isLicenseValid()){
            LOGGER.debug("Invalid license");
            chain.doFilter(request, response);
            return;
        }
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        final HttpServletRequest req = (HttpServletRequest) request;
        final HttpServletResponse resp = (HttpServletResponse) response;
        // A user already bound to the thread means authentication happened earlier, so header
        // login is skipped.
        if(confluenceUser!=null ){
            LOGGER.debug("Already Logged in");
            chain.doFilter(request, response);
            return;
        }
       if (settings.getHeaderAuthenticationSettings()) {
            LOGGER.debug("Header authentication enabled ");
            if (moHeaderAuthenticationServlet.headerBasedAuthentication(req, resp)) {
                // os_destination takes precedence over destination; with neither present, returnTo
                // stays empty and the redirect goes to the bare base URL.
                String returnTo ="";
                if(req.getParameter("os_destination")!=null){
                    returnTo = request.getParameter("os_destination");
                } else  if(request.getParameter("destination")!=null){
                    returnTo = request.getParameter("destination");
                }
                if(!returnTo.startsWith("/")){
                    returnTo = "";
                }
                String returnToURL=settings.getSpBaseUrl()+returnTo;
                LOGGER.debug(" Redirecting back to "+returnToURL);
                resp.sendRedirect(returnToURL);
                return;
            }
        }
        // Reached when header authentication is off or headerBasedAuthentication returned false.
        chain.doFilter(request, response);
        return;
    }

    public void destroy() {

    }

}
