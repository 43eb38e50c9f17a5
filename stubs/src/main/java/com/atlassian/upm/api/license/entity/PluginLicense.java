// Stand-in for the host's API: only the members this project calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import java.time.ZonedDateTime;

public interface PluginLicense {
    boolean isValid();

    Option<String> getError();

    boolean isEvaluation();

    boolean isSubscription();

    boolean isDataCenter();

    boolean isMaintenanceExpired();

    Iterable<Contact> getContacts();

    Option<Integer> getEdition();

    String getLicenseType();

    Option<ZonedDateTime> getExpiryZonedDate();
}
