/*
 * Draws a camera's live preview into this SurfaceView. The constructor registers the view as its
 * own holder callback, so the preview starts when the surface is created. Each time the surface
 * changes, the preview is stopped and started again on the holder. Failures in either step are
 * only logged and leave no preview. The camera is passed in and is never released here.
 */
package com.norlabex.sgsweather;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the live preview of the camera it is given.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Belongs to the caller and is used by every surface callback, so it has to stay open while
     * the view is attached.
     */
    private final Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        // Without this registration none of the callbacks below runs, and the preview never
        // starts.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The sensor is landscape; the screen and the captured photo are portrait.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.d("CameraPreview", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // A change can arrive before any surface exists, and restarting then would leave the
        // preview with nothing to draw on.
        if (holder.getSurface() == null) return;
        try {
            // The preview is stopped first so that the display can be set again on the changed
            // surface.
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.d("CameraPreview", "Error restarting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity releases the camera.
    }
}
