package dranovio.mobile.collector;

import android.provider.Settings;

import org.robolectric.Robolectric;

import dranovio.mobile.collector.controllers.Application;
import dranovio.mobile.collector.controllers.DatabaseContentProvider;

/**
 * Does the host's part that Robolectric skips: a device creates the manifest's providers, and so
 * opens the database, before Application.onCreate, and every device has an ANDROID_ID.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "dranovio.mobile.collector");
        super.onCreate();
    }
}
