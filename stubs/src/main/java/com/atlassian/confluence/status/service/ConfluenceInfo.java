// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.status.service;

/** Returned by SystemInformationService.getConfluenceInfo(); the plug-in only reads the version. */
public interface ConfluenceInfo {
    String getVersion();
}
