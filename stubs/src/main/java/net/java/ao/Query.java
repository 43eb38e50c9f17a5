// Stand-in for the hosts' shared plug-in API: only the members this project calls.
package net.java.ao;

/** Query settings, kept as given for the entity store to apply. */
public class Query {

    private String orderClause;
    private Integer limit;

    public static Query select() {
        return new Query();
    }

    public Query order(String orderClause) {
        this.orderClause = orderClause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public Integer getLimit() {
        return limit;
    }
}
