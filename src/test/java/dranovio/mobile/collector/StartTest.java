/*
 * Starts MainActivity with the plain Robolectric runner instead of AppTestSupport, with no prior
 * activation, and checks what setup alone leaves in place. That covers the crash handler installed
 * as the default uncaught exception handler, a saved Config row, the drawer, toolbar, header
 * version and footer device text, the collections list, and the storage-permission request. The
 * last line prints a summary of the started screen.
 */
package dranovio.mobile.collector;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import dranovio.mobile.collector.util.CrashHandler;
import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.views.activities.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithDrawerHeaderFooterAndCollectionsList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // A non-null id means startup saved the config to the database.
        assertNotNull(AppSettings.config.getId());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        TextView version = nav.getHeaderView(0).findViewById(R.id.main_header_app_version);
        assertEquals("v1.0", version.getText().toString());
        TextView footer = activity.findViewById(R.id.main_footer_tv_device);
        assertTrue(footer.getText().toString().startsWith("Dispositivo Id: "));
        ListView list = activity.findViewById(R.id.coletas_lv);
        assertNotNull(list);

        // Storage is asked for with request 100; the folder is made once it is granted.
        File folder = new File(Environment.getExternalStorageDirectory(), "DranovioCollector");
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Requesting the permission alone creates nothing.
        assertFalse(folder.exists());
        // Both steps are needed: the shadow grant makes later permission checks pass, and the
        // callback with code 100 is followed at once by the folder existing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(folder.isDirectory());

        System.out.println("MainActivity up: " + version.getText() + ", " + footer.getText()
                + ", collections list with " + list.getCount() + " rows");
    }
}
