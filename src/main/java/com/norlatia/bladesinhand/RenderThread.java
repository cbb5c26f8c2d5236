package com.norlatia.bladesinhand;

import android.graphics.Canvas;

/**
 * Draws frames until setRunning(false); pause blocks the loop on lock without ending the thread.
 */
public class RenderThread extends Thread {

    private volatile boolean running;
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
        // Under lock with a notify, so a paused loop wakes and sees it must end.
        synchronized(lock) {
            this.running = running;
            lock.notifyAll();
        }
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
                // A loop rather than if, so paused is checked again after a spurious wakeup; a stop
                // or an interrupt ends the wait.
                while(paused && running) {
                    try {
                        lock.wait();
                    } catch(InterruptedException e) {
                        return;
                    }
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
