/*
 * Serves a bundled IdP setup guide as a PDF download. doGet takes the idpGuides request parameter,
 * guideFile maps it case-insensitively to one fixed file name, and sendGuide loads that name from
 * the guide folder on the classpath and streams it to the response. A name with no match, or a
 * guide missing from the classpath, gets a 404 instead.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class DownloadIdpGuidesServlet extends HttpServlet {

	public String guidePath = "";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
		
		System.out.println("inside doget of download certificate");
		System.out.println("request.getAttributes = "+request.getParameter("idpGuides"));
		sendGuide(guideFile(request.getParameter("idpGuides")), response);
	}

	/** The bundled guide's file name for an IdP name as the guide lists spell it, or "" when there is none. */
	public static String guideFile(String idpGuidesName) {
		// Stays empty unless a check below matches; every check runs in turn, but the listed names
		// differ, so at most one assigns. A null name matches none, since the comparisons are
		// null-safe, and yields "".
		String filename="";
		if (StringUtils.equalsIgnoreCase(idpGuidesName, "ADFS")) {
			filename = "adfs_as_idp_confluence.pdf";
		}
				
		if (StringUtils.equalsIgnoreCase(idpGuidesName, "G Suite")) {
			filename = "googleapps_as_idp_confluence.pdf";
			
		}
		
		if (StringUtils.equalsIgnoreCase(idpGuidesName, "Bitium")) {
			filename = "bitium_as_idp_confluence.pdf";
				
		}
				
		if (StringUtils.equalsIgnoreCase(idpGuidesName, "Centrify")) {
			filename = "centrify_as_idp_confluence.pdf";
				
		}
				
		// Case is ignored, so "okta" or "OKTA" both give okta_as_idp_confluence.pdf.
		if (StringUtils.equalsIgnoreCase(idpGuidesName, "Okta")) {
			filename = "okta_as_idp_confluence.pdf";
					
		}
				
		if (StringUtils.equalsIgnoreCase(idpGuidesName, "OneLogin")) {
			filename = "onelogin_as_idp_confluence.pdf";
					
		}
		
		if (StringUtils.equalsIgnoreCase(idpGuidesName, "Salesforce")) {
			filename = "salesforce_as_idp_confluence.pdf";
					
		}
		
		if (StringUtils.equalsIgnoreCase(idpGuidesName, "JBoss Keycloak")) {
			filename = "jbosskeycloak_as_idp_confluence.pdf";
					
		}
				
		// Either spelling maps to the same guide.
		if (StringUtils.equalsAnyIgnoreCase(idpGuidesName, "Oracle", "Oracle(OEM)")) {
			filename = "oracle_as_idp_confluence.pdf";
					
		}
		
		if (StringUtils.equalsIgnoreCase(idpGuidesName, "OpenAM")) {
			filename = "openam_as_idp_confluence.pdf";
					
		}
		
		if (StringUtils.equalsIgnoreCase(idpGuidesName, "WSO2")) {
			filename = "wso2_as_idp_confluence.pdf";
					
		}
		
		if (StringUtils.equalsIgnoreCase(idpGuidesName, "PingFederate")) {
			filename = "ping_federate_as_idp_confluence.pdf";
					
		}
		
		if (StringUtils.equalsAnyIgnoreCase(idpGuidesName, "Shibboleth2", "Shibboleth 2")) {
			filename = "shibboleth2_as_idp_confluence.pdf";
					
		}
		
		if (StringUtils.equalsAnyIgnoreCase(idpGuidesName, "Shibboleth3", "Shibboleth 3")) {
			filename = "shibboleth2_as_idp_confluence.pdf";
					
		}
				
		return filename;
	}

	private void sendGuide(String filename, HttpServletResponse response) throws IOException {
		// Only names from the fixed list of guideFile reach this path, never the raw parameter. The
		// leading slash resolves it from the classpath root, not this class's package.
		String filepath = "/idpsetupguides/com/lanvirio/sso/saml/confluence/";
		System.out.println("file Name = "+filename);
        System.out.println("file path = "+filepath);

        ClassLoader loader = this.getClass().getClassLoader();
        // Try-with-resources closes the resource stream on every exit, including the 404 return;
        // getResourceAsStream gives null when no such resource exists.
        try (InputStream file = DownloadIdpGuidesServlet.class.getResourceAsStream(filepath+filename)) {
            // Unknown or missing guide name: no bundled PDF to send (an empty name would name the folder itself)
            if (file == null || filename.isEmpty()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // These headers ask browsers and proxies not to serve a cached copy, and the
            // Content-Disposition below makes the PDF download under its bundled name.
            response.setHeader("Expires", "0");
            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Pragma", "public");
            response.setContentType("application/pdf");
            response.addHeader("Content-Disposition","attachment; filename="+filename);
            OutputStream os = response.getOutputStream();
            // Copies in 8 KB chunks until read returns -1 at end of stream, writing only the bytes
            // read each time so the last partial chunk is not padded.
            byte[] buffer = new byte[8192];
            int bytesRead;

            while ((bytesRead = file.read(buffer)) != -1) os.write(buffer,0,bytesRead);

            // Flushing then closing commits the full body to the client.
            os.flush();
            os.close();
        }
	}	
}
