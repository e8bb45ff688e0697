// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

/** Deletes every row of a model table: new Delete().from(Type.class).execute(). */
public class Delete {
    private Class<? extends Model> type;

    public Delete from(Class<? extends Model> table) {
        type = table;
        return this;
    }

    public void execute() {
        ActiveAndroid.getDatabase().delete(Model.tableName(type), null, null);
        Model.forget(type, null);
    }
}
