/*
 * Stand-in for ActiveAndroid (an ORM that no registry serves): a small working replacement over
 * Android's SQLite, with only the members this project calls. Each model's table is made on first
 * use from its @Table and @Column annotations; the row id column is "_id".
 */
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActiveAndroid {

    private static final String DATABASE_NAME = "Application.db";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sTables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        initialize(context, false);
    }

    /**
     * Opens the database of this application; a second call for the same application keeps it.
     */
    public static synchronized void initialize(Context context, boolean loggingEnabled) {
        // In this stub loggingEnabled is ignored, whereas ActiveAndroid turns its logging on or
        // off with it. A later call with another application context also reopens the database
        // here, while ActiveAndroid ignores every call after the first.
        Context application = context.getApplicationContext();
        if (application == sContext) {
            return;
        }
        sContext = application;
        sTables.clear();
        sHelper = new SQLiteOpenHelper(application, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The database, with the table of this model made if it doesn't exist yet.
     */
    static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        // In ActiveAndroid, getDatabase takes no model, and tables are made when the database is
        // created, from the models it finds. In this stub each table is made on the first call for
        // its model, so a model never passed here has no table.
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (sTables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(getTableName(type))
                    .append("\" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : getColumns(type)) {
                sql.append(", \"").append(field.getAnnotation(Column.class).name()).append("\" ").append(sqlType(field.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    public static String getTableName(Class<? extends Model> type) {
        return type.getAnnotation(Table.class).name();
    }

    static List<Field> getColumns(Class<?> type) {
        List<Field> columns = new ArrayList<>();
        for (Class<?> c = type; c != Model.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    columns.add(field);
                }
            }
        }
        return columns;
    }

    private static String sqlType(Class<?> type) {
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        }
        return "INTEGER";
    }

    /**
     * How a value is stored and passed as a query argument: models by id, enums by name, dates as
     * milliseconds and booleans as 1 or 0.
     */
    static Object toSql(Object value) {
        if (value instanceof Model) {
            return ((Model) value).getId();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value;
    }

    /**
     * The rows of this model's table that match the selection, with the models they refer to.
     */
    public static <T extends Model> List<T> query(Class<T> type, String selection, Object[] args, String orderBy, String limit) {
        return query(type, selection, args, orderBy, limit, new HashMap<String, Model>());
    }

    public static int delete(Class<? extends Model> type, String selection, Object[] args) {
        return getDatabase(type).delete("\"" + getTableName(type) + "\"", selection, toArguments(args));
    }

    private static <T extends Model> List<T> query(Class<T> type, String selection, Object[] args, String orderBy, String limit,
                                                   Map<String, Model> loaded) {
        List<T> rows = new ArrayList<>();
        Cursor cursor = getDatabase(type).query("\"" + getTableName(type) + "\"", null, selection, toArguments(args), null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                rows.add(load(type, cursor, loaded));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * One row as a model. Rows already loaded in this query are reused, so models that refer to
     * each other load once.
     */
    private static <T extends Model> T load(Class<T> type, Cursor cursor, Map<String, Model> loaded) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        // ActiveAndroid keeps loaded models in a cache shared across queries. This map lives for
        // one top-level query only, so two separate queries give different instances of the same
        // row.
        String key = type.getName() + "#" + id;
        if (loaded.containsKey(key)) {
            return type.cast(loaded.get(key));
        }
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            model.setId(id);
            loaded.put(key, model);
            for (Field field : getColumns(type)) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (index >= 0 && !cursor.isNull(index)) {
                    field.set(model, read(field.getType(), cursor, index, loaded));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + type.getName(), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Class<?> type, Cursor cursor, int index, Map<String, Model> loaded) {
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == String.class) {
            return cursor.getString(index);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, cursor.getString(index));
        } else if (Model.class.isAssignableFrom(type)) {
            List<? extends Model> rows = query((Class<? extends Model>) type, "_id = ?", new Object[]{cursor.getLong(index)}, null, null, loaded);
            return rows.isEmpty() ? null : rows.get(0);
        }
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }

    private static String[] toArguments(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        String[] arguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            arguments[i] = String.valueOf(toSql(args[i]));
        }
        return arguments;
    }
}
