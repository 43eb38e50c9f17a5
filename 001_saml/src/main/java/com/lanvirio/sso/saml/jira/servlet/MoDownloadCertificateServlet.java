/*
 * Jira action that lets a Jira administrator download the public service-provider certificate
 * stored in settings. A caller without the ADMINISTER global permission gets a bare 403 with no
 * body. Otherwise the certificate string is written as UTF-8 bytes in an attachment named
 * sp-certificate.crt.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class MoDownloadCertificateServlet extends JiraWebActionSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoDownloadCertificateServlet.class);

    private MoSAMLSettings settings;

    public MoDownloadCertificateServlet(final MoSAMLSettings settings) {
        this.settings = settings;
    }

    @Override
    public String doExecute() throws Exception {
        LOGGER.info("Downloading SP Certificate.");
        try {
            // The permission check comes first, so no certificate header or byte is written for a
            // non-admin.
            if(!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)){
                this.getHttpResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
                return null;
            }

            final String certificate= settings.getPublicSPCertificate();
            this.getHttpResponse().setHeader("Content-Disposition","attachment; filename=\"sp-certificate.crt\"");
            // max-age=0 asks clients to revalidate instead of reusing a cached copy after the
            // certificate changes.
            this.getHttpResponse().setHeader("Cache-Control","max-age=0");
            this.getHttpResponse().setHeader("Pragma","");
            this.getHttpResponse().setContentType("application/octet-stream");
            this.getHttpResponse().getOutputStream().write(certificate.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, including a null certificate reaching getBytes, is logged and turned
            // into the INPUT result.
            LOGGER.error("An error occurred while downloading the certificate.", e);
            return INPUT;
        }

        return null;

    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }
}
