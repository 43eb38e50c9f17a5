package com.lanvirio.sso.saml.model;

import java.util.List;
import java.util.Map;

import lombok.Generated;

public class IDPMetadata {

    public String entityId;
    public Map<String, String> singleSignOnServices;
    public Map<String, String> singleLogoutServices;
    public Map<String, String> singleLogoutResponseServices;
    public List<String> certificates;
    public static List<String> encryptionCertificates;

    public IDPMetadata() {
    }

    public IDPMetadata(String entityId, Map<String, String> singleSignOnServices, Map<String, String> singleLogoutServices, Map<String,String> singleLogoutResponseServices, List<String> signingCertificates) {
        this.entityId = entityId;
        this.singleSignOnServices = singleSignOnServices;
        this.singleLogoutServices = singleLogoutServices;
        this.singleLogoutResponseServices = singleLogoutResponseServices;
        this.certificates = signingCertificates;
    }


    @Generated
    public String getEntityId() {
        return entityId;
    }

    @Generated
    public Map<String, String> getSingleSignOnServices() {
        return singleSignOnServices;
    }

    @Generated
    public Map<String, String> getSingleLogoutServices() {
        return singleLogoutServices;
    }

    @Generated
    public Map<String, String> getSingleLogoutResponseServices() {
        return singleLogoutResponseServices;
    }

    @Generated
    public List<String> getCertificates() {
        return certificates;
    }

    @Generated
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Generated
    public void setSingleSignOnServices(Map<String, String> singleSignOnServices) {
        this.singleSignOnServices = singleSignOnServices;
    }

    @Generated
    public void setSingleLogoutServices(Map<String, String> singleLogoutServices) {
        this.singleLogoutServices = singleLogoutServices;
    }

    @Generated
    public void setSingleLogoutResponseServices(Map<String, String> singleLogoutResponseServices) {
        this.singleLogoutResponseServices = singleLogoutResponseServices;
    }

    @Generated
    public void setCertificates(List<String> certificates) {
        this.certificates = certificates;
    }
}
