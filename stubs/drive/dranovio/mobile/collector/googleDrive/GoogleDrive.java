package dranovio.mobile.collector.googleDrive;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plain stand-in for the Google Drive service (no sign-in, no network). The drive is the folder
 * GoogleDrive on the device's external storage; each sub-folder is a Drive folder whose id is its
 * name, and files are put there as a user would upload them.
 */
public class GoogleDrive {

    public static final String DEFAULT_FOLDER = "DranovioCollector";

    public static File getRoot() {
        return new File(Environment.getExternalStorageDirectory(), "GoogleDrive");
    }

    /** The drive's folders sorted by name; creates DEFAULT_FOLDER when there are none. */
    public static List<File> listFolders() {
        List<File> folders = new ArrayList<>();
        File[] files = getRoot().listFiles();
        if (files != null)
            for (File file : files)
                if (file.isDirectory())
                    folders.add(file);
        if (folders.isEmpty()) {
            File folder = new File(getRoot(), DEFAULT_FOLDER);
            if (folder.mkdirs())
                folders.add(folder);
        }
        Collections.sort(folders);
        return folders;
    }

    /** Writes (or replaces) a text file in ISO-8859-15. */
    public static void writeFile(String folderId, String fileName, String content) throws IOException {
        OutputStreamWriter out = new OutputStreamWriter(
                new FileOutputStream(new File(getFolder(folderId), fileName)), "ISO-8859-15");
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }

    /** A reader in ISO-8859-15, or null when the folder holds no such file. */
    public static BufferedReader openFile(String folderId, String fileName) throws IOException {
        File file = new File(getFolder(folderId), fileName);
        if (!file.isFile())
            return null;
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-15"));
    }

    private static File getFolder(String folderId) throws IOException {
        File folder = TextUtils.isEmpty(folderId) ? null : new File(getRoot(), folderId);
        if (folder == null || !folder.isDirectory())
            throw new IOException("Pasta do Google Drive não encontrada: " + folderId);
        return folder;
    }
}
