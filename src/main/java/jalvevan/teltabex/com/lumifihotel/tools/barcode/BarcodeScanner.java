/*
 * Runs a QR scan from the camera preview. openCamera opens the back camera (or the first one),
 * sets continuous focus when it is supported, registers itself as preview callback and starts the
 * preview on the SurfaceView's holder, now or once the surface appears. Each frame goes to a
 * single-thread executor unless one is still being decoded, and each decoded text is posted to the
 * ResultCallback on the UI thread. releaseCamera undoes all of this; openCamera can then be called
 * again, as it builds a new executor.
 */
package jalvevan.teltabex.com.lumifihotel.tools.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.content.ContextCompat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;

/**
 * Shows the camera preview in a SurfaceView and decodes its frames as QR codes, one frame at a
 * time on a worker thread. Every decoded text goes to the callback on the UI thread, for as long
 * as the camera stays open.
 */
public class BarcodeScanner implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final SurfaceView surfaceView;
    private final Activity activity;
    private ResultCallback resultCallback;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    /**
     * Built in each openCamera and shut down in releaseCamera; onPreviewFrame treats null as
     * closed.
     */
    private ExecutorService decoder;
    /** Set while a frame is being decoded; frames arriving meanwhile are skipped. */
    private volatile boolean decoding;
    /**
     * Used only on the decoder thread, one frame at a time.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    public BarcodeScanner(SurfaceView surfaceView, Activity activity) {
        this.surfaceView = surfaceView;
        this.activity = activity;
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public void setResultCallback(ResultCallback callback) {
        this.resultCallback = callback;
    }

    /**
     * Without the camera permission this asks for it and returns; the activity restarts the
     * scanner once it is granted. The preview starts now if the surface exists, otherwise when it
     * is created.
     */
    public void openCamera() {
        if (camera != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (activity instanceof HotelActivity) {
                ((HotelActivity) activity).requestCameraPermission();
            }
            return;
        }
        int cameraId = findCamera();
        if (cameraId < 0) {
            Log2.error("no camera to scan with");
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log2.error("could not open camera: " + e.toString());
            camera = null;
            return;
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Read back after setParameters, so the size given to the decoder is the one the camera
        // delivers.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera.setDisplayOrientation(displayOrientation(cameraId));

        decoder = Executors.newSingleThreadExecutor();
        // Cleared again because a frame queued when a previous session was shut down never ran,
        // which would leave the flag set and every new frame skipped.
        decoding = false;
        camera.setPreviewCallback(this);

        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // surfaceCreated does not fire for a surface that already exists, so the preview is
        // started here.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            startPreview(holder);
        }
    }

    public void releaseCamera() {
        // Removed first, so a later surfaceCreated cannot restart a released camera.
        surfaceView.getHolder().removeCallback(this);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (decoder != null) {
            // shutdownNow drops a queued frame; a result already posted to the UI thread is
            // filtered there by the camera null check.
            decoder.shutdownNow();
            decoder = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Only the preview stops; the camera stays open and surfaceCreated restarts the
            // preview on the new surface.
            camera.stopPreview();
        }
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log2.error("could not start camera preview: " + e.toString());
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // A frame arriving while another is decoded is dropped rather than queued, so decoding
        // never falls behind the preview.
        if (decoding || decoder == null || data == null) {
            return;
        }
        decoding = true;
        final int width = previewWidth;
        final int height = previewHeight;
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                // Cleared before posting, so the next frame can be decoded while the UI thread
                // handles this result.
                decoding = false;
                if (text != null && resultCallback != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // the scanner may have been released while the frame was decoded
                            if (camera != null && resultCallback != null) {
                                resultCallback.onBarcodeDetected(text);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The preview frames are NV21 (the default), whose first width * height bytes are the
     * luminance plane the decoder reads. Returns null when no QR code is found.
     */
    private String decode(byte[] data, int width, int height) {
        try {
            // The crop is the whole frame from 0,0, and false means the image is not mirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        } finally {
            // Clears the reader between frames, after a result and after a failure alike.
            reader.reset();
        }
    }

    /**
     * The back camera if there is one, else the first camera, or -1 without any.
     */
    private int findCamera() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // With cameras but none facing back, camera 0 is used whatever its facing.
        return count > 0 ? 0 : -1;
    }

    /**
     * Turns the preview upright for the screen's current rotation.
     */
    private int displayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, a front camera mounted at 270 with the screen at 0: (270 + 0) % 360 =
            // 270, then 360 - 270 = 90, so the preview is turned 90 degrees; the subtraction from
            // 360 offsets the front camera's mirroring.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // For example, a back camera mounted at 90: with the screen at 0 this gives 90, with it
        // rotated 90 it gives (90 - 90 + 360) % 360 = 0; adding 360 keeps the result from going
        // negative.
        return (info.orientation - degrees + 360) % 360;
    }

    public interface ResultCallback {
        void onBarcodeDetected(String text);
    }
}
