/*
 * Contract for rescheduling a certificate expiry check at a given epoch time in seconds.
 */
package com.lanvirio.sso.saml.confluence.scheduler;

public interface CertificateExpiryCheck {
    public void reschedule(Long epochTimeInSeconds);
}
