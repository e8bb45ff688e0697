/*
 * Holds app-wide state in static fields: the persisted configuration and the current list filters.
 * initConfig must run before code that reads `config`, such as the export and license classes. The
 * date filters default to the day the class is first loaded.
 */
package dranovio.mobile.collector.controllers;

import android.content.Context;

import org.joda.time.DateTime;

import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.models.database.Config;

public class AppSettings {

    public static Config config;
    public static boolean filtersShown;
    // Filters
    public static Coleta.ColetaType typeFilter = Coleta.ColetaType.TODOS;
    public static Coleta.ColetaStatus statusFilter = Coleta.ColetaStatus.TODOS;
    public static String dateFrom = DateTime.now().toString("dd/MM/YYYY");
    public static String dateTo = DateTime.now().toString("dd/MM/YYYY");

    public static void initConfig(Context context) {
        // Only the row with id 1 is used. When it is absent, defaults are built and saved, so
        // later starts load that row instead of creating another.
        config = Config.load(Config.class, 1L);
        // Verificar se config não está salva para criar default
        if (config == null) {
            config = new Config();
            config.dranovioCode = "";
            config.blocked = false;
            config.blockMessage = "";
            config.gdriveEnabled = false;
            config.fractionalQuantityEnabled = false;
            config.searchCountEnabled = true;
            config.importExportDelimiter = ";";
            config.save();
        }
    }

}
