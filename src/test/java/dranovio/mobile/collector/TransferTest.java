/*
 * Tests file import and export from the drawer through the DranovioCollector folder in external
 * storage. Files are written in ISO-8859-15 to match read(), which comes from ColetasListTest
 * along with coleta(). With the search/count option off, each drawer item runs at once over
 * products or finished Inventários. With it on, a chooser dialog comes first, and
 * chooseAndConfirm() clicks its toggles in order and then its confirm button.
 */
package dranovio.mobile.collector;

import android.app.Dialog;
import android.os.Environment;

import com.activeandroid.query.Select;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.models.database.Concorrente;
import dranovio.mobile.collector.models.database.NotaFiscal;
import dranovio.mobile.collector.models.database.Produto;

import static dranovio.mobile.collector.ColetasListTest.coleta;
import static dranovio.mobile.collector.ColetasListTest.read;
import static dranovio.mobile.collector.models.database.Coleta.ColetaStatus.*;
import static dranovio.mobile.collector.models.database.Coleta.ColetaType.*;
import static org.junit.Assert.*;

public class TransferTest extends AppTestSupport {

    private static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "DranovioCollector");
    }

    private static void write(String name, String text) throws Exception {
        Files.write(new File(dir(), name).toPath(), text.getBytes("ISO-8859-15"));
    }

    /**
     * The kind "imp" picks the import dialog's confirm button; any other value picks the export
     * one.
     */
    private static void chooseAndConfirm(String kind, int... toggles) {
        Dialog chooser = latestDialog();
        for (int id : toggles) chooser.findViewById(id).performClick();
        chooser.findViewById(kind.equals("imp") ? R.id.dialog_importar_btn_confirmar : R.id.dialog_exportar_btn_confirmar).performClick();
        idle();
    }

    /**
     * Reloads from the database so the status written by the export is read, not the in-memory
     * copy.
     */
    private static Coleta.ColetaStatus status(Coleta c) {
        return Coleta.load(Coleta.class, c.getId()).status;
    }

    /** Products alone, then through the chooser competitors and invoices, replacing old rows. */
    @Test
    public void importsFilesFromTheFolder() throws Exception {
        activated();
        AppSettings.config.searchCountEnabled = false;
        startMain();
        // Three lines: a full product, one with an empty description and price, and one with no
        // code.
        write("produtos.txt", "7891;Arroz;10,50\r\n7892;;\r\n;Sem codigo;1,00\r\n");
        write("concorrentes.txt", "C1;Mercado São João;UN\r\nC2;;\r\n;Sem codigo;X\r\n");
        write("notasfiscais.txt", "K1;55;1;100;12345678000199;Emitente A\r\nK2;65;2;101\r\n;55;1;1;1;X\r\n");

        navigate(R.id.nav_sync_imp);
        assertEquals("Concluido com sucesso", latestAlertMessage());
        List<Produto> products = new Select().from(Produto.class).orderBy("Codigo").execute();
        assertEquals(2, products.size());
        // The comma price 10,50 becomes 10.5, and the empty description and price become the
        // default text and 0.0. The codeless line is skipped, leaving two products.
        assertEquals("Arroz 10.5 Produto sem descrição 0.0", products.get(0).description + " " + products.get(0).price
                + " " + products.get(1).description + " " + products.get(1).price);
        // With the option off, competitors are not imported even though their file is present.
        assertEquals(0, new Select().from(Concorrente.class).execute().size());

        AppSettings.config.searchCountEnabled = true;
        write("produtos.txt", "7893;Feijão;5,00\r\n");
        navigate(R.id.nav_sync_imp);
        chooseAndConfirm("imp", R.id.dialog_importar_tgb_concorrentes, R.id.dialog_importar_tgb_notas);
        assertEquals("Concluido com sucesso", latestAlertMessage());
        products = new Select().from(Produto.class).execute();
        // Products are replaced, so only the new Feijão row remains.
        assertEquals("1 Feijão", products.size() + " " + products.get(0).description);
        List<Concorrente> competitors = new Select().from(Concorrente.class).orderBy("Id").execute();
        assertEquals(2, competitors.size());
        // C2's empty name gets the default text and its unit stays empty; the codeless line is
        // dropped.
        assertEquals("C1 Mercado São João UN|C2 Concorrente sem nome ", competitors.get(0).code + " " + competitors.get(0).name + " "
                + competitors.get(0).unit + "|" + competitors.get(1).code + " " + competitors.get(1).name + " " + competitors.get(1).unit);
        List<NotaFiscal> invoices = new Select().from(NotaFiscal.class).orderBy("Id").execute();
        assertEquals(2, invoices.size());
        NotaFiscal a = invoices.get(0), b = invoices.get(1);
        // K2 has only four fields, so its CNPJ is empty and its issuer name is the default text;
        // the line with no key is dropped.
        assertEquals("K1 55 1 100 12345678000199 Emitente A|K2 65 2 101  Emitente não informado",
                a.key + " " + a.model + " " + a.unit + " " + a.number + " " + a.issuerCnpj + " " + a.issuerName + "|"
                + b.key + " " + b.model + " " + b.unit + " " + b.number + " " + b.issuerCnpj + " " + b.issuerName);
    }

    /** Finished Inventários alone, then through the chooser Pesquisa and Conferência lines. */
    @Test
    public void exportsFinishedCollections() throws Exception {
        activated();
        AppSettings.config.searchCountEnabled = false;
        // a has one item of quantity 2 and b two items of 1 and 3, so b's file has two lines in
        // item order.
        Coleta a = coleta(INVENTARIO, FINALIZADO, "A", 2), b = coleta(INVENTARIO, FINALIZADO, "B", 1, 3);
        Coleta open = coleta(INVENTARIO, INICIADO, "C", 1);
        Coleta p = coleta(PESQUISA, FINALIZADO, "P", 1);
        p.competitorCode = "C1";
        p.competitorName = "Mercado";
        p.competitorUnit = "UN";
        p.save();
        Coleta n = coleta(CONFERENCIA, FINALIZADO, "N", 4);
        n.invoiceKey = "K1";
        n.invoiceModel = "55";
        n.invoiceSeries = "1";
        n.invoiceNumber = "100";
        n.invoiceCnpj = "12345678000199";
        n.invoiceName = "Emitente";
        n.save();
        startMain();

        navigate(R.id.nav_sync_exp);
        assertEquals("Concluido com sucesso", latestAlertMessage());
        String line = "789;%s;Arroz;S1;L1;31/12/2030\r\n";
        assertEquals(String.format(line, 2), read("a1b2c3d4e5f60718_inventario_" + a.getId() + ".txt"));
        assertEquals(String.format(line, 1) + String.format(line, 3), read("a1b2c3d4e5f60718_inventario_" + b.getId() + ".txt"));
        // Only a and b are written; the open Inventário and the Pesquisa are not.
        assertEquals(2, dir().list().length);
        assertEquals("EXPORTADO EXPORTADO INICIADO FINALIZADO", status(a) + " " + status(b) + " " + status(open) + " " + status(p));

        AppSettings.config.searchCountEnabled = true;
        navigate(R.id.nav_sync_exp);
        chooseAndConfirm("exp", R.id.dialog_exportar_tgb_inventario, R.id.dialog_exportar_tgb_pesquisa, R.id.dialog_exportar_tgb_conferencia);
        assertEquals("Concluido com sucesso", latestAlertMessage());
        // Pesquisa lines carry the price as 10,50 where Inventário lines carry the quantity,
        // followed by the competitor's code, name and unit.
        assertEquals("789;10,50;Arroz;C1;Mercado;UN\r\n", read("a1b2c3d4e5f60718_pesquisa_" + p.getId() + ".txt"));
        // Conferência lines hold code, quantity and description, then the invoice's key, model,
        // series, number, CNPJ and issuer name, then serial, batch and expiry.
        assertEquals("789;4;Arroz;K1;55;1;100;12345678000199;Emitente;S1;L1;31/12/2030\r\n",
                read("a1b2c3d4e5f60718_conferencia_" + n.getId() + ".txt"));
        assertEquals("EXPORTADO EXPORTADO INICIADO", status(p) + " " + status(n) + " " + status(open));
    }

    /** Export where the folder is a plain file: the error alert, and the collection stays finished. */
    @Test
    public void exportIntoAnUnwritableFolderShowsTheError() throws Exception {
        activated();
        AppSettings.config.searchCountEnabled = false;
        Coleta a = coleta(INVENTARIO, FINALIZADO, "A", 1);
        startMain();
        // Replaces the folder with a plain file of the same name, so writing the export fails.
        assertTrue(dir().delete() && dir().createNewFile());

        navigate(R.id.nav_sync_exp);
        // The error names the collection by its description.
        assertTrue(latestAlertMessage().startsWith("Erro encontrado: Coleta: A\n"));
        assertEquals(FINALIZADO, status(a));
    }
}
