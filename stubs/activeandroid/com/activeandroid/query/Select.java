// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Start of a SELECT: new Select().from(Type.class).where(..).orderBy(..).execute(). */
public class Select {

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
