// Stand-in for com.google.android.gms.vision.CameraSource of Google Play services Vision (not served
// by Maven Central). The camera is a device: this stand-in takes its frames from the image file
// named by the system property "vision.camera.image" (PNG or JPEG), reads it again about three
// times a second while started, and hands each frame to the detector. Only the members called.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

public class CameraSource {
    public static final String IMAGE_PROPERTY = "vision.camera.image";

    private final Detector<?> detector;
    private Thread frameThread;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || !new File(path).canRead())
            throw new IOException("no camera image (set " + IMAGE_PROPERTY + ")");
        stop();
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                Bitmap image = BitmapFactory.decodeFile(path);
                if (image != null)
                    detector.receiveFrame(new Frame.Builder().setBitmap(image).build());
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "CameraSource");
        frameThread = thread;
        thread.start();
        return this;
    }

    public synchronized void stop() {
        if (frameThread != null)
            frameThread.interrupt();
        frameThread = null;
    }

    public void release() {
        stop();
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        // The image file has no focus, facing or size to choose, so these three only keep the chain.
        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
