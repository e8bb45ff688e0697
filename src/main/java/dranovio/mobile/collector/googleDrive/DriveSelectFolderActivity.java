package dranovio.mobile.collector.googleDrive;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.List;

import dranovio.mobile.collector.util.AppHelper;
import dranovio.mobile.collector.controllers.AppSettings;

/**
 * Offers the Drive's folders and keeps the chosen one's id in the config. Cancelling leaves the
 * config as it was; either way the activity finishes when the list closes.
 */
public class DriveSelectFolderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final List<File> folders = GoogleDrive.listFolders();
            String[] names = new String[folders.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = folders.get(i).getName();

            new AlertDialog.Builder(this)
                    .setTitle("Escolha a pasta do Google Drive")
                    .setItems(names, (dialog, which) -> {
                        AppSettings.config.gdriveFolderId = folders.get(which).getName();
                        AppSettings.config.save();
                    })
                    .setOnDismissListener(dialog -> finish())
                    .show();
        } catch (Exception ex) {
            AppHelper.logError("DriveSelectFolderActivity", ex, null);
            finish();
        }
    }
}
