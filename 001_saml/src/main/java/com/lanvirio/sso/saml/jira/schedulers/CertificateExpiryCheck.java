/*
 * Contract for rescheduling a certificate expiry check to a given reminder time.
 */
package com.lanvirio.sso.saml.jira.schedulers;

public interface CertificateExpiryCheck {
    void reschedule(Long reminderTime);
}
