// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.model.application;

public class RemoteAddress {
    private final String address;

    public RemoteAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return address;
    }
}
