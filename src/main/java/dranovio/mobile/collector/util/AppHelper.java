/*
 * Static helpers shared across the app's screens. The number helpers read and write
 * Brazilian-style values, with comma decimals and dot grouping, and the currency formatters
 * delegate to Money. The UI helpers inflate the custom_alert or custom_toast layouts, style them
 * by alert type and return or show dialogs and toasts; showAlert, logError and requestPermission
 * build on them. Methods taking an Activity or Context fall back to the Application's current
 * activity or app context when given null. exportDatabase copies the app's SQLite file into a
 * folder on external storage.
 */
package dranovio.mobile.collector.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

import dranovio.mobile.collector.R;
import dranovio.mobile.collector.controllers.Application;

public class AppHelper {
    /**
     * Picks the background color and icon in createAlertDialog.
     */
    public static enum AlertType{
        ERROR, ALERT, INFO, SUCESS
    }

    /**
     * decimals only sets the zero text used for an empty value, so it never changes the parsed
     * result.
     */
    public static double parseDecimal(String value, int decimals){
        double valueWithDecimals = 0;

        try {
            //Verificar casas decimais para formatar campos.
            if(decimals < 2){
                decimals = 2;
            }

            //Tratar casas decimais.
            if(TextUtils.isEmpty(value)){
                // Null and empty input both become "0," followed by zeros, so they read as 0.
                value = "0," + Strings.repeat("0", decimals);
            }

            //Parse decimal.
            value = value.replace(".", "").replace(",", ".");
            // Any parse failure, such as letters or two commas, is swallowed and the method
            // returns 0.
            valueWithDecimals = Double.parseDouble(value);
        }
        catch (Exception ex){
        }

        return valueWithDecimals;
    }

    public static double parseDecimal(String value){
        return parseDecimal(value, 2);
    }

    public static String formatInteger(double value){
        // DecimalFormat rounds half-even by default, so 2.5 gives "2" and 3.5 gives "4"; no
        // grouping marks are written.
        DecimalFormat nf = new DecimalFormat("0");
        return nf.format(value);
    }

    public static String formatCurrency(double value){
        return formatCurrency(value, false, 2);
    }

    public static String formatCurrency(double value, boolean withSymbol){
        return formatCurrency(value, withSymbol, 2);
    }

    /**
     * decimals below 2 are raised to 2. Without the symbol, "R$" and the space after it are
     * stripped from the formatted text.
     */
    public static String formatCurrency(double value, boolean withSymbol, int decimals){
        if(decimals < 2){
            decimals = 2;
        }

        // The branches differ only in the Money constructor: Money(value) is fixed at two
        // decimals, while Money(value, 3) stores 1234.5 as 1234500 thousandths and prints three
        // fraction digits.
        if(decimals > 2){
            if(withSymbol){
                return new Money(value, decimals).toString();
            }
            else{
                return new Money(value, decimals).formatWithoutSymbol();
            }
        }
        else{
            if(withSymbol){
                return new Money(value).toString();
            }
            else{
                return new Money(value).formatWithoutSymbol();
            }
        }
    }

    public static String formatCurrency(double value, int decimals){
        return formatCurrency(value, false, decimals);
    }

    public static String getAndroidId(Context context){
        if(context == null){
            // Falls back to the application context when the caller passes none.
            context = Application.getAppContext();
        }

        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getVersionName(Context context){
        String version = "";

        // Returns "" when the package lookup fails; any other Throwable, such as a
        // NullPointerException when no activity is available, is swallowed the same way.
        try{
            if(context == null){
                context = Application.getCurrentActivity();
            }

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch(PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
        }
        catch(Throwable ex){
            //Ignore
        }

        return version;
    }

    public static boolean requestPermission(Activity activity, @NonNull String permission){
        // Uses request code 1000, which is the code the activity's permission result callback then
        // receives.
        return requestPermission(activity, permission, 1000);
    }

    @NonNull
    public static String lastChars(String value, int qtChars){
        // A negative or too-large count returns the whole string: ("12345", 2) gives "45" and
        // ("12345", 9) gives "12345"; value itself must not be null.
        if(qtChars > value.length() || qtChars < 0){
            qtChars = value.length();
        }

        return value.substring(value.length() - qtChars);
    }

    public static String defaultIfEmpty(String value, String defaultValue){
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public static AlertDialog createAlertDialog(Activity activity
            , String title
            , String message
            , AppHelper.AlertType type
            , boolean showDialog){
        if(activity == null){
            activity = Application.getCurrentActivity();
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_alert, (ViewGroup) activity.findViewById(R.id.lyAlert));
        TextView txtTitle = (TextView) layout.findViewById(R.id.txtAlertTitle);
        TextView txtMsg = (TextView) layout.findViewById(R.id.txtAlertMsg);
        ImageView icoAlert = (ImageView) layout.findViewById(R.id.icoAlert);

        int background;
        int image;
        // type must be non-null, since a switch on a null enum throws; INFO gets the info style.
        switch (type){
            case ERROR:
                background = R.color.alertDialog_background_error;
                image = R.mipmap.ic_alertdialog_error;
                break;

            case ALERT:
                background = R.color.alertDialog_background_alert;
                image = R.mipmap.ic_alertdialog_alert;
                break;

            case SUCESS:
                background = R.color.alertDialog_background_sucess;
                image = R.mipmap.ic_alertdialog_ok;
                break;

            case INFO:
            default:
                background = R.color.alertDialog_background_info;
                image = R.mipmap.ic_alertdialog_info;
                break;
        }

        layout.setBackgroundResource(background);
        icoAlert.setImageResource(image);
        txtTitle.setText(title);
        txtMsg.setText(message);

        //Create builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme_ThemeDialogCustom));

        // The dialog is built but not shown; showAlert or the caller must call show().
        AlertDialog dialog = builder.create();
        dialog.setView(layout);
        // Taps outside the dialog do not close it; the back key still can, because setCancelable
        // is left unchanged.
        dialog.setCanceledOnTouchOutside(false);//Destaque
        // The empty listener is enough because an AlertDialog closes after a button's listener
        // runs.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return dialog;
    }

    /**
     * Adds only an optional neutral cancel button; the caller adds the answer buttons with
     * setButton before showing the dialog.
     */
    public static AlertDialog createQuestionDialog(Activity activity
                            , String title
                            , String message
                            , boolean withCancel
                            , String cancelBtn){
        if(activity == null){
            activity = Application.getCurrentActivity();
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_alert, (ViewGroup) activity.findViewById(R.id.lyAlert));
        TextView txtTitle = (TextView) layout.findViewById(R.id.txtAlertTitle);
        TextView txtMsg = (TextView) layout.findViewById(R.id.txtAlertMsg);
        ImageView icoAlert = (ImageView) layout.findViewById(R.id.icoAlert);

        int background;
        int image;
        background = R.color.alertDialog_background_question;
        image = R.mipmap.ic_alertdialog_question;

        layout.setBackgroundResource(background);
        icoAlert.setImageResource(image);
        txtTitle.setText(title);
        txtMsg.setText(message);

        //Create builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme_ThemeDialogCustom));

        AlertDialog dialog = builder.create();
        dialog.setView(layout);
        dialog.setCanceledOnTouchOutside(false);//Destaque

        if(withCancel) {
            // The label falls back to "Cancelar" when cancelBtn is null or empty; pressing the
            // button only closes the dialog.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL
                    , (TextUtils.isEmpty(cancelBtn) ? "Cancelar" : cancelBtn)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }

        return dialog;
    }

    public static void showToast(Activity activity, String message){
        if(activity == null){
            activity = Application.getCurrentActivity();
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) activity.findViewById(R.id.lyToast));
        TextView txtMsg = (TextView) layout.findViewById(R.id.txtToastMsg);
        txtMsg.setText(message);

        // A toast built without a text factory needs setView before show, otherwise show throws.
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setView(layout);
        toast.show();
    }

    public static void showAlert(Activity activity, String title, String message, AppHelper.AlertType type){
        createAlertDialog(activity, title, message, type, true).show();
    }

    public static void logError(String tag, Exception ex, Activity activity){
        // getMessage can be null, so the exception's toString, which holds at least its class
        // name, is used instead.
        String errorMsg = ex.getMessage();

        if(errorMsg == null){
            errorMsg = ex.toString();
        }

        if(activity == null){
            activity = Application.getCurrentActivity();
        }

        // The error is logged in every case; the alert below appears only when some activity is
        // available.
        Log.e(tag, errorMsg);

        if(activity != null){
            AppHelper.showAlert(activity
                    , "Acme Collector"
                    , errorMsg
                    , AppHelper.AlertType.ERROR);
        }
    }

    public static boolean requestPermission(Activity activity, @NonNull String permission, int code){
        if(activity == null){
            activity = Application.getCurrentActivity();
        }

        // The return value is the state before any request. False means the system dialog was
        // started and the answer arrives later in the activity's onRequestPermissionsResult with
        // the given code, so the caller must retry then.
        boolean hasPermission = ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission){
            // While the permission is missing, every call shows the toast and starts a new
            // request.
            AppHelper.showToast(activity, "Permissões precisam ser atribuidas para que este recurso funcione corretamente :/");
            ActivityCompat.requestPermissions(activity
                    , new String[]{permission}
                    , code);
        }

        return hasPermission;
    }

    /**
     * context must be non-null for getPackageName. Returns false when the folder cannot be created
     * or the copy fails.
     */
    public static boolean exportDatabase(Context context) {
        //Caminho para backup.
        File sd = new File(Environment.getExternalStorageDirectory()
                + File.separator + "AcmeCollector"+ File.separator);
        File data = Environment.getDataDirectory();

        //Verificar se diretório existe.
        boolean hasFolder = true;
        if(!sd.exists()){
            // mkdir creates only the last folder level; when it returns false the export ends
            // here.
            hasFolder = sd.mkdir();
        }

        if(!hasFolder){
            return false;
        }

        //Backup.
        String currentDBPath = "/data/" + context.getPackageName() + "/databases/DranovioCollectorDB.db";
        File currentDB = new File(data, currentDBPath);
        // An existing backup with the same name is overwritten, because FileOutputStream truncates
        // it.
        File backupDB = new File(sd, "DranovioCollectorDB.db");

        // Both channels are closed on leaving the block, also when opening or copying throws.
        try (FileChannel source = new FileInputStream(currentDB).getChannel();
             FileChannel destination = new FileOutputStream(backupDB).getChannel()) {
            destination.transferFrom(source, 0, source.size());

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
