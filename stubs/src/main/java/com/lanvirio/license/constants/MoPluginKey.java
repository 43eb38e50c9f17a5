// Stand-in for the maker's separate licence library: only the members this project calls.
package com.lanvirio.license.constants;

/** Plug-ins whose licences the maker's licence server knows. */
public enum MoPluginKey {
    JIRA_SAML
}
