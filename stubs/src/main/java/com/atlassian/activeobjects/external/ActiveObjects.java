// Stand-in for the hosts' shared plug-in API: only the members this project calls.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.Entity;
import net.java.ao.Query;

public interface ActiveObjects {

    <T extends Entity> T create(Class<T> type);

    <T extends Entity> T[] find(Class<T> type);

    <T extends Entity> T[] find(Class<T> type, Query query);

    void delete(Entity... entities);

    <T> T executeInTransaction(TransactionCallback<T> callback);
}
