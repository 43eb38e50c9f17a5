package com.lanvirio.license.constants;

/** Plug-ins whose licences the maker's licence server knows. */
public enum MoPluginKey {
    JIRA_SAML
}
