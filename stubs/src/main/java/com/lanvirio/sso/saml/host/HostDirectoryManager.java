// Host runner (stand-in for the host products): the host's directory manager. Its one internal directory (id 1)
// holds the runner's in-memory users and groups; directories added later are recorded (and listed) but hold no users.
package com.lanvirio.sso.saml.host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.exception.runtime.GroupNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.SynchronisationMode;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

final class HostDirectoryManager implements DirectoryManager {
    final List<Directory> directories = new CopyOnWriteArrayList<>();
    private final HostState state;

    HostDirectoryManager(HostState state) {
        this.state = state;
        directories.add(new ImmutableDirectory(HostUser.DIRECTORY_ID, "Internal directory", true, "", "",
                DirectoryType.INTERNAL, "", new Date(), new Date(), EnumSet.allOf(OperationType.class), Map.of()));
    }

    @Override
    public synchronized Directory addDirectory(Directory directory) {
        Directory added = new ImmutableDirectory((long) directories.size() + 1, directory.getName(), directory.isActive(),
                "", "", directory.getType(), "", new Date(), new Date(), directory.getAllowedOperations(),
                directory.getAttributes());
        directories.add(added);
        return added;
    }

    @Override
    public List<Directory> findAllDirectories() {
        return new ArrayList<>(directories);
    }

    @Override
    public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        for (Directory directory : directories) {
            if (directory.getId() == directoryId) {
                return directory;
            }
        }
        throw new DirectoryNotFoundException("Directory <" + directoryId + "> not found");
    }

    @Override
    public Directory findDirectoryByName(String name) throws DirectoryNotFoundException {
        for (Directory directory : directories) {
            if (directory.getName().equals(name)) {
                return directory;
            }
        }
        throw new DirectoryNotFoundException("Directory <" + name + "> not found");
    }

    @Override
    public User findUserByName(long directoryId, String username) throws DirectoryNotFoundException, UserNotFoundException {
        return new UserTemplate(HostUser.of(user(directoryId, username)));
    }

    @Override
    public Group findGroupByName(long directoryId, String groupName) throws DirectoryNotFoundException {
        findDirectoryById(directoryId);
        // The runtime GroupNotFoundException is thrown here, not the checked one that
        // DirectoryManager declares, so callers catching the checked exception will not catch it.
        if (directoryId != HostUser.DIRECTORY_ID || groupName == null || !state.groups.contains(groupName)) {
            throw new GroupNotFoundException("Group <" + groupName + "> not found");
        }
        return HostUser.group(groupName);
    }

    @Override
    public User addUser(long directoryId, UserTemplate user, PasswordCredential credential)
            throws DirectoryNotFoundException, OperationFailedException {
        findDirectoryById(directoryId);
        if (directoryId != HostUser.DIRECTORY_ID || state.user(user.getName()) != null) {
            throw new OperationFailedException("Cannot add user <" + user.getName() + "> to directory " + directoryId);
        }
        HostState.User added = state.addUser(user.getName(), credential == null ? null : credential.getCredential(),
                user.getDisplayName(), user.getEmailAddress());
        added.active = user.isActive();
        return new UserTemplate(HostUser.of(added));
    }

    @Override
    public User updateUser(long directoryId, UserTemplate user) throws DirectoryNotFoundException, UserNotFoundException {
        HostState.User stored = user(directoryId, user.getName());
        stored.email = user.getEmailAddress();
        stored.displayName = user.getDisplayName();
        stored.active = user.isActive();
        return new UserTemplate(HostUser.of(stored));
    }

    @Override
    public void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, UserNotFoundException {
        HostState.User user = user(directoryId, username);
        attributes.forEach((name, values) -> {
            if (values.isEmpty()) {
                user.attributes.remove(name);
            } else {
                // Only the first value of each attribute is kept, where Crowd stores every value
                // of the set.
                user.attributes.put(name, values.iterator().next());
            }
        });
    }

    @Override
    public void addAllGroups(long directoryId, Collection<GroupTemplate> groups, boolean overwrite)
            throws DirectoryNotFoundException {
        findDirectoryById(directoryId);
        // Groups are added to the one shared group set whatever the directory, and the overwrite
        // flag is ignored.
        groups.forEach(group -> state.groups.add(group.getName()));
    }

    @Override
    public boolean isUserDirectGroupMember(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException {
        findDirectoryById(directoryId);
        HostState.User user = state.user(username);
        return directoryId == HostUser.DIRECTORY_ID && user != null && user.groups.contains(groupName);
    }

    @Override
    public void addUserToGroup(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException {
        HostState.User user = user(directoryId, username);
        // A group that does not exist is created here, where DirectoryManager throws
        // GroupNotFoundException.
        state.groups.add(groupName);
        user.groups.add(groupName);
    }

    @Override
    public void removeUserFromGroup(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException {
        // Removing a membership the user lacks does nothing here, where Crowd throws
        // MembershipNotFoundException.
        user(directoryId, username).groups.remove(groupName);
    }

    @Override
    public User userAuthenticated(long directoryId, String username) throws DirectoryNotFoundException, UserNotFoundException {
        return findUserByName(directoryId, username);
    }

    @Override
    public boolean isSynchronisable(long directoryId) throws DirectoryNotFoundException {
        findDirectoryById(directoryId);
        // Every directory reports false here, including added remote ones that Crowd would
        // synchronise.
        return false;
    }

    @Override
    public boolean isSynchronising(long directoryId) throws DirectoryNotFoundException {
        findDirectoryById(directoryId);
        return false;
    }

    @Override
    public void synchroniseCache(long directoryId, SynchronisationMode mode) throws DirectoryNotFoundException {
        // Only the directory check runs; no synchronisation takes place.
        findDirectoryById(directoryId);
    }

    /** The user of the directory; only the internal directory holds users. */
    private HostState.User user(long directoryId, String username) throws DirectoryNotFoundException, UserNotFoundException {
        findDirectoryById(directoryId);
        HostState.User user = directoryId == HostUser.DIRECTORY_ID ? state.user(username) : null;
        if (user == null) {
            throw new UserNotFoundException("User <" + username + "> not found in directory " + directoryId);
        }
        return user;
    }
}
