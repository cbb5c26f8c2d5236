package com.norlatia.bladesinhand;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;

/**
 * Shows the splash while the blades load, then the three blades of the chosen type side by side:
 * each slides up from the bottom edge when extended and down out of sight when retracted, and a
 * flash passes across the extended ones.
 */
public class BladeSurfaceView extends SurfaceView {

    BladeType bladeType = BladeType.METAL;
    // The size the bitmaps are scaled to; the loaders' callers halve it on OutOfMemoryError.
    int screenWidth;
    int screenHeight;
    // Pixels a frame that the flash moves across and the blades move up or down.
    int speedX;
    int speedY;
    boolean ready;
    boolean running;
    ProgressDialog loadingDialog;
    RenderThread renderThread;

    Bitmap splash;
    Bitmap metalBlade;
    Bitmap hunterBlade;
    Bitmap boneBlade;
    Bitmap flash;

    // The wanted state of blades 0 to 2, and how far each stands below fully out.
    final boolean[] extend = {true, true, true};
    final int[] drop = new int[3];
    int flashX;
    // Reused by every frame, so that drawing allocates nothing.
    final Rect frameRect = new Rect();
    final Rect flashRect = new Rect();

    public BladeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * The callback loads and draws once the surface exists; LoadTask starts the thread.
     */
    void start() {
        getHolder().addCallback(new SurfaceCallback(this));
        renderThread = new RenderThread(this);
    }

    void setBladeType(BladeType type) {
        bladeType = type;
    }

    void setExtend1(boolean extended) {
        extend[0] = extended;
    }

    void setExtend2(boolean extended) {
        extend[1] = extended;
    }

    void setExtend3(boolean extended) {
        extend[2] = extended;
    }

    boolean isRunning() {
        return running;
    }

    void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    void loadSplashBitmap() {
        splash = load(R.drawable.splash, screenWidth, screenHeight);
    }

    void recycleSplash() {
        splash = recycle(splash);
    }

    void loadMetalBitmaps() {
        metalBlade = load(R.drawable.blade_metal, screenWidth / 6, screenHeight * 2 / 3);
    }

    void recycleMetalBitmaps() {
        metalBlade = recycle(metalBlade);
    }

    void loadHunterBitmaps() {
        hunterBlade = load(R.drawable.blade_hunter, screenWidth / 6, screenHeight * 2 / 3);
    }

    void recycleHunterBitmaps() {
        hunterBlade = recycle(hunterBlade);
    }

    void loadBoneBitmaps() {
        boneBlade = load(R.drawable.blade_bone, screenWidth / 6, screenHeight * 2 / 3);
    }

    void recycleBoneBitmaps() {
        boneBlade = recycle(boneBlade);
    }

    void loadFlashBitmaps() {
        flash = load(R.drawable.flash, screenWidth / 12, screenHeight * 2 / 3);
    }

    void recycleFlashBitmaps() {
        flash = recycle(flash);
    }

    private Bitmap load(int id, int width, int height) {
        Bitmap decoded = BitmapFactory.decodeResource(getResources(), id);
        // After many halvings a size can reach 0, which createScaledBitmap refuses.
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(width, 1), Math.max(height, 1), true);
        if (scaled != decoded) decoded.recycle();
        return scaled;
    }

    private static Bitmap recycle(Bitmap bitmap) {
        if (bitmap != null) bitmap.recycle();
        return null;
    }

    /**
     * Positions come from the canvas, so bitmaps that were loaded at a halved size still fill it.
     */
    void drawFrame(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        canvas.drawColor(Color.BLACK);
        if (!ready) {
            frameRect.set(0, 0, width, height);
            if (splash != null) canvas.drawBitmap(splash, null, frameRect, null);
            return;
        }
        Bitmap blade = bladeType == BladeType.METAL ? metalBlade
                : bladeType == BladeType.HUNTER ? hunterBlade : boneBlade;
        int bladeHeight = height * 2 / 3;
        flashX = (flashX + speedX) % (width + width / 12);
        for (int i = 0; i < drop.length; i++) {
            drop[i] = extend[i] ? Math.max(drop[i] - speedY, 0) : Math.min(drop[i] + speedY, bladeHeight);
            int centre = width * (2 * i + 1) / 6;
            frameRect.set(centre - width / 12, height - bladeHeight + drop[i], centre + width / 12, height + drop[i]);
            if (blade != null) canvas.drawBitmap(blade, null, frameRect, null);
            if (extend[i] && flash != null) {
                canvas.save();
                canvas.clipRect(frameRect);
                flashRect.set(flashX - width / 12, frameRect.top, flashX, frameRect.bottom);
                canvas.drawBitmap(flash, null, flashRect, null);
                canvas.restore();
            }
        }
    }

    /**
     * Ends the render thread (setRunning wakes it if paused), waits for it, then frees the bitmaps
     * it draws.
     */
    void releaseAll() {
        running = false;
        renderThread.setRunning(false);
        try {
            renderThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recycleSplash();
        recycleMetalBitmaps();
        recycleHunterBitmaps();
        recycleBoneBitmaps();
        recycleFlashBitmaps();
    }
}
