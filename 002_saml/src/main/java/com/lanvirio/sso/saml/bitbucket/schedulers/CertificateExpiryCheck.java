/*
 * Declares a single reschedule operation that takes a Long start value.
 */
package com.lanvirio.sso.saml.bitbucket.schedulers;

public interface CertificateExpiryCheck {
	public void reschedule(Long start);
}
