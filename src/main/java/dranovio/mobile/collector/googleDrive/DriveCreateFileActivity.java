package dranovio.mobile.collector.googleDrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;

import dranovio.mobile.collector.util.AppHelper;
import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.controllers.DataTransfer;
import dranovio.mobile.collector.models.database.Coleta;

/**
 * Exports the coletas whose ids come in "intent_extras_coletas" as text files to the chosen
 * Drive folder and marks them EXPORTADO. RESULT_OK on success; on error the alert is shown and
 * the activity finishes with RESULT_CANCELED once it is closed.
 */
public class DriveCreateFileActivity extends AppCompatActivity {

    private ArrayList<String> coletaIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        coletaIds = getIntent().getStringArrayListExtra("intent_extras_coletas");
        if (coletaIds == null)
            coletaIds = new ArrayList<>();
        new CreateFilesTask().execute();
    }

    /**
     * Ends a transfer: RESULT_OK when it went well; otherwise the error is shown and the activity
     * finishes RESULT_CANCELED once the alert is closed.
     */
    static void finishTransfer(Activity activity, Exception error) {
        if (error == null) {
            activity.setResult(RESULT_OK);
            activity.finish();
            return;
        }
        String message = error.getMessage() != null ? error.getMessage() : error.toString();
        Log.e(activity.getLocalClassName(), message);
        AlertDialog alert = AppHelper.createAlertDialog(activity, "Dranovio Collector", message, AppHelper.AlertType.ERROR, true);
        alert.setOnDismissListener(dialog -> {
            activity.setResult(RESULT_CANCELED);
            activity.finish();
        });
        alert.show();
    }

    private class CreateFilesTask extends AsyncTask<Void, Void, Exception> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(DriveCreateFileActivity.this, "Exportando para o Google Drive", "Aguarde...");
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                String folderId = AppSettings.config.gdriveFolderId;
                for (String id : coletaIds) {
                    Coleta coleta = Coleta.load(Coleta.class, Long.parseLong(id));
                    GoogleDrive.writeFile(folderId, DataTransfer.buildTxtFileName(coleta), DataTransfer.buildExportContent(coleta));
                    coleta.status = Coleta.ColetaStatus.EXPORTADO;
                    coleta.save();
                }
                return null;
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            dialog.dismiss();
            finishTransfer(DriveCreateFileActivity.this, error);
        }
    }
}
