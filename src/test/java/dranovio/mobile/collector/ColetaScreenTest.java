/*
 * Robolectric tests of the collection screen and its reader dialog, driven through clicks.
 * openScreen activates the app, sets whether the type chooser appears, starts the main screen and
 * opens the collection screen. openReader starts LeitorDialogActivity for a result, and collect
 * types a code and confirms it while the reader stays open. Saved items are read straight from the
 * database with ActiveAndroid Select. Header and list are read from the views, and messages from
 * the latest toast, alert or field error.
 */
package dranovio.mobile.collector;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.List;

import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.models.database.ColetaItem;
import dranovio.mobile.collector.views.activities.LeitorDialogActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ColetaScreenTest extends AppTestSupport {
    private LeitorDialogActivity reader;

    /**
     * With false, the first test finds Inventário already chosen; with true, the second test picks
     * Pesquisa from the dialog that opens.
     */
    private void openScreen(boolean typeChooser) {
        activated();
        AppSettings.config.searchCountEnabled = typeChooser;
        AppSettings.config.save();
        startMain();
        navigate(R.id.nav_coleta);
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) reader.findViewById(id)).setText(text);
    }

    /**
     * The reader keeps its toggled fields between confirms, so consecutive collect calls share
     * serial, quantity and other settings.
     */
    private void collect(String code) {
        type(R.id.dialog_leitor_edt_codigo, code);
        click(reader, R.id.dialog_leitor_btn_confirmar);
    }

    private String error(int id) {
        CharSequence e = ((EditText) reader.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void openReader() {
        click(activity, R.id.coleta_novo_fab_coletar);
        reader = startedForResult(activity, LeitorDialogActivity.class);
    }

    /**
     * returnResult hands the cancelled reader back, after which the screen shows the new list and
     * status.
     */
    private void closeReader() {
        click(reader, R.id.dialog_leitor_btn_cancelar);
        returnResult(activity, reader);
    }

    /**
     * Ordering by Id keeps rows in the order they were saved, so index 0 is the first item.
     */
    private static List<ColetaItem> items() {
        return new Select().from(ColetaItem.class).orderBy("Id").execute();
    }

    /**
     * Confirms the latest alert through its positive button.
     */
    private static void yes() {
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** New Inventário, a repeated code merges, a serial makes its own row, an empty quantity is asked for, finish, export, delete item, delete collection. */
    @Test
    public void collectsFinishesAndDeletes() {
        openScreen(false);
        assertEquals("INSTALADO-PELO-TESTE", AppSettings.config.dranovioCode);
        assertEquals(false, AppSettings.config.blocked);
        assertEquals("Inventário", text(R.id.coleta_nova_tv_tipo));
        assertEquals("Novo", text(R.id.coleta_nova_tv_status));
        openReader();
        // The second "789" merges into the first row, giving quantity 2. With the serial field on,
        // the third makes its own row. With quantity switched on and left empty, the fourth is
        // refused.
        collect("789");
        collect("789");
        click(reader, R.id.dialog_leitor_btn_ativar_serial);
        type(R.id.dialog_leitor_edt_serial, "S1");
        collect("789");
        click(reader, R.id.dialog_leitor_btn_ativar_quantidade);
        type(R.id.dialog_leitor_edt_quantidade, "");
        collect("789");
        assertEquals("Informe a Quantidade", error(R.id.dialog_leitor_edt_quantidade));
        closeReader();
        List<ColetaItem> saved = items();
        assertEquals(2, saved.size());
        // A delta of 0 demands the exact value 2.
        assertEquals(2, saved.get(0).quantity, 0);
        assertEquals("S1", saved.get(1).serial);
        ListView list = activity.findViewById(R.id.coleta_novo_lv_itens);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Iniciado", text(R.id.coleta_nova_tv_status));

        // Exporting before finishing only shows a toast; the status stays Iniciado.
        click(activity, R.id.coleta_novo_fab_exportar);
        assertEquals("A coleta precisa ser finalizada para poder ser exportada :)", latestToast());
        click(activity, R.id.coleta_novo_fab_finalizar);
        assertEquals("Finalizado", text(R.id.coleta_nova_tv_status));
        Coleta coleta = new Select().from(Coleta.class).executeSingle();
        assertEquals(Coleta.ColetaStatus.FINALIZADO, coleta.status);
        click(activity, R.id.coleta_novo_fab_exportar);
        assertEquals("Coleta exportada com sucesso :)", latestAlertMessage());
        assertEquals("Exportado", text(R.id.coleta_nova_tv_status));
        // The export file is written under DranovioCollector in external storage, with
        // "inventario" and the collection's id in its name.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DranovioCollector/a1b2c3d4e5f60718_inventario_" + coleta.getId() + ".txt").isFile());

        // Tapping a row opens a popup. Its listener is then called directly with the first item,
        // since the shadow popup is not clicked through the UI.
        list.performItemClick(list.getChildAt(0), 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Excluir Item", popup.getMenu().getItem(0).getTitle());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        yes();
        assertEquals(1, items().size());
        assertEquals(1, list.getAdapter().getCount());
        // Removing an item takes the status back from Exportado to Iniciado.
        assertEquals("Iniciado", text(R.id.coleta_nova_tv_status));

        click(activity, R.id.coleta_novo_fab_excluir);
        yes();
        assertEquals(0, new Select().from(Coleta.class).execute().size());
        assertEquals(0, items().size());
        // Deleting the collection removes its items too, and the screen returns to Novo.
        assertEquals("Novo", text(R.id.coleta_nova_tv_status));
    }

    /** Header show/hide, finish branches, an empty code, and a Pesquisa's price and refused repeat. */
    @Test
    public void finishBranchesEmptyCodeAndPesquisaRules() {
        openScreen(true);
        ((TextView) latestDialog().findViewById(R.id.menu_coleta_tipo_btn_pesquisa)).performClick();
        idle();
        assertEquals("Pesquisa", text(R.id.coleta_nova_tv_tipo));
        View competitor = activity.findViewById(R.id.coleta_novo_grp_dados_pesquisa);
        click(activity, R.id.coleta_novo_btn_dados);
        // The header toggle is checked only after the looper is advanced a second, so delayed work
        // on it has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, competitor.getVisibility());
        click(activity, R.id.coleta_novo_btn_dados);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, competitor.getVisibility());
        click(activity, R.id.coleta_novo_fab_finalizar);
        assertEquals("Não há o que finalizar, pois a coleta ainda não foi iniciada :)", latestToast());
        openReader();
        collect("");
        assertEquals("Informe o Código", error(R.id.dialog_leitor_edt_codigo));
        closeReader();
        // Opening the reader and cancelling after a refused empty code is enough to change the
        // message. The collection now counts as started even though it has no items.
        click(activity, R.id.coleta_novo_fab_finalizar);
        assertEquals("Não há o que finalizar, pois não existe itens coletados :(", latestToast());

        openReader();
        // The price field fills from the right with 2 places, so "1050" shows "10,50" and is
        // stored as 10.5.
        type(R.id.dialog_leitor_edt_preco, "1050");
        assertEquals("10,50", ((EditText) reader.findViewById(R.id.dialog_leitor_edt_preco)).getText().toString());
        collect("789");
        // In a Pesquisa, repeating a code is refused with an error instead of being merged, and
        // one item stays saved.
        type(R.id.dialog_leitor_edt_preco, "1050");
        collect("789");
        assertEquals("Código já foi coletado", error(R.id.dialog_leitor_edt_codigo));
        assertEquals(1, items().size());
        assertEquals(10.5, items().get(0).price, 0);
    }

    /** Reader in fractional mode: quantity typing and steps, field checks, validity date. */
    @Test
    public void fractionalQuantityAndFieldChecks() {
        openScreen(false);
        // Set after the screen is up but before the reader opens; the reader then uses the 3-place
        // format.
        AppSettings.config.fractionalQuantityEnabled = true;
        openReader();
        click(reader, R.id.dialog_leitor_btn_ativar_quantidade);
        EditText qty = reader.findViewById(R.id.dialog_leitor_edt_quantidade);
        // With 3 places, "1500" shows "1,500". The plus and minus buttons step by one whole unit:
        // 2,500, then twice down to 1,000.
        qty.setText("1500");
        assertEquals("1,500", qty.getText().toString());
        click(reader, R.id.dialog_leitor_btn_quantidade_mais);
        assertEquals("2,500", qty.getText().toString());
        click(reader, R.id.dialog_leitor_btn_quantidade_menos);
        click(reader, R.id.dialog_leitor_btn_quantidade_menos);
        assertEquals("1,000", qty.getText().toString());
        // A quantity of zero is refused like an empty one.
        qty.setText("0");
        collect("789");
        assertEquals("Informe a Quantidade", error(R.id.dialog_leitor_edt_quantidade));
        qty.setText("1500");
        // With serial, lot and validity all on, one confirm reports one missing field, in the
        // order serial, lot, validity.
        click(reader, R.id.dialog_leitor_btn_ativar_serial);
        click(reader, R.id.dialog_leitor_btn_ativar_lote);
        click(reader, R.id.dialog_leitor_btn_ativar_validade);
        collect("789");
        assertEquals("Informe o Serial", error(R.id.dialog_leitor_edt_serial));
        type(R.id.dialog_leitor_edt_serial, "S1");
        collect("789");
        assertEquals("Informe o Lote", error(R.id.dialog_leitor_edt_lote));
        type(R.id.dialog_leitor_edt_lote, "L1");
        collect("789");
        assertEquals("Informe a Validade", error(R.id.dialog_leitor_edt_validade));
        // February has no 31st, so "31022030" is refused and no item is saved.
        type(R.id.dialog_leitor_edt_validade, "31022030");
        collect("789");
        assertEquals("Data Inválida", error(R.id.dialog_leitor_edt_validade));
        assertEquals(0, items().size());
        type(R.id.dialog_leitor_edt_validade, "31122030");
        assertEquals("31/12/2030", ((EditText) reader.findViewById(R.id.dialog_leitor_edt_validade)).getText().toString());
        collect("789");
        ColetaItem item = items().get(0);
        // The shown "1,500" is stored as the quantity 1.5.
        assertEquals(1.5, item.quantity, 0);
        assertEquals("S1 L1 31/12/2030", item.serial + " " + item.batch + " " + item.expiry);
    }
}
