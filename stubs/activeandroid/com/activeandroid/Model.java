// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the table-backed classes: each @Column field is a column of the @Table, under an
 * "Id INTEGER PRIMARY KEY AUTOINCREMENT" key.
 */
public abstract class Model {
    private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<>();
    /** One instance per row, by table and id, as loaded; emptied when the database opens. */
    static final Map<String, Map<Long, Model>> CACHE = new HashMap<>();

    private Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row when it has no id yet (and takes the new id), otherwise updates it. */
    public final void save() {
        ContentValues values = new ContentValues();
        for (Field field : columnFields(getClass())) {
            String name = field.getAnnotation(Column.class).name();
            Object value;
            try {
                value = toSqlValue(field.get(this));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Long) {
                values.put(name, (Long) value);
            } else if (value instanceof Double) {
                values.put(name, (Double) value);
            } else {
                values.put(name, (String) value);
            }
        }
        String table = tableName(getClass());
        if (mId == null) {
            long id = ActiveAndroid.getDatabase().insert(table, null, values);
            if (id != -1) {
                mId = id;
            }
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id = ?", new String[]{mId.toString()});
        }
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(tableName(getClass()), "Id = ?", new String[]{String.valueOf(mId)});
        forget(getClass(), mId);
    }

    /** Drops the cached instance of one row, or of every row of the table when id is null. */
    public static synchronized void forget(Class<?> type, Long id) {
        Map<Long, Model> rows = CACHE.get(tableName(type));
        if (rows == null) {
            return;
        }
        if (id == null) {
            rows.clear();
        } else {
            rows.remove(id);
        }
    }

    /** The cached instance of the row, or a new one that is cached. */
    private static synchronized Model cached(Class<? extends Model> type, long id) throws InstantiationException, IllegalAccessException {
        String table = tableName(type);
        Map<Long, Model> rows = CACHE.get(table);
        if (rows == null) {
            rows = new HashMap<>();
            CACHE.put(table, rows);
        }
        Model model = rows.get(id);
        if (model == null) {
            model = type.newInstance();
            model.mId = id;
            // This cache keeps every loaded row with no limit, unlike ActiveAndroid, whose entity
            // cache is a size-bounded LRU cache.
            rows.put(id, model);
        }
        return model;
    }

    /** The row with this id, or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id = ?", id).executeSingle();
    }

    /** The rows of type whose foreignKey column holds this row's id. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** Value as stored: Long, Double, String or null (enum by name, boolean as 0/1, Model by id). */
    public static Object toSqlValue(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        } else if (value instanceof Model) {
            return ((Model) value).getId();
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return value.toString();
    }

    /** The row's instance (the one already loaded, or a new one), filled from the current cursor row. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        T model;
        try {
            model = (T) cached(type, cursor.getLong(cursor.getColumnIndex("Id")));
            for (Field field : columnFields(type)) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (index < 0) {
                    continue;
                }
                Class<?> ft = field.getType();
                if (cursor.isNull(index)) {
                    if (!ft.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (ft == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (ft == long.class || ft == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (ft == int.class || ft == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (ft == double.class || ft == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (ft == float.class || ft == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else if (ft == boolean.class || ft == Boolean.class) {
                    field.set(model, cursor.getLong(index) != 0);
                } else if (ft.isEnum()) {
                    field.set(model, Enum.valueOf((Class) ft, cursor.getString(index)));
                } else if (Model.class.isAssignableFrom(ft)) {
                    field.set(model, load((Class<? extends Model>) ft, cursor.getLong(index)));
                }
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return model;
    }

    /** CREATE TABLE / CREATE INDEX statements (IF NOT EXISTS) of a model class. */
    static List<String> createStatements(Class<? extends Model> type) {
        String table = tableName(type);
        List<String> statements = new ArrayList<>();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columnFields(type)) {
            Column column = field.getAnnotation(Column.class);
            Class<?> ft = field.getType();
            sql.append(", ").append(column.name()).append(' ');
            if (ft == String.class || ft.isEnum()) {
                sql.append("TEXT");
            } else if (ft == double.class || ft == Double.class || ft == float.class || ft == Float.class) {
                sql.append("REAL");
            } else {
                sql.append("INTEGER");
            }
            if (Model.class.isAssignableFrom(ft)) {
                sql.append(" REFERENCES ").append(tableName(ft)).append("(Id) ON DELETE ")
                        .append(column.onDelete().name().replace('_', ' '))
                        .append(" ON UPDATE ").append(column.onUpdate().name().replace('_', ' '));
            }
            if (column.unique() || column.index()) {
                statements.add("CREATE " + (column.unique() ? "UNIQUE " : "") + "INDEX IF NOT EXISTS index_"
                        + table + "_" + column.name() + " ON " + table + " (" + column.name() + ")");
            }
        }
        statements.add(0, sql.append(")").toString());
        return statements;
    }

    private static synchronized List<Field> columnFields(Class<?> type) {
        List<Field> fields = COLUMNS.get(type);
        if (fields == null) {
            fields = type.getSuperclass() != null && Model.class.isAssignableFrom(type.getSuperclass())
                    ? new ArrayList<>(columnFields(type.getSuperclass())) : new ArrayList<>();
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            COLUMNS.put(type, fields);
        }
        return fields;
    }
}
