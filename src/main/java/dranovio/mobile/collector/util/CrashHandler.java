/*
 * Acts as a thread's uncaught-exception handler: logs the throwable's message, or "null" when it
 * has none, under tag "Erro", then ends the process with status 1.
 */
package dranovio.mobile.collector.util;

import android.content.Context;
import android.util.Log;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("Erro", String.valueOf(ex.getMessage()));

        System.exit(1);
    }
}
