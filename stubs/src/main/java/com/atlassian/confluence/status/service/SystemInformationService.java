// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.status.service;

public interface SystemInformationService {
    ConfluenceInfo getConfluenceInfo();
}
