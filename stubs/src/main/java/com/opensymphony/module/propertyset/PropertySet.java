// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.opensymphony.module.propertyset;

public interface PropertySet {

    void setString(String key, String value);
}
