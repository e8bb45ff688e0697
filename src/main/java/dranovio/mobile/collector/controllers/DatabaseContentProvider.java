/*
 * Gives the ORM its database setup: the file name, schema version 3 and the model classes it
 * manages. Every persisted model class has to be listed here to get a table.
 */
package dranovio.mobile.collector.controllers;

import com.activeandroid.Configuration;
import com.activeandroid.content.ContentProvider;

import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.models.database.ColetaItem;
import dranovio.mobile.collector.models.database.Concorrente;
import dranovio.mobile.collector.models.database.Config;
import dranovio.mobile.collector.models.database.NotaFiscal;
import dranovio.mobile.collector.models.database.Produto;

public class DatabaseContentProvider extends ContentProvider {

    @Override
    protected Configuration getConfiguration() {
        Configuration.Builder builder = new Configuration.Builder(getContext());
        builder.setDatabaseName("DranovioCollectorDB.db");
        // The ORM compares this number with the existing database, so a schema change to the
        // listed models needs a new value here.
        builder.setDatabaseVersion(3);
        builder.addModelClasses(
                Config.class,
                Produto.class,
                Concorrente.class,
                NotaFiscal.class,
                Coleta.class,
                ColetaItem.class);
        return builder.create();
    }

}
