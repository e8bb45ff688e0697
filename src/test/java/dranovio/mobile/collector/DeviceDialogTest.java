/*
 * A long press on the main screen's footer opens the device dialog, which shows the stored
 * installation code and the device id, here the ANDROID_ID that TestApplication stores.
 */
package dranovio.mobile.collector;

import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DeviceDialogTest extends AppTestSupport {

    @Test
    public void longPressOnFooterShowsInstallationCodeAndDeviceId() {
        activated();
        startMain();

        activity.findViewById(R.id.main_footer_grp).performLongClick();

        assertEquals("INSTALADO-PELO-TESTE", ((EditText) latestDialog().findViewById(R.id.dialog_dispositivo_edt_codigoDranovio)).getText().toString());
        assertEquals("a1b2c3d4e5f60718", ((EditText) latestDialog().findViewById(R.id.dialog_dispositivo_edt_id)).getText().toString());
    }
}
