// Host runner (stand-in for the host products): the host's entity store, in memory. An entity is a
// java.lang.reflect.Proxy over its row (a property map): getters and setters read and write it, getID gives the
// generated id, save() keeps the values where they are. Queries apply their order clause and limit.
package com.lanvirio.sso.saml.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.Entity;
import net.java.ao.Query;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In this stub one id counter is shared by every entity type, so ids of one type have gaps, unlike
 * per-table ids in ActiveObjects.
 */
final class HostActiveObjects implements ActiveObjects {
    /** The rows of each entity type, by id. */
    private final Map<Class<?>, Map<Integer, Entity>> tables = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    @Override
    public <T extends Entity> T create(Class<T> type) {
        Row row = new Row(type, ids.incrementAndGet());
        T entity = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, row));
        table(type).put(row.id, entity);
        return entity;
    }

    @Override
    public <T extends Entity> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Entity> T[] find(Class<T> type, Query query) {
        // Only the order clause and limit of the query are used; its where clause and offset are
        // ignored, so every row of the type is returned, unlike ActiveObjects, which filters by
        // them.
        List<Entity> rows = new ArrayList<>(table(type).values());
        if (query.getOrderClause() != null) {
            rows.sort(order(query.getOrderClause()));
        }
        int count = query.getLimit() == null ? rows.size() : Math.min(rows.size(), query.getLimit());
        return rows.subList(0, count).toArray((T[]) Array.newInstance(type, 0));
    }

    @Override
    public void delete(Entity... entities) {
        for (Entity entity : entities) {
            Row row = (Row) Proxy.getInvocationHandler(entity);
            table(row.type).remove(row.id);
        }
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        // The callback runs without any transaction here, so nothing is rolled back when it
        // throws.
        return callback.doInTransaction();
    }

    private Map<Integer, Entity> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new ConcurrentSkipListMap<>());
    }

    /** "COLUMN [ASC|DESC], ..." over the rows' properties (column ID_NAME is property idName). */
    @SuppressWarnings("unchecked")
    private static Comparator<Entity> order(String clause) {
        Comparator<Entity> order = null;
        for (String part : clause.split(",")) {
            String[] words = part.trim().split("\\s+");
            String column = column(words[0]);
            Comparator<Entity> next = Comparator.comparing(
                    entity -> (Comparable<Object>) ((Row) Proxy.getInvocationHandler(entity)).values.get(column),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && words[1].equalsIgnoreCase("DESC")) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        return order;
    }

    private static String column(String name) {
        return name.replaceAll("[\"_]", "").toLowerCase(Locale.ROOT);
    }

    private static final class Row implements InvocationHandler {
        final Class<?> type;
        final int id;
        final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

        Row(Class<?> type, int id) {
            this.type = type;
            this.id = id;
            values.put("id", id);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            int arity = args == null ? 0 : args.length;
            if (name.equals("equals") && arity == 1) {
                return proxy == args[0];
            } else if (name.equals("hashCode") && arity == 0) {
                return id;
            } else if (name.equals("toString") && arity == 0) {
                return type.getSimpleName() + "#" + id;
            } else if (name.equals("save") && arity == 0) {
                return null;
            } else if (name.startsWith("get") && arity == 0) {
                return values.get(column(name.substring(3)));
            } else if (name.startsWith("set") && arity == 1) {
                values.put(column(name.substring(3)), args[0]);
                return null;
            }
            throw new UnsupportedOperationException(method.toString());
        }
    }
}
