/*
 * Loads the bitmaps for the current blade type, then the flash bitmaps, on a background thread.
 * Afterwards, on the UI thread, it dismisses the loading dialog and starts the render thread.
 * doInBackground hands off to loadBlades, and the error message it returns, null on success,
 * reaches onLoadFinished, which ignores it.
 */
package com.norlatia.bladesinhand;

import android.os.AsyncTask;

class LoadTask extends AsyncTask<String, String, String> {

    /**
     * Stays null unless an exception is caught; it then holds that exception's message and is
     * returned as the task result.
     */
    private String errorMessage;

    final BladeSurfaceView surfaceView;

    LoadTask(BladeSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    protected String loadBlades(String... params) {
        try {
            // Retry with halved dimensions while running out of memory
            for (int i = 0; i < 10; i++) {
                // At most ten attempts. A success breaks out, but after ten failures the code
                // still goes on to the sleep with no error recorded.
                try {
                    if (surfaceView.bladeType == BladeType.METAL) {
                        surfaceView.loadMetalBitmaps();
                    } else if (surfaceView.bladeType == BladeType.HUNTER) {
                        surfaceView.loadHunterBitmaps();
                    } else {
                        surfaceView.loadBoneBitmaps();
                    }

                    // The flash bitmaps come after the blade set, and a failure in either one
                    // leads to recycling both.
                    surfaceView.loadFlashBitmaps();
                    break;
                } catch (OutOfMemoryError e) {
                    // Integer halving, so 1080 x 1920 becomes 540 x 960 on the first failure and
                    // 270 x 480 on the second.
                    surfaceView.screenWidth = surfaceView.screenWidth / 2;
                    surfaceView.screenHeight = surfaceView.screenHeight / 2;
                    if (surfaceView.bladeType == BladeType.METAL) {
                        surfaceView.recycleMetalBitmaps();
                    } else if (surfaceView.bladeType == BladeType.HUNTER) {
                        surfaceView.recycleHunterBitmaps();
                    } else {
                        surfaceView.recycleBoneBitmaps();
                    }

                    surfaceView.recycleFlashBitmaps();
                }
            }

            //Keep the loading indicator up for the given number of milliseconds
            Thread.sleep(Integer.parseInt(params[0]));
        } catch (InterruptedException e) {
            e.printStackTrace();
            // A failure to parse params[0] as an int is caught by the general Exception branch
            // below.
            errorMessage = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }
        return errorMessage;
    }

    /**
     * Runs on the UI thread, and rendering starts whether or not loading failed.
     */
    protected void onLoadFinished(String result) {
        surfaceView.dismissLoading();

        // Once ready is set, later surfaceCreated calls resume this render thread instead of
        // loading again.
        surfaceView.running = true;
        surfaceView.ready = true;
        surfaceView.renderThread.setRunning(true);
        // A Thread can be started only once, so this may run only once per render thread.
        surfaceView.renderThread.start();
    }

    @Override
    protected String doInBackground(String... params) {
        return loadBlades(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onLoadFinished(result);
    }


}
