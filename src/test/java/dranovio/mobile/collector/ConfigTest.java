/*
 * Tests the settings screen reached from the drawer: switches that persist to the Config row with
 * id 1, a database backup to external storage, and a hidden maintenance window that runs SQL typed
 * into it. openSettings() is the shared entry point: activation, the main screen, then the
 * settings item.
 */
package dranovio.mobile.collector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.googleDrive.DriveSelectFolderActivity;
import dranovio.mobile.collector.models.database.Config;
import dranovio.mobile.collector.models.database.Produto;
import dranovio.mobile.collector.views.coletas.ConfigFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ConfigTest extends AppTestSupport {
    /**
     * Order matters, because the restart test compares these positions with {true, false, true}.
     */
    private static final int[] SWITCHES = {R.id.config_swt_ativar_quantidade_fracionada,
            R.id.config_swt_ativar_pesquisa_conferencia, R.id.config_swt_ativar_gdrive};

    private void openSettings() {
        activated();
        startMain();
        navigate(R.id.nav_configuracoes);
    }

    /** The three switches are stored in the Config row and shown again after a restart. */
    @Test
    public void switchesPersistAcrossRestart() {
        openSettings();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ConfigFragment") instanceof ConfigFragment);
        // One click each leaves fractional quantity on, search/count off and Drive on, as the
        // stored row shows; turning Drive on with no folder stored starts the folder picker.
        for (int id : SWITCHES) activity.findViewById(id).performClick();
        assertEquals(DriveSelectFolderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Config stored = Config.load(Config.class, 1L);
        assertTrue(stored.fractionalQuantityEnabled && !stored.searchCountEnabled && stored.gdriveEnabled);
        // Dropping the cached config and calling initConfig reloads it from the database, so the
        // checks below read stored values and not the instance in memory.
        AppSettings.config = null;
        AppSettings.initConfig(RuntimeEnvironment.getApplication());
        startMain();
        navigate(R.id.nav_configuracoes);
        boolean[] expected = {true, false, true};
        for (int i = 0; i < 3; i++)
            assertEquals(expected[i], ((Checkable) activity.findViewById(SWITCHES[i])).isChecked());
    }

    /** Backup copies the database file a device keeps under the data directory to AcmeCollector. */
    @Test
    public void backupCopiesDatabaseToAcmeCollector() throws Exception {
        openSettings();
        // Builds android-data/data/<package> as a symlink to the activity's real data directory,
        // so a database path built from Environment.getDataDirectory() resolves to the file
        // Robolectric actually wrote.
        Path androidData = RuntimeEnvironment.getTempDirectory().create("android-data");
        Files.createDirectory(androidData.resolve("data"));
        Files.createSymbolicLink(androidData.resolve("data/" + activity.getPackageName()), activity.getDataDir().toPath());
        File deviceData = Environment.getDataDirectory();
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", androidData.toFile());
        try {
            activity.findViewById(R.id.config_btn_backup_db).performClick();
        } finally {
            // Restores the original directory even if the click throws, because the field is
            // static and would otherwise carry into later tests.
            ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", deviceData);
        }

        assertEquals("Backup criado com sucesso :)", latestToast());
        // The backup must be a byte-for-byte copy of the app's database.
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("DranovioCollectorDB.db").toPath()),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "AcmeCollector/DranovioCollectorDB.db").toPath()));
    }

    /** Thirty taps open the maintenance window; its statement runs after "Sim", a bad one shows an error. */
    @Test
    public void maintenanceWindowRunsStatementAfterConfirmation() {
        openSettings();
        // Twenty-nine taps open nothing; only the thirtieth opens the window.
        for (int i = 0; i < 29; i++) activity.findViewById(R.id.config_grp_geral).performClick();
        assertNull(latestDialog());
        activity.findViewById(R.id.config_grp_geral).performClick();
        Dialog window = latestDialog();

        runSql(window, "INSERT INTO Produtos (Codigo, Descricao, Preco) VALUES ('7891', 'Arroz', 10.5)");
        assertEquals("Instrução executada com sucesso.", latestAlertMessage());
        assertEquals("Arroz", new Select().from(Produto.class).<Produto>executeSingle().description);

        // Nada is not a table, so the statement fails and the error alert names it.
        runSql(window, "UPDATE Nada SET x = 1");
        assertEquals("Acme Collector", ((TextView) latestDialog().findViewById(R.id.txtAlertTitle)).getText().toString());
        assertTrue(latestAlertMessage(), latestAlertMessage().contains("Nada"));
    }

    /**
     * Types the statement, presses Confirm, then presses the positive button of the confirmation
     * alert, and idles so the statement and its result alert have run.
     */
    private static void runSql(Dialog window, String sql) {
        ((EditText) window.findViewById(R.id.dialog_janela_manutencao_edt_sql)).setText(sql);
        window.findViewById(R.id.dialog_janela_manutencao_btn_confirmar).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
