/*
 * Robolectric tests of the collection editor. Each test activates the app, opens the collection
 * screen, picks a type and opens ColetaEditDialogActivity from the screen's edit button. Lookups
 * go through PesquisaDialogActivity, which is started for a result, driven as a user would drive
 * it and handed back with returnResult. Invoice and competitor rows are seeded first by feeding
 * in-memory text to the DataTransfer importers.
 */
package dranovio.mobile.collector;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.StringReader;

import dranovio.mobile.collector.controllers.DataTransfer;
import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.views.activities.ColetaEditDialogActivity;
import dranovio.mobile.collector.views.activities.PesquisaDialogActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ColetaEditTest extends AppTestSupport {
    /**
     * KEY has 44 characters; adding one more gives the 45-character key the editor must refuse.
     */
    private static final String KEY = "35240112345678000190550010000001231000001234";
    private static final String CNPJ = "12345678000190";

    /**
     * Wraps text in a BufferedReader, the same input type the importers get from a Drive file.
     */
    private static BufferedReader lines(String text) {
        return new BufferedReader(new StringReader(text));
    }

    /**
     * activated() must come before startMain so the licence-gated jobs run. The type button is
     * clicked on the latest dialog, and the editor is built from the intent the screen started for
     * a result.
     */
    private ColetaEditDialogActivity openEditor(int typeButton) {
        activated();
        startMain();
        navigate(R.id.nav_coleta);
        latestDialog().findViewById(typeButton).performClick();
        idle();
        activity.findViewById(R.id.coleta_novo_btn_editar).performClick();
        return startedForResult(activity, ColetaEditDialogActivity.class);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Returns the first text line of the row it picks. When query is set, the list must first hold
     * more than rows entries, which proves the query narrows it.
     */
    private static String pick(ColetaEditDialogActivity edit, int button, String query, int rows) throws Exception {
        edit.findViewById(button).performClick();
        PesquisaDialogActivity search = startedForResult(edit, PesquisaDialogActivity.class);
        ListView list = search.findViewById(R.id.pesquisa_dialog_lv);
        if (query != null) assertTrue(list.getCount() > rows);
        if (query != null) ((SearchView) search.findViewById(R.id.pesquisa_dialog_sv)).setQuery(query, false);
        // The count is polled with a 10 ms sleep and an idle per pass, up to 500 passes, so the
        // filter gets about 5 seconds to settle before the assert.
        for (int i = 0; i < 500 && list.getCount() != rows; i++) { Thread.sleep(10); idle(); }
        assertEquals(rows, list.getCount());
        // getView with a null convertView builds a fresh row view just to read its first text
        // line.
        String line1 = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.pesquisa_item_lista_txt1)).getText().toString();
        // Clicks position 0 without a real child view; the search handles it as a pick of the
        // first row.
        list.performItemClick(null, 0, 0);
        returnResult(edit, search);
        return line1;
    }

    /** A Conferência's data picked from the invoice list is saved and shown in the header. */
    @Test
    public void conferenciaDataSavedToHeader() throws Exception {
        // One invoice line with six semicolon-separated fields: key, three middle fields, CNPJ and
        // issuer name.
        DataTransfer.importInvoices(lines(KEY + ";55;1;123;" + CNPJ + ";Emitente A\n"));
        ColetaEditDialogActivity edit = openEditor(R.id.menu_coleta_tipo_btn_conferencia);
        // With no query the single seeded invoice is row 0. Its first line joins the three middle
        // fields with " | ", giving "55 | 1 | 123".
        assertEquals("55 | 1 | 123", pick(edit, R.id.dialog_coleta_edit_btn_conferencia_pesquisar, null, 1));
        assertEquals(KEY, text(edit, R.id.dialog_coleta_edit_edt_conferencia_chave));
        assertEquals("Emitente A", text(edit, R.id.dialog_coleta_edit_edt_conferencia_emitente_nome));
        type(edit, R.id.dialog_coleta_edit_edt_descricao, "Nota de teste");
        edit.findViewById(R.id.dialog_coleta_edit_btn_confirmar).performClick();
        // The editor's result reaches the main screen, which then fills the header fields checked
        // below.
        returnResult(activity, edit);

        assertEquals("Nota de teste", text(activity, R.id.coleta_novo_tv_dados_descricao));
        assertEquals(CNPJ, text(activity, R.id.coleta_novo_tv_dados_conferencia_cnpj));
        // The header shows the key from its 15th character onward, the part left after
        // substring(14).
        assertEquals(KEY.substring(14), text(activity, R.id.coleta_novo_tv_dados_conferencia_chave));
        assertEquals("123", text(activity, R.id.coleta_novo_tv_dados_conferencia_numero));
    }

    /** Short description, 45-character key and 13-digit CNPJ are kept as typed and refused; headings in the app's colour. */
    @Test
    public void editRefusesBadFields() {
        ColetaEditDialogActivity edit = openEditor(R.id.menu_coleta_tipo_btn_conferencia);
        TypedValue primary = new TypedValue();
        edit.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // resolveAttribute with resolveRefs true follows references, so primary.data holds the
        // colour value itself and can be compared with the resource colour.
        assertEquals(edit.getResources().getColor(R.color.colorPrimary), primary.data);
        // Each row gives description, key, CNPJ, the field expected to carry the error and its
        // message; every row breaks exactly one field and leaves the other two valid.
        Object[][] cases = {
                {"ab", KEY, CNPJ, R.id.dialog_coleta_edit_edt_descricao, "A Descrição deve conter no mínimo 3 caracteres"},
                {"abc", KEY + "5", CNPJ, R.id.dialog_coleta_edit_edt_conferencia_chave, "Chave informada não é válida"},
                {"abc", KEY, CNPJ.substring(1), R.id.dialog_coleta_edit_edt_conferencia_emitente_cnpj, "O CNPJ informado não é válido"}};
        for (Object[] c : cases) {
            type(edit, R.id.dialog_coleta_edit_edt_descricao, (String) c[0]);
            type(edit, R.id.dialog_coleta_edit_edt_conferencia_chave, (String) c[1]);
            type(edit, R.id.dialog_coleta_edit_edt_conferencia_emitente_cnpj, (String) c[2]);
            edit.findViewById(R.id.dialog_coleta_edit_btn_confirmar).performClick();
            assertEquals(c[1] + ";" + c[2], text(edit, R.id.dialog_coleta_edit_edt_conferencia_chave) + ";" + text(edit, R.id.dialog_coleta_edit_edt_conferencia_emitente_cnpj));
            assertEquals(c[4], ((EditText) edit.findViewById((Integer) c[3])).getError().toString());
            // A refused confirm leaves the editor open, so the next row is typed into the same
            // screen.
            assertFalse(edit.isFinishing());
        }
    }

    /** The competitor search narrows to "ab" and the pick fills code, unit and name; a type with no list closes it cancelled. */
    @Test
    public void competitorSearchFillsEditor() throws Exception {
        // Lines are code;name;unit. Only "Casa Abreu" contains "ab" in any letter case, so the
        // filtered list must end with one row.
        DataTransfer.importCompetitors(lines("10;Zeta Mercado;Loja 1\n20;Casa Abreu;Loja 2\n"));
        ColetaEditDialogActivity edit = openEditor(R.id.menu_coleta_tipo_btn_pesquisa);
        // The picked row's first line joins code and unit.
        assertEquals("20 | Loja 2", pick(edit, R.id.dialog_coleta_edit_btn_concorrente_pesquisar, "ab", 1));
        assertEquals("20", text(edit, R.id.dialog_coleta_edit_edt_concorrente_codigo));
        assertEquals("Loja 2", text(edit, R.id.dialog_coleta_edit_edt_concorrente_unidade));
        assertEquals("Casa Abreu", text(edit, R.id.dialog_coleta_edit_edt_concorrente_nome));

        Intent unknownType = new Intent().putExtra("PESQUISA_TYPE", Coleta.ColetaType.TODOS.getCode());
        PesquisaDialogActivity search = Robolectric.buildActivity(PesquisaDialogActivity.class, unknownType).setup().get();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
    }
}
