package dranovio.mobile.collector.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import dranovio.mobile.collector.util.CrashHandler;

/**
 * The app's start: installs the crash handler, loads or creates the Config row and keeps the
 * resumed activity for the static helpers. The database itself is opened by
 * DatabaseContentProvider, which the host creates before onCreate.
 */
public class Application extends android.app.Application {

    private static Context appContext;
    private static Activity currentActivity;

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        AppSettings.initConfig(this);
    }
}
