/*
 * Resolves dotted names to numbers: the first segment picks a registered Queryable by its ID, and
 * the rest of the path is passed to it. Adding a Queryable with an existing ID replaces the old
 * one.
 */
package com.peldalio.modelengine.api.animation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Query {

    private final Map<String, Queryable> map = new ConcurrentHashMap<>();

    public Query(Queryable... queries) {
        addQueries(queries);
    }

    public void addQuery(Queryable queryable) {
        map.put(queryable.getQueryID(), queryable);
    }

    public void addQueries(Queryable... queries) {
        for(Queryable queryable : queries)
            map.put(queryable.getQueryID(), queryable);
    }

    public double request(String single) {
        return request(0, single.split("\\."));
    }

    /**
     * For "state.frame", the "state" entry gets getValue(1, path); an unknown first segment throws
     * NullPointerException.
     */
    private double request(int index, String[] path) {
        if(path.length <= index)
            return 0;
        return map.get(path[index]).getValue(index + 1, path);
    }
}
