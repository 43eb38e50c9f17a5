// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DirectoryManager {
    Directory addDirectory(Directory directory) throws OperationFailedException;

    List<Directory> findAllDirectories();

    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;

    Directory findDirectoryByName(String name) throws DirectoryNotFoundException;

    User findUserByName(long directoryId, String username)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    Group findGroupByName(long directoryId, String groupName) throws DirectoryNotFoundException, OperationFailedException;

    User addUser(long directoryId, UserTemplate user, PasswordCredential credential)
            throws DirectoryNotFoundException, OperationNotPermittedException, OperationFailedException;

    User updateUser(long directoryId, UserTemplate user)
            throws DirectoryNotFoundException, UserNotFoundException, OperationNotPermittedException, OperationFailedException;

    void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, UserNotFoundException, OperationNotPermittedException, OperationFailedException;

    void addAllGroups(long directoryId, Collection<GroupTemplate> groups, boolean overwrite)
            throws DirectoryNotFoundException, OperationNotPermittedException, OperationFailedException;

    boolean isUserDirectGroupMember(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException, OperationFailedException;

    void addUserToGroup(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationNotPermittedException, OperationFailedException;

    void removeUserFromGroup(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationNotPermittedException, OperationFailedException;

    /** Tells the directory that the user logged in elsewhere (a remote directory may fetch the user). */
    User userAuthenticated(long directoryId, String username)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    boolean isSynchronisable(long directoryId) throws DirectoryNotFoundException;

    boolean isSynchronising(long directoryId) throws DirectoryNotFoundException;

    void synchroniseCache(long directoryId, SynchronisationMode mode) throws DirectoryNotFoundException, OperationFailedException;
}
