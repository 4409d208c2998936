package com.zalrera.plugins.ocr;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's live preview on a surface. CustomCameraActivity opens, configures and releases
 * the camera; this view only hands its surface to the camera while the surface exists.
 */
public class CustomCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CustomCameraPreview";
    private final Camera camera;

    public CustomCameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The overlay is drawn for portrait, so the preview is turned to match.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Camera preview could not start", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        try {
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Camera preview could not restart", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity stops and releases the camera in onPause.
    }
}
