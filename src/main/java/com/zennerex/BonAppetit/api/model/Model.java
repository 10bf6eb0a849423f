/*
 * Base of models that a database layer writes: each gives its id, timestamp, table name and column
 * values, and getFormatArray turns an id array into one comma-terminated string.
 */
package com.zennerex.BonAppetit.api.model;

import android.content.ContentValues;

public abstract class Model {

    public abstract long getId();

    public abstract long getTimestamp();

    public abstract ContentValues buildContentValues();

    public abstract String getDbTable();

    /**
     * Writes every id followed by a comma, so {3, 5} gives "3,5,". An empty or null array gives "".
     */
    protected String getFormatArray(long[] ids) {
        StringBuilder builder = new StringBuilder();
        if (ids != null) {
            for (long id : ids) {
                builder.append(id).append(',');
            }
        }
        return builder.toString();
    }
}
