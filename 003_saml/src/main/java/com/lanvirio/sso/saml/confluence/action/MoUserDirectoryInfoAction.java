/*
 * Confluence web action for a user-directory information page. execute generates an XSRF token for
 * the current request, then returns "success" or "invalid" depending on the license check in
 * MoSAMLSettings. Any exception in that sequence becomes the "input" result with a generic action
 * error. The two message getters give the page HTML-encoded copies of the action's messages and
 * errors.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoUserDirectoryInfoAction extends ConfluenceActionSupport {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(MoContactUsAction.class);
	private MoSAMLSettings settings;
	private String atl_token;
	private Collection<String> successMessages;
	private Collection<String> errorMessages;

	@Autowired
	public MoUserDirectoryInfoAction(MoSAMLSettings settings)
	{
	    this.settings = settings;
	}

	@Override
	public void validate() {
		LOGGER.info("External Directory Info Action doValidate callled.");
		super.validate();
	}

	@XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String execute() throws Exception {
		try {
		    LOGGER.info("External Directory Info Action execute called. ");
		    XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            // The token is set before the license check, so both the "success" and "invalid"
            // results carry a fresh one.
            this.atl_token = tokenGenerator.generateToken(this.getCurrentRequest());
		    if(this.settings.isLicenseValid()) {
		        return "success";
		    } else {
		        LOGGER.error("No valid license found");
		        return "invalid";
		    }
		} catch (Exception e) {
			// Any failure, including one from token generation, ends here and yields "input"
			// rather than "error".
			addActionError("An error occured. Please check logs for more info.", e);
			return "input";
		}
	}

	//setter getters
	public MoSAMLSettings getSettings() {
		return settings;
	}

	@StrutsParameter
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

    @StrutsParameter
    public String getAtl_token() {
        return atl_token;
    }

    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    @StrutsParameter
    public Collection<String> getSuccessMessages() {
        // Builds a new list on each call, passing every message through MoSAMLUtils.htmlEncode, so
        // an empty message set gives an empty list. The action's stored messages are left as they
        // are.
        Collection<String> successMessages = this.getActionMessages();
        Collection<String> encodedSuccessMessages = new ArrayList<String>();
        for(String message: successMessages) {
            encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedSuccessMessages;
    }

    @StrutsParameter
    public Collection<String> getErrorMessages() {
        // Same encoding as getSuccessMessages, applied to the action errors.
        Collection<String> errorMessages = this.getActionErrors();
        Collection<String> encodedErrorMessages = new ArrayList<String>();
        for(String message: errorMessages) {
            encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedErrorMessages;
    }

}
