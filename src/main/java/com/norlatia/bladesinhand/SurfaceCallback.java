/*
 * Handles the drawing surface's lifecycle. On a creation before loading has finished, it loads the
 * splash bitmap, may show a loading dialog and start a LoadTask, and draws one frame. Once ready
 * is set, a creation only resumes the render thread. Destruction dismisses the dialog and pauses
 * that thread.
 */
package com.norlatia.bladesinhand;

import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

class SurfaceCallback implements SurfaceHolder.Callback {

    final BladeSurfaceView surfaceView;

    SurfaceCallback(BladeSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {

        // Integer division, redone on each creation: a 1080-wide, 1920-high view gives speedX 9
        // and speedY 174.
        surfaceView.speedX = (surfaceView.getWidth() / 110);
        surfaceView.speedY = (surfaceView.getHeight() / 11);

        if (!surfaceView.ready) {
            // Retry with halved dimensions while running out of memory
            for (int i = 0; i < 10; i++) {
                // Up to ten attempts, halving the stored dimensions after each OutOfMemoryError.
                try {
                    surfaceView.loadSplashBitmap();
                    break;
                } catch (OutOfMemoryError e) {
                    surfaceView.screenWidth = surfaceView.screenWidth / 2;
                    surfaceView.screenHeight = surfaceView.screenHeight / 2;
                    surfaceView.recycleSplash();
                }
            }

            // The "5" given to LoadTask is the number of milliseconds it sleeps after loading,
            // before this dialog is dismissed.
            if (!surfaceView.running) {
                //Show progress dialog
                surfaceView.loadingDialog = ProgressDialog.show(surfaceView.getContext(), "Loading Blades",
                        "Please wait...", true, false, null);
                //Load resources in background thread
                new LoadTask(surfaceView).execute("5");
            }

            // Draws the splash once, since the render thread has not started yet.
            Canvas c = surfaceView.getHolder().lockCanvas();
            if (c != null) {
                // RenderThread locks the same holder while drawing.
                synchronized (surfaceView.getHolder()) {
                    surfaceView.drawFrame(c);
                }
                surfaceView.getHolder().unlockCanvasAndPost(c);
            }
        } else {
            // Wakes the thread from the pause set in surfaceDestroyed.
            surfaceView.renderThread.resumeRendering();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceView.dismissLoading();

        // pause the render thread so it stops drawing to the Surface
        surfaceView.renderThread.pause();
    }
}
