// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.license;

/** Only injected and stored by the plug-in. */
public interface LicenseService {
}
