/*
 * Opens a full-screen camera preview and hands the first decoded text back to the caller. onResume
 * registers this activity as the result handler and starts the camera, and onPause stops it.
 * handleResult puts the text in the extra and finishes with RESULT_OK.
 */
package dranovio.mobile.collector.QRCodeScanner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.Result;

/**
 * Full-screen camera scanner. Returns the decoded text in the "QRCODE_SCANNER" extra with
 * RESULT_OK; back leaves RESULT_CANCELED.
 */
public class QRCodeScannerActivity extends AppCompatActivity implements CameraQrScanner.ResultHandler {
    private CameraQrScanner scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanner = new CameraQrScanner(this);
        setContentView(scanner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set before the camera starts, so a decode that arrives right after
        // startCamera already has a receiver.
        scanner.setResultHandler(this);
        scanner.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera runs only between onResume and onPause.
        scanner.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent data = new Intent();
        data.putExtra("QRCODE_SCANNER", rawResult.getText());
        setResult(RESULT_OK, data);
        finish();
    }
}
