/*
 * Decodes barcodes from live camera preview frames with ZXing. Each frame that reaches
 * onPreviewFrame is rotated when the screen is in portrait, cropped to the view's framing
 * rectangle by buildSource, binarized and passed to a MultiFormatReader limited to the chosen
 * formats. A hit stops the preview and goes to the registered ResultHandler. A miss registers this
 * view again as a one-shot preview callback, so the next frame is tried. The reader is built in
 * the constructor and rebuilt by setFormats, which falls back to defaultFormats while no list is
 * set.
 */
package dranovio.mobile.collector.QRCodeScanner;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.DisplayUtils;

public class CameraQrScanner extends BarcodeScannerView {
    /**
     * Holds the format hints from the last initReader call; it is replaced, not updated, when the
     * formats change.
     */
    private MultiFormatReader reader;
    private List<BarcodeFormat> formats;
    /**
     * May be null; a decoded result then still stops the preview but is passed to no one.
     */
    private ResultHandler resultHandler;

    /**
     * Public and mutable: the thirteen formats added below are used by every scanner whose own
     * list is null, so changes to this list reach readers built afterwards.
     */
    public static final List<BarcodeFormat> defaultFormats = new ArrayList<>();
    static {
        defaultFormats.add(BarcodeFormat.UPC_A);
        defaultFormats.add(BarcodeFormat.UPC_E);
        defaultFormats.add(BarcodeFormat.EAN_13);
        defaultFormats.add(BarcodeFormat.EAN_8);
        defaultFormats.add(BarcodeFormat.RSS_14);
        defaultFormats.add(BarcodeFormat.CODE_39);
        defaultFormats.add(BarcodeFormat.CODE_93);
        defaultFormats.add(BarcodeFormat.CODE_128);
        defaultFormats.add(BarcodeFormat.ITF);
        defaultFormats.add(BarcodeFormat.CODABAR);
        defaultFormats.add(BarcodeFormat.QR_CODE);
        defaultFormats.add(BarcodeFormat.DATA_MATRIX);
        defaultFormats.add(BarcodeFormat.PDF_417);
    }

    public CameraQrScanner(Context context) {
        super(context);
        initReader();
    }

    private void initReader(){
        Map<DecodeHintType, Object> hintMap = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

        hintMap.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        this.reader = new MultiFormatReader();
        this.reader.setHints(hintMap);
    }

    /**
     * Returns null when the view reports no framing rectangle or when ZXing rejects the crop, for
     * example a rectangle reaching past width or height; the caller then skips decoding for that
     * frame.
     */
    public PlanarYUVLuminanceSource buildSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview(width, height);
        if (rect != null) {
            PlanarYUVLuminanceSource source = null;
            try {
                source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
            }catch (Exception ex){
                // Invalid frame area: no source for this frame
            }
            return source;
        }
        return null;
    }

    public Collection<BarcodeFormat> getFormats() {
        // A null list, which is the state after construction or after setFormats(null), means the
        // shared defaults.
        if(formats == null) {
            return defaultFormats;
        }
        return formats;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Result rawResult = null;
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        int width = size.width;
        int height = size.height;

        // In portrait the luminance plane is rotated 90° clockwise so the decoder sees it
        // upright, and width and height swap. For a 640x480 frame, pixel (0,0) moves to index 479.
        // Only the first width*height bytes are rotated, and the bytes after them stay zero.
        if (DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            byte[] rotatedData = new byte[data.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++)
                    rotatedData[x * height + height - y - 1] = data[x + y * width];
            }
            // The swap keeps the crop in buildSource in step with the rotated plane: a 640x480
            // frame is handled as 480 wide and 640 high.
            int tmp = width;
            width = height;
            height = tmp;
            data = rotatedData;
        }
        PlanarYUVLuminanceSource source = buildSource(data, width, height);
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                // decodeWithState uses the readers prepared by setHints instead of setting them up
                // again for each frame.
                rawResult = reader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // ignore
            } catch (NullPointerException npe){
                //ignore
            } catch (ArrayIndexOutOfBoundsException aoe){
                //ignore
            } finally {
                // Runs after success and failure alike, so state left by this frame does not carry
                // into the next decode.
                reader.reset();
            }
        }
        if(rawResult != null) {
            stopCameraPreview();
            if(resultHandler != null) {
                resultHandler.handleResult(rawResult);
            }
        } else {
            // A one-shot callback delivers a single frame, so without re-arming here scanning
            // would stop after the first miss; after a hit it is not re-armed.
            camera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * Takes effect from the next frame because the reader is rebuilt with the new hints; null
     * returns to defaultFormats.
     */
    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
        initReader();
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }
}
