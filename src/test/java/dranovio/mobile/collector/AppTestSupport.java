package dranovio.mobile.collector;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.views.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host does (Application, then the launcher) and drives it as a user does.
 * Background tasks run in line, and their results are delivered when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected MainActivity activity;
    protected ActivityController<MainActivity> main;

    @Before
    public void grantPermissionsAndRunTasksInLine() {
        // No test reaches the real licence service: a closed local port refuses at once.
        System.setProperty("licence.url", "http://127.0.0.1:9/ws/wsServicos.asmx");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Stores an installation code, as an activated device has, so the jobs behind the licence check run. */
    protected static void activated() {
        AppSettings.config.dranovioCode = "INSTALADO-PELO-TESTE";
        AppSettings.config.save();
    }

    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        idle();
        return activity;
    }

    /** A tap on a drawer item. */
    protected void navigate(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowAlertDialog.getLatestDialog();
    }

    /** The message of the latest AppHelper alert. */
    protected static String latestAlertMessage() {
        return ((TextView) latestDialog().findViewById(R.id.txtAlertMsg)).getText().toString();
    }

    /** The text of the latest AppHelper toast. */
    protected static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.txtToastMsg)).getText().toString();
    }

    /** Runs the activity that `from` started for a result, as the host would, and returns it. */
    protected static <T extends Activity> T startedForResult(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    /** Hands the finished activity's result back to the one that started it. */
    protected static void returnResult(Activity from, Activity finished) {
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }
}
