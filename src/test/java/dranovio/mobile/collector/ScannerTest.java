/*
 * Runs a barcode scan end to end. The reader activity's camera button starts the scanner activity,
 * and a synthetic preview frame holding an EAN-13 barcode is fed to its CameraQrScanner. The
 * decoded code is returned to the reader's code field. A scanner finished without a result makes
 * the reader show a cancel toast.
 */
package dranovio.mobile.collector;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import dranovio.mobile.collector.QRCodeScanner.CameraQrScanner;
import dranovio.mobile.collector.QRCodeScanner.QRCodeScannerActivity;
import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.views.activities.LeitorDialogActivity;
import me.dm7.barcodescanner.core.DisplayUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScannerTest extends AppTestSupport {

    /** The reader's camera button scans an EAN-13 preview frame into the code field; a cancel says so. */
    @Test
    public void scansBarcodeIntoReaderAndReportsCancel() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at index 0 so that the scanner and Camera.open(0) find
        // one.
        ShadowCamera.addCameraInfo(0, info);
        activated();
        AppSettings.config.searchCountEnabled = false;
        startMain();
        navigate(R.id.nav_coleta);
        activity.findViewById(R.id.coleta_novo_fab_coletar).performClick();
        LeitorDialogActivity reader = startedForResult(activity, LeitorDialogActivity.class);

        QRCodeScannerActivity scan = openScanner(reader);
        CameraQrScanner scanner = (CameraQrScanner) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        // Idles every looper, not only the main one, so camera setup done off the main thread has
        // completed before the preview size is read.
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        idle();
        Camera camera = Camera.open(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        boolean portrait = DisplayUtils.getScreenOrientation(scan) == 1;
        // In portrait the preview is rotated, so the framing rect is computed with width and
        // height swapped.
        Rect rect = scanner.getFramingRectInPreview(portrait ? h : w, portrait ? w : h);
        // Encodes one bar row as wide as the framing rect; every frame row repeats it.
        BitMatrix bars = new EAN13Writer().encode("7891234567895", BarcodeFormat.EAN_13, rect.width(), 1);
        // Sized as an NV21 frame: w*h luminance bytes followed by half as many chroma bytes, which
        // are left at zero.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Maps a sensor pixel to a bar column inside the rect: x in landscape, h-1-y in
                // portrait. For example, in landscape with rect.left 100, x = 150 reads bar column
                // 50; pixels off the bars are set to 255.
                int col = (portrait ? h - 1 - y : x) - rect.left;
                frame[x + y * w] = (byte) (col >= 0 && col < bars.getWidth() && bars.get(col, 0) ? 0 : 255);
            }
        }
        scanner.onPreviewFrame(frame, camera);

        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        returnResult(reader, scan);
        assertEquals("7891234567895", ((EditText) reader.findViewById(R.id.dialog_leitor_edt_codigo)).getText().toString());

        scan = openScanner(reader);
        scan.finish();
        returnResult(reader, scan);
        assertEquals("Cancelado pelo usuário :(", latestToast());
    }

    private static QRCodeScannerActivity openScanner(LeitorDialogActivity reader) {
        reader.findViewById(R.id.dialog_leitor_btn_camera).performClick();
        // The scanner must be started with request code 300.
        assertEquals(300, shadowOf(reader).peekNextStartedActivityForResult().requestCode);
        return startedForResult(reader, QRCodeScannerActivity.class);
    }
}
