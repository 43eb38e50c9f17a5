/*
 * Data holder for one IdP. Lombok @Data generates getters, setters, equals, hashCode and toString
 * over every field. The fields follow the sections of the settings store: connection, metadata
 * refresh, attribute mapping and group mapping. Boxed Boolean and Integer fields can be null as
 * well as set.
 */
package com.lanvirio.sso.saml.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import lombok.Data;

/** One IdP's settings, attribute and group mapping and metadata refresh; a job parameter, hence Serializable. */
@Data
public class IDPConfig implements Serializable {
    /**
     * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String idpId;
    private String idpName;
    private String idpEntityId;
    private String ssoUrl;
    private String ssoBindingType;
    private String sloUrl;
    private String sloBindingType;
    private String x509Certificate;
    /**
     * A list beside the single x509Certificate, matching the store's separate X509_CERTIFICATE and
     * ALL_X509_CERTIFICATES keys.
     */
    private List<String> certificates;
    private Boolean signedRequest;
    private String nameIdFormat;

    private String metadataUrl;
    private Boolean refreshMetadata;
    /**
     * Interval text beside a custom number and unit, as in the store's import JSON, where the
     * defaults are "hourly", 60 and "minutes".
     */
    private String refreshInterval;
    private Integer customRefreshInterval;
    private String customRefreshIntervalUnit;

    private String usernameAttribute;
    private String emailAttribute;
    private String fullNameAttribute;
    private String firstNameAttribute;
    private String lastNameAttribute;
    private Boolean keepExistingUserAttributes;
    private String loginUserAttribute;
    private Boolean regexPatternEnabled;
    private String regexPattern;
    /**
     * Declared as HashMap rather than Map so that the field's type is itself Serializable.
     */
    private HashMap<String, String> customAttributeMapping;

    private String roleAttribute;
    private Boolean createUsersIfRoleMapped;
    private Boolean keepExistingUserRoles;
    private HashMap<String, String> roleMapping;
    private List<String> defaultGroups;
    private Boolean restrictUserCreation;
    private String enableDefaultGroupsFor;
    private String defaultDirectory;
    private Boolean updateUserOnlyIfRoleMapped;
    private Boolean onTheFlyGroupCreation;
    private List<String> onTheFlyDoNotRemoveGroups;
    private Boolean createNewGroups;
    private Boolean onTheFlyAssignNewGroupsOnly;
    private Boolean applicationGroupEnrollment;
    private Boolean groupRegexPatternEnabled;
    private String onTheFlyFilterIDPGroupsOption;
    private String onTheFlyFilterIDPGroupsKey;
    private String regexPatternForGroup;
    private String regexGroups;
    private String testRegex;
}
