/*
 * Reads three import flags from the intent, then runs a background task while a progress dialog is
 * up. For each ticked flag, the task opens the matching file in the configured Drive folder and
 * hands the reader to the matching DataTransfer importer, in the order products, competitors,
 * invoices. The task returns any exception instead of throwing it, and onPostExecute passes it to
 * DriveCreateFileActivity.finishTransfer, which sets the result and finishes.
 */
package dranovio.mobile.collector.googleDrive;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.BufferedReader;

import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.controllers.DataTransfer;

/**
 * Imports produtos.txt, concorrentes.txt and notasfiscais.txt from the chosen Drive folder, as
 * ticked in the intent extras. A missing file is skipped. RESULT_OK on success; on error the alert
 * is shown and the activity finishes with RESULT_CANCELED once it is closed.
 */
public class DriveReadFileActivity extends AppCompatActivity {

    private boolean importProdutos;
    private boolean importConcorrentes;
    private boolean importNotas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each flag defaults to false, so an intent without extras imports nothing and still ends
        // with RESULT_OK, because doInBackground then returns null.
        importProdutos = getIntent().getBooleanExtra("intent_extras_import_produtos", false);
        importConcorrentes = getIntent().getBooleanExtra("intent_extras_import_concorrentes", false);
        importNotas = getIntent().getBooleanExtra("intent_extras_import_notas", false);
        new ReadFilesTask().execute();
    }

    private class ReadFilesTask extends AsyncTask<Void, Void, Exception> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(DriveReadFileActivity.this, "Importando do Google Drive", "Aguarde...");
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // The folder id is read from the shared config when the task runs, not when the
                // activity is created.
                String folderId = AppSettings.config.gdriveFolderId;
                BufferedReader reader;
                // The assignment sits inside the condition, so openFile is called only when the
                // flag is set, and the importer runs only when openFile gives a non-null reader.
                if (importProdutos && (reader = GoogleDrive.openFile(folderId, "produtos.txt")) != null)
                    DataTransfer.importProducts(reader);
                if (importConcorrentes && (reader = GoogleDrive.openFile(folderId, "concorrentes.txt")) != null)
                    DataTransfer.importCompetitors(reader);
                if (importNotas && (reader = GoogleDrive.openFile(folderId, "notasfiscais.txt")) != null)
                    DataTransfer.importInvoices(reader);
                // An exception from any open or import skips the later files; earlier imports are
                // not undone here.
                return null;
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            // The progress dialog is dismissed before finishTransfer either finishes the activity
            // or shows its error alert.
            dialog.dismiss();
            DriveCreateFileActivity.finishTransfer(DriveReadFileActivity.this, error);
        }
    }
}
