package com.lanvirio.sso.saml.host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

/** For tests only: a marketplace licence manager that answers "licensed", handed to the runner as a replacement bean. */
public class Licensed implements PluginLicenseManager {
    /** When the licence ends: a test may move it, and put it back, to see the plug-in's expiry warnings. */
    public static volatile ZonedDateTime expiry = ZonedDateTime.now().plusYears(1);

    /** A test may take the licence away for a while, and must give it back. */
    public static volatile boolean licensed = true;

    public static Map<Class<?>, Object> replacements() {
        return Map.of(PluginLicenseManager.class, new Licensed());
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return !licensed ? Option.none() : Option.some(new PluginLicense() {
            public boolean isValid() { return true; }
            public Option<String> getError() { return Option.none(); }
            public boolean isEvaluation() { return false; }
            public boolean isSubscription() { return false; }
            public boolean isDataCenter() { return false; }
            public boolean isMaintenanceExpired() { return false; }
            public Iterable<Contact> getContacts() { return List.of(); }
            public Option<Integer> getEdition() { return Option.some(100); }
            public String getLicenseType() { return "COMMERCIAL"; }
            public Option<ZonedDateTime> getExpiryZonedDate() { return Option.some(expiry); }
        });
    }

    @Override
    public String getPluginKey() {
        try {
            return PluginDescriptor.read(Licensed.class.getClassLoader()).key;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
