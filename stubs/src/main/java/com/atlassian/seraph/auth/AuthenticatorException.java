// Stand-in for the host's API (issue tracker, wiki): only the members this project calls.
package com.atlassian.seraph.auth;

public class AuthenticatorException extends Exception {
}
