/*
 * Stand-in for ActiveAndroid's query.From (see ActiveAndroid.java): the table, the where clause
 * as written by the caller with its values passed as arguments, and the order of a Select or
 * Delete.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

public final class From {

    private final Class<? extends Model> table;
    private final boolean select;
    private String where;
    private Object[] arguments;
    private String orderBy;

    From(Class<? extends Model> table, boolean select) {
        this.table = table;
        this.select = select;
    }

    public From where(String clause, Object... args) {
        where = clause;
        arguments = args;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * The matching rows of a Select; a Delete removes them and gives null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (!select) {
            ActiveAndroid.delete(table, where, arguments);
            return null;
        }
        return (List<T>) ActiveAndroid.query(table, where, arguments, orderBy, null);
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        List<? extends Model> rows = ActiveAndroid.query(table, where, arguments, orderBy, "1");
        return rows.isEmpty() ? null : (T) rows.get(0);
    }
}
