package com.norlatia.bladesinhand;

import android.graphics.Canvas;

/**
 * Draws frames until setRunning(false); pause blocks the loop on lock without ending the thread.
 */
public class RenderThread extends Thread {

    private boolean running;
    private boolean paused;
    private int frameDelay;
    private Object lock;
    BladeSurfaceView surfaceView;


    public RenderThread(BladeSurfaceView surfaceView) {
        running = false;
        paused = false;
        frameDelay = 5; //In milliseconds
        
        lock = new Object();
        this.surfaceView = surfaceView;
    }

    public void pause() {
        synchronized(lock) {
            paused = true;
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void resumeRendering() {
        synchronized(lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (running) {
            //Block while paused
            synchronized(lock) {
                // A loop rather than if, so paused is checked again after an interrupt or spurious
                // wakeup.
                while(paused) {
                    try {
                        lock.wait();
                    } catch(InterruptedException e) {}
                }
            }

            Canvas c = surfaceView.getHolder().lockCanvas();
            // lockCanvas may return null when no surface is available; that frame is skipped.
            if (c != null) {
                synchronized (surfaceView.getHolder()) {
                    surfaceView.drawFrame(c);
                }
                surfaceView.getHolder().unlockCanvasAndPost(c);
            }

            try {
                // The 5 ms delay allows at most about 200 frames per second, less the time spent
                // drawing.
                sleep(frameDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
