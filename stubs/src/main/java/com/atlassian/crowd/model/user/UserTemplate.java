// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.model.user;

/** Mutable user: the form in which users are added and updated. */
public class UserTemplate implements User {
    private String name;
    private long directoryId;
    private boolean active;
    private String emailAddress;
    private String firstName;
    private String lastName;
    private String displayName;

    public UserTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    /**
     * First and last names are copied only from another UserTemplate; the real class also has a
     * constructor taking the model User, whose name getters this stub lacks.
     */
    public UserTemplate(com.atlassian.crowd.embedded.api.User user) {
        this(user.getName(), user.getDirectoryId());
        this.active = user.isActive();
        this.emailAddress = user.getEmailAddress();
        this.displayName = user.getDisplayName();
        if (user instanceof UserTemplate) {
            this.firstName = ((UserTemplate) user).firstName;
            this.lastName = ((UserTemplate) user).lastName;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return name;
    }
}
