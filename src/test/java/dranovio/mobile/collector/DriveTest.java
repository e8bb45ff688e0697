/*
 * Tests the Google Drive path, where exports and imports go through DriveCreateFileActivity and
 * DriveReadFileActivity, and folders under GoogleDrive.getRoot() act as Drive folders. driveOn()
 * and finished() set up the config and a finished collection; ColetasListTest uses them too. The
 * export and import tests share one order of steps: start the main screen, confirm the dialog,
 * pick up the Drive activity started for a result and check its outcome. Only then is that result
 * returned to the main activity and the final alert checked.
 */
package dranovio.mobile.collector;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.controllers.DataTransfer;
import dranovio.mobile.collector.googleDrive.DriveCreateFileActivity;
import dranovio.mobile.collector.googleDrive.DriveReadFileActivity;
import dranovio.mobile.collector.googleDrive.DriveSelectFolderActivity;
import dranovio.mobile.collector.googleDrive.GoogleDrive;
import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.models.database.ColetaItem;
import dranovio.mobile.collector.models.database.Config;
import dranovio.mobile.collector.models.database.Produto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DriveTest extends AppTestSupport {
    private static final Charset ISO = Charset.forName("ISO-8859-15");

    /**
     * Turns Drive on with the given folder id and saves the config. It then returns the Loja2
     * folder under the Drive root, creating it if absent; the stored id and the folder made on
     * disk are set separately.
     */
    static File driveOn(String folderId) {
        AppSettings.config.gdriveEnabled = true;
        AppSettings.config.gdriveFolderId = folderId;
        AppSettings.config.save();
        File folder = new File(GoogleDrive.getRoot(), "Loja2");
        folder.mkdirs();
        return folder;
    }

    /**
     * Saves a FINALIZADO collection with one item of quantity 2 and the given code; the type is
     * left at its default.
     */
    static Coleta finished(String code) {
        Coleta coleta = new Coleta();
        coleta.description = "Inventario " + code;
        coleta.status = Coleta.ColetaStatus.FINALIZADO;
        coleta.save();
        ColetaItem item = new ColetaItem();
        item.coleta = coleta;
        item.code = code;
        item.description = "Produto " + code;
        item.quantity = 2;
        item.save();
        return coleta;
    }

    /** Switching Drive on with no folder opens the picker, and the pick is stored. */
    @Test
    public void switchingDriveOnStoresPickedFolder() {
        activated();
        // With two folders, position 1 of the picker's list is expected to be Loja2.
        new File(GoogleDrive.getRoot(), "Loja1").mkdirs();
        new File(GoogleDrive.getRoot(), "Loja2").mkdirs();
        startMain();
        navigate(R.id.nav_configuracoes);
        activity.findViewById(R.id.config_swt_ativar_gdrive).performClick();

        DriveSelectFolderActivity picker = Robolectric.buildActivity(DriveSelectFolderActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The click passes a null view, with position and id both 1.
        dialog.getListView().performItemClick(null, 1, 1);
        idle();

        assertEquals("Loja2", Config.load(Config.class, 1L).gdriveFolderId);
        assertTrue(picker.isFinishing());
    }

    /** Export with Drive on writes each finished collection's file to the Drive folder. */
    @Test
    public void exportWritesFinishedCollectionsToDriveFolder() throws Exception {
        activated();
        File folder = driveOn("Loja2");
        Coleta[] coletas = {finished("789"), finished("790")};
        startMain();
        navigate(R.id.nav_sync_exp);
        latestDialog().findViewById(R.id.dialog_exportar_btn_confirmar).performClick();

        DriveCreateFileActivity drive = startedForResult(activity, DriveCreateFileActivity.class);
        // The Drive activity finishes with RESULT_OK before its result is returned to the main
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(drive).getResultCode());
        assertTrue(drive.isFinishing());
        for (Coleta coleta : coletas) {
            Coleta saved = Coleta.load(Coleta.class, coleta.getId());
            assertEquals(Coleta.ColetaStatus.EXPORTADO, saved.status);
            // Each file must hold exactly what buildExportContent gives for the saved collection,
            // read back as ISO-8859-15.
            assertEquals(DataTransfer.buildExportContent(saved), new String(Files.readAllBytes(
                    new File(folder, DataTransfer.buildTxtFileName(saved)).toPath()), ISO));
        }
        assertEquals(2, folder.list().length);
        returnResult(activity, drive);
        assertEquals("Concluido com sucesso :)", latestAlertMessage());
    }

    /** Import with Drive on replaces the products with the Drive folder's produtos.txt. */
    @Test
    public void importReadsProductsFromDriveFolder() throws Exception {
        activated();
        File folder = driveOn("Loja2");
        Produto old = new Produto();
        old.code = "1";
        old.save();
        // Written as ISO-8859-15 so ã is a single byte; the comma decimal 10,50 must come back as
        // the price 10.5.
        Files.write(new File(folder, "produtos.txt").toPath(), "7891;Feijão;10,50\r\n".getBytes(ISO));
        startMain();
        navigate(R.id.nav_sync_imp);
        latestDialog().findViewById(R.id.dialog_importar_btn_confirmar).performClick();

        DriveReadFileActivity drive = startedForResult(activity, DriveReadFileActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(drive).getResultCode());
        List<Produto> produtos = new Select().from(Produto.class).execute();
        // The earlier product with code 1 is gone, because import replaces the table rather than
        // merging into it.
        assertEquals(1, produtos.size());
        assertEquals("7891 Feijão 10.5", produtos.get(0).code + " " + produtos.get(0).description + " " + produtos.get(0).price);
        returnResult(activity, drive);
        assertEquals("Concluido com sucesso :)", latestAlertMessage());
    }

    /** Export with no Drive folder chosen shows the error and ends cancelled, the collection unchanged. */
    @Test
    public void exportWithoutFolderEndsCancelledWithError() {
        activated();
        driveOn(null);
        Coleta coleta = finished("789");
        startMain();
        navigate(R.id.nav_sync_exp);
        latestDialog().findViewById(R.id.dialog_exportar_btn_confirmar).performClick();

        DriveCreateFileActivity drive = startedForResult(activity, DriveCreateFileActivity.class);
        // With no folder id, the Drive activity itself shows the error, and only dismissing it
        // ends the activity as cancelled.
        assertTrue(latestAlertMessage().startsWith("Pasta do Google Drive"));
        latestDialog().dismiss();
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(drive).getResultCode());
        assertTrue(drive.isFinishing());
        // A cancelled export leaves the collection finished.
        assertEquals(Coleta.ColetaStatus.FINALIZADO, Coleta.load(Coleta.class, coleta.getId()).status);
        returnResult(activity, drive);
        // The main screen shows the same error once the cancelled result comes back.
        assertTrue(latestAlertMessage().startsWith("Pasta do Google Drive"));
    }
}
