// Stand-in for the host's API: only the members this project calls.
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception {
}
