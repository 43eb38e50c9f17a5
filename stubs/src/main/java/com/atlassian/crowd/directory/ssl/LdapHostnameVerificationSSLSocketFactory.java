// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.directory.ssl;

/** The project only uses its class loader. */
public class LdapHostnameVerificationSSLSocketFactory {
}
