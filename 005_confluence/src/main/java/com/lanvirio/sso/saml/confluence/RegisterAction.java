/*
 * Runs the first step of customer registration as a Confluence admin action. Setters fill the form
 * fields, validate checks them only on submit, and execute either links an existing remote account
 * or starts one-time-token verification. For a new email it has PluginHandler send a token and
 * keeps the form values and transaction id in the HTTP session under SAML_* keys, where
 * ValidateOTPAndRegisterAction reads them back. For a known email it fetches the customer and
 * writes its id, email and keys into SAMLSettings.
 */
package com.lanvirio.sso.saml.confluence;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.lanvirio.sso.saml.Customer;
import com.lanvirio.sso.saml.PluginException;
import com.lanvirio.sso.saml.PluginHandler;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegisterAction extends ConfluenceActionSupport {

	private static final long serialVersionUID = 1L;

	private static Log LOGGER = LogFactory.getLog(RegisterAction.class);

	/**
	 * BooleanUtils.toBoolean treats null as false, so validate and execute skip all form handling
	 * until the submitted form sets this flag.
	 */
	private Boolean submitted;

	private SAMLSettings settings;

	private String email;

	private String phone;

	private String password;

	private String confirmPassword;
	
	private String firstName;
	
	private String lastName;

	@Override
	public void validate() {
		if (!BooleanUtils.toBoolean(this.submitted)) {
			return;
		}

		if (StringUtils.isBlank(this.email)) {
			this.addActionError(this.getText("samlsso.error.register.email.empty"));
		}

		if (StringUtils.isBlank(this.password)) {
			this.addActionError(this.getText("samlsso.error.register.password.empty"));
		}

		if (StringUtils.isBlank(this.confirmPassword)) {
			this.addActionError(this.getText("samlsso.error.register.confirmpassword.empty"));
		}

		// StringUtils.equals is null-safe, so two nulls count as equal here; blank values are
		// already reported by the checks above.
		if (!StringUtils.equals(this.password, this.confirmPassword)) {
			this.addActionError(this.getText("samlsso.error.register.password.mismatch"));
		}
	}

	@Override
	public String execute() {

		// Once a customer id and email are stored, the form is never shown again and every request
		// redirects at once.
		if (this.settings.isCustomerRegistered()) {
			return "redirect";
		}

		if (BooleanUtils.toBoolean(this.submitted)) {
			try {
				PluginHandler handler = new PluginHandler();
				Boolean exists = handler.checkIfCustomerExists(email);
				if(!exists) {
					String txId = handler.sendOTPToken(email);
					// These values are stored before txId is checked; ValidateOTPAndRegisterAction
					// reads them back and returns error whenever SAML_TXID is absent.
					getCurrentSession().setAttribute("SAML_USERNAME", email);
					getCurrentSession().setAttribute("SAML_PASSWORD", this.password);
					getCurrentSession().setAttribute("SAML_PHONE", this.phone);
					getCurrentSession().setAttribute("SAML_FIRST_NAME", firstName);
					getCurrentSession().setAttribute("SAML_LAST_NAME", lastName);
					getCurrentSession().setAttribute("SAML_TXID", txId);
					if(txId != null) {
						return "redirect";
					} else {
						this.addActionError(this.getText("samlsso.error.register.failed.customer.creation"));
					}
					return "success";
				} else {
					try {
						// Existing account: the entered password fetches the customer, and a
						// PluginException keeps the user on the form with a fetch error.
						Customer customer = handler.fetchCustomer(email, password);
						this.settings.setCustomerId(customer.getCustomerId().toString());
						this.settings.setCustomerEmail(customer.getEmail());
						this.settings.setCustomerAPIKey(customer.getApiKey());
						this.settings.setCustomerTokenKey(customer.getTokenKey());
						// Stores false under CUSTOMER_BEFORE_209, the only value that key ever
						// gets from this code.
						this.settings.setCustomerRegisteredBefore209();

					} catch (PluginException e) {
						this.addActionError("Customer Fetch failed.");
						return "input";
					}
					return "redirect";
				}
			}catch(Exception e) {
				e.printStackTrace();
				this.addActionError("There was an error processing your request. Please verify that your server is connected to internet. To skip registration, contact us at info@vendor.example");
				return "input";
			}
		}
		else {
			return "success";
		}
	}

	public Boolean getSubmitted() {
		return submitted;
	}

	public void setSubmitted(Boolean submitted) {
		this.submitted = submitted;
	}

	public SAMLSettings getSettings() {
		return settings;
	}

	public void setSettings(SAMLSettings settings) {
		this.settings = settings;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
}
