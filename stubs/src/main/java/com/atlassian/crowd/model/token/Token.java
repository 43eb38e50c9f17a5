// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.model.token;

public class Token implements AuthenticationToken {
    private final long directoryId;
    private final String randomHash;

    public Token(long directoryId, String randomHash) {
        this.directoryId = directoryId;
        this.randomHash = randomHash;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String getRandomHash() {
        return randomHash;
    }

    @Override
    public String toString() {
        return "Token{directoryId=" + directoryId + "}";
    }
}
