/*
 * A named source that a Query reads numbers from along a dotted path.
 */
package com.peldalio.modelengine.api.animation;

public interface Queryable {

    String getQueryID();
    double getValue(int index, String[] path);
}
