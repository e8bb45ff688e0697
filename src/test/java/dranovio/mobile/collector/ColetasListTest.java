/*
 * Drives the collections list screen through Robolectric: rows are seeded straight into the
 * database with coleta(), the main screen is started, and the filter spinners, end-date field, row
 * popup menu and filter panel are worked by clicking views. Results are then checked through the
 * list adapter and the stored rows. The static helpers coleta() and read() are shared with
 * TransferTest, which seeds collections and reads export files the same way. Each test seeds its
 * data before startMain(), so the first list load already holds it.
 */
package dranovio.mobile.collector;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.controllers.DataTransfer;
import dranovio.mobile.collector.googleDrive.DriveCreateFileActivity;
import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.models.database.ColetaItem;
import dranovio.mobile.collector.views.coletas.ColetaNovoFragment;

import static dranovio.mobile.collector.models.database.Coleta.ColetaStatus.*;
import static dranovio.mobile.collector.models.database.Coleta.ColetaType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ColetasListTest extends AppTestSupport {

    /**
     * Saves the Coleta first so each item can point at a stored parent, then adds one item per
     * quantity, all with the same code, description, price, serial, batch and expiry; with no
     * quantities the collection has no items. For example coleta(PESQUISA, FINALIZADO, "Precos",
     * 2, 1) gives two items whose quantities sum to 3.
     */
    static Coleta coleta(Coleta.ColetaType type, Coleta.ColetaStatus status, String description, double... quantities) {
        Coleta c = new Coleta();
        c.type = type;
        c.status = status;
        c.description = description;
        c.save();
        for (double q : quantities) {
            ColetaItem i = new ColetaItem();
            i.coleta = c;
            i.code = "789";
            i.description = "Arroz";
            i.quantity = q;
            i.price = 10.5;
            i.serial = "S1";
            i.batch = "L1";
            i.expiry = "31/12/2030";
            i.save();
        }
        return c;
    }

    /**
     * Reads an exported file from the DranovioCollector folder in external storage as ISO-8859-15,
     * the charset the tests also use when writing import files.
     */
    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DranovioCollector/" + name).toPath()), "ISO-8859-15");
    }

    private ListView list() {
        return activity.findViewById(R.id.coletas_lv);
    }

    /**
     * Sets the type and status spinners by position and the end date as text, clicks Filter and
     * returns the row count. Position 3 on either spinner matches every row, as filter(3, 3,
     * today) returning all three seeded rows shows; the other positions are enum ordinals.
     */
    private int filter(int type, int status, String end) {
        ((Spinner) activity.findViewById(R.id.coletas_spn_tipo)).setSelection(type);
        ((Spinner) activity.findViewById(R.id.coletas_spn_status)).setSelection(status);
        ((TextView) activity.findViewById(R.id.coletas_tv_dataFinal)).setText(end);
        activity.findViewById(R.id.coletas_btn_filtrar).performClick();
        return list().getCount();
    }

    /**
     * Returns "GONE" for a hidden view instead of its text, so one concatenated string checks both
     * visibility and content.
     */
    private String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.GONE ? "GONE" : view.getText().toString();
    }

    private PopupMenu tapRow(int position) {
        // Builds a fresh row view from the adapter to pass to performItemClick, then returns the
        // popup that ShadowPopupMenu recorded as the latest one shown.
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void choose(PopupMenu popup, String title) {
        // Clicks every item whose title matches, not only the first, then idles so dialogs and
        // list refreshes started by the click have run before the caller asserts.
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        idle();
    }

    private void toggleFilters() {
        activity.findViewById(R.id.coletas_btn_exibir_filtros).performClick();
        // Advances the main looper by one second so work that the click posts with a delay has
        // finished before the panel's visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Filters by type, status and date (the picked date lands after a rotation), the panel toggles, rows show their data. */
    @Test
    public void filtersTheListAndShowsRows() {
        activated();
        coleta(INVENTARIO, INICIADO, "Inv 1");
        coleta(INVENTARIO, INICIADO, "Inv 2");
        // The only Pesquisa row has two items with quantities 2 and 1, so its row shows 2 products
        // and 3 volumes.
        Coleta p = coleta(PESQUISA, FINALIZADO, "Precos", 2, 1);
        startMain();
        String today = DateTime.now().toString("dd/MM/YYYY");

        assertEquals(1, filter(PESQUISA.ordinal(), 3, today));
        View row = list().getAdapter().getView(0, null, list());
        DateTime at = new DateTime(p.dateTime);
        assertEquals(at.toString("dd/MM") + at.toString("HH:mm") + p.getId() + "PesquisaFinalizadoPrecos23",
                text(row, R.id.coletas_item_lista_tv_data) + text(row, R.id.coletas_item_lista_tv_hora)
                + text(row, R.id.coletas_item_lista_tv_id) + text(row, R.id.coletas_item_lista_tv_tipo)
                + text(row, R.id.coletas_item_lista_tv_status) + text(row, R.id.coletas_item_lista_tv_descricao)
                + text(row, R.id.coletas_item_lista_tv_qtd_produtos) + text(row, R.id.coletas_item_lista_tv_qtd_volumes));
        // Neither Inventário has items, so its row shows 0 products and the volumes view is
        // hidden.
        assertEquals(2, filter(INVENTARIO.ordinal(), 3, today));
        assertEquals("0GONE", text(list().getAdapter().getView(0, null, list()), R.id.coletas_item_lista_tv_qtd_produtos)
                + text(list().getAdapter().getView(0, null, list()), R.id.coletas_item_lista_tv_qtd_volumes));
        assertEquals(1, filter(3, FINALIZADO.ordinal(), today));
        activity.findViewById(R.id.coletas_tv_dataFinal).performClick();
        idle();
        // The date picker was opened before recreation; its dialog fragment is found again by the
        // tag datePicker in the new activity, so the picked date must reach the recreated screen.
        activity = main.recreate().get();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        DateTime yesterday = DateTime.now().minusDays(1);
        // Joda months run from 1 to 12 and DatePickerDialog months from 0 to 11, hence the minus
        // one: March is 3 in Joda and 2 here.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthOfYear() - 1, yesterday.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String end = ((TextView) activity.findViewById(R.id.coletas_tv_dataFinal)).getText().toString();
        assertEquals(yesterday.toString("dd/MM/yyyy"), end);
        // Every row was saved today, so an end date of yesterday filters all of them out.
        assertEquals(0, filter(3, 3, end));
        assertEquals(3, filter(3, 3, today));

        View panel = activity.findViewById(R.id.coletas_grp_filtros);
        int before = panel.getVisibility();
        toggleFilters();
        assertNotEquals(before, panel.getVisibility());
        toggleFilters();
        assertEquals(before, panel.getVisibility());
    }

    /** The row menu deletes a collection with its items, exports a finished one and opens it. */
    @Test
    public void rowMenuDeletesAndExports() throws Exception {
        activated();
        Coleta done = coleta(INVENTARIO, FINALIZADO, "Feita", 2);
        // Backdates the finished collection by one minute so the open one sorts first and sits at
        // position 0 for the delete below.
        done.dateTime -= 60000;
        done.save();
        Coleta open = coleta(INVENTARIO, INICIADO, "Aberta", 1, 3);
        startMain();

        PopupMenu popup = tapRow(0);
        assertEquals(2, popup.getMenu().size());
        choose(popup, "Excluir Coleta");
        assertEquals("Deseja excluir a coleta e todos seus itens?", latestAlertMessage());
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the open collection also removed its two items, leaving only the finished
        // collection's single item.
        assertNull(Coleta.load(Coleta.class, open.getId()));
        assertEquals(1, new Select().from(ColetaItem.class).execute().size());
        assertEquals(1, list().getCount());

        choose(tapRow(0), "Exportar Coleta");
        // Export line fields are code, quantity, description, serial, batch and expiry, ending in
        // CRLF. The file name is the ANDROID_ID that TestApplication stores, then the type, then
        // the collection id.
        assertEquals("789;2;Arroz;S1;L1;31/12/2030\r\n", read("a1b2c3d4e5f60718_inventario_" + done.getId() + ".txt"));
        assertEquals(EXPORTADO, Coleta.load(Coleta.class, done.getId()).status);
        assertEquals("Coleta exportada com sucesso :)", latestAlertMessage());
        assertEquals("Exportado", text(list().getAdapter().getView(0, null, list()), R.id.coletas_item_lista_tv_status));

        choose(tapRow(0), "Visualizar Coleta");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ColetaNovoFragment);
        assertEquals("Feita", ((TextView) activity.findViewById(R.id.coleta_novo_tv_dados_descricao)).getText().toString());
    }

    /** A finished collection exported to Drive from its row shows Exportado once the result is back. */
    @Test
    public void rowMenuExportsToDrive() throws Exception {
        activated();
        File folder = DriveTest.driveOn("Loja2");
        Coleta done = DriveTest.finished("789");
        startMain();

        choose(tapRow(0), "Exportar Coleta");
        // Hands the Drive activity's result back to the main activity, which then shows the alert
        // and refreshes the row.
        returnResult(activity, startedForResult(activity, DriveCreateFileActivity.class));
        assertEquals("Coleta exportada com sucesso :)", latestAlertMessage());
        assertTrue(new File(folder, DataTransfer.buildTxtFileName(done)).exists());
        assertEquals("Exportado", text(list().getAdapter().getView(0, null, list()), R.id.coletas_item_lista_tv_status));
        assertEquals(2, tapRow(0).getMenu().size());
    }

    /** Volumes sum item quantities without floating-point noise, shown with 3 places in fractional mode. */
    @Test
    public void volumesSumFractionalQuantities() {
        activated();
        AppSettings.config.fractionalQuantityEnabled = true;
        Coleta c = coleta(INVENTARIO, INICIADO, "Frac", 0.1, 0.2, 1.005);
        // Plain double addition of 0.1 and 0.2 alone already gives 0.30000000000000004, so this
        // zero-delta check requires getTotal to sum without that noise.
        assertEquals(1.305, c.getTotal(), 0);
        startMain();
        // Fractional mode prints three decimal places with a comma separator.
        assertEquals("1,305", text(list().getAdapter().getView(0, null, list()), R.id.coletas_item_lista_tv_qtd_volumes));
    }
}
