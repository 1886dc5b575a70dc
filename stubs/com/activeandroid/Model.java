/*
 * Stand-in for ActiveAndroid's Model (see ActiveAndroid.java): a row of the model's table, with
 * its id, save and delete.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public abstract class Model {

    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row, or updates it once it has an id. Models this one refers to must be saved
     * first.
     */
    public final void save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        String table = "\"" + ActiveAndroid.getTableName(getClass()) + "\"";
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.getColumns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = ActiveAndroid.toSql(field.get(this));
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = db.insertOrThrow(table, "_id", values);
        } else {
            db.update(table, values, "_id = ?", new String[]{String.valueOf(mId)});
        }
    }

    public final void delete() {
        ActiveAndroid.delete(getClass(), "_id = ?", new Object[]{mId});
    }
}
