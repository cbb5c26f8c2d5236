/*
 * Drives BladeActivity under Robolectric from the launcher's button onward, checking the splash
 * and blade drawing, touch toggling, accelerometer slashes, the ambient loop, the menu items, the
 * sensitivity dialog and teardown. The background load runs on a paused executor, so each test
 * decides when it finishes. The surface callbacks are called by hand through the fake surface
 * holder. Frames are drawn straight onto bitmaps and sampled one pixel at a time. The controller
 * of every opened activity is kept, so tearDown can destroy any that a test left alive, which also
 * ends its render thread.
 */
package com.norlatia.bladesinhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.util.concurrent.PausedExecutorService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BladeActivityTest {

    /**
     * The exact colours expected at the sampled pixels for each blade type and for the splash;
     * getPixel is compared with equality, so nothing near these colours passes.
     */
    static final int METAL_COLOUR = Color.rgb(150, 170, 200);
    static final int BONE_COLOUR = Color.rgb(240, 230, 200);
    static final int HUNTER_COLOUR = Color.rgb(190, 40, 30);
    static final int SPLASH_COLOUR = Color.rgb(224, 176, 48);

    /**
     * AsyncTask work queues here until runAll, so a test can look at the state between the loading
     * dialog appearing and the load finishing.
     */
    final PausedExecutorService background = new PausedExecutorService();
    final List<ActivityController<BladeActivity>> controllers = new ArrayList<>();
    SensorManager sensorManager;
    Sensor accelerometer;
    Intent launched;
    BladeActivity activity;
    BladeSurfaceView view;

    @Before
    public void setUp() {
        // Every sound reports a 100 ms duration and no preparation delay, so sounds start at once
        // and have ended after the main looper idles a second, as
        // swingsSlashWithASoundAndAVibration relies on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no accelerometer of its own; adding one gives the activity a sensor to
        // register on and gives read() listeners to deliver to.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        for (ActivityController<BladeActivity> controller : controllers) {
            // Tests that destroy their activity themselves are skipped here, so no activity is
            // destroyed twice.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    /** Presses the launcher's button for the type and opens the blade screen it starts. */
    BladeActivity open(String type) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's buttons are found by tag, and the same tag travels as the bladeType
        // extra, so open("bone") both clicks that button and asks for that type.
        launcher.getWindow().getDecorView().findViewWithTag(type).performClick();
        launched = shadowOf(launcher).getNextStartedActivity();
        // setup() takes the activity through create, start and resume with the launcher's own
        // intent, so the extra arrives exactly as the launcher set it.
        ActivityController<BladeActivity> controller = Robolectric.buildActivity(BladeActivity.class, launched).setup();
        controllers.add(controller);
        activity = controller.get();
        view = activity.surfaceView;
        return activity;
    }

    void createSurface() {
        // No real surface exists here, so every callback registered on the fake holder is called
        // directly with the view's holder.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    void destroySurface() {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(view.getHolder());
        }
    }

    /** The surface comes up and the background load finishes. */
    void load() {
        // Order matters: creating the surface queues the load, runAll does the background part,
        // and idling the main looper runs its completion, which the tests expect to dismiss the
        // dialog and start rendering.
        createSurface();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Bitmap frame(int frames) {
        // All frames draw onto one bitmap, and each drawFrame call moves the flash and the blades
        // one step, so frame(12) shows the state after twelve steps of movement.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) view.drawFrame(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour near the bottom of blade 0, 1 or 2. */
    int bladePixel(Bitmap frame, int blade) {
        // x is drawFrame's own blade centre, width × (2i + 1) / 6, so 240 for blade 1 on a
        // 480-pixel width. y sits 5 pixels above the bottom, which an extended blade covers and a
        // retracted one, pushed down a whole blade height, leaves black.
        return frame.getPixel(frame.getWidth() * (2 * blade + 1) / 6, frame.getHeight() - 5);
    }

    void touch(int action, float x, float y) {
        // Events go through the content view's dispatch, so whatever touch handling the activity
        // installs beneath it receives them as from a screen.
        activity.findViewById(android.R.id.content).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void tap() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
    }

    /**
     * A positive dy moves the finger down, which the tests expect to retract the blade under it; a
     * negative dy extends it.
     */
    void swipe(float x, float dy) {
        float y = view.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y + dy);
        touch(MotionEvent.ACTION_UP, x, y + dy);
    }

    MediaPlayer player(String name) {
        // The sound players are read by field name, so renaming a field in BladeActivity breaks
        // these lookups only when the test runs.
        return ReflectionHelpers.getField(activity, name);
    }

    void assertExtended(boolean... expected) {
        for (int i = 0; i < expected.length; i++) {
            // Both the activity's state and the state the view draws are checked, so a toggle that
            // updates only one of them fails.
            assertEquals("blade " + i, expected[i], activity.extended[i]);
            assertEquals("drawn blade " + i, expected[i], view.extend[i]);
        }
    }

    @Test
    public void launcherOpensTheChosenBladeScreen() {
        open("hunter");
        assertEquals(BladeActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals("hunter", launched.getStringExtra("bladeType"));
        assertEquals(BladeType.HUNTER, activity.bladeType);
        assertEquals(BladeType.HUNTER, view.bladeType);
    }

    @Test
    public void surfaceLoadsTheTypesBladesBehindTheLoadingDialog() {
        open("bone");
        createSurface();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading Blades", shadowOf(loading).getTitle());
        assertTrue(loading.isShowing());
        Bitmap splash = frame(1);
        // Height / 4 lies above every blade, whose top is at height − height × 2 / 3 = height / 3,
        // so this point shows the splash before loading and black afterwards.
        assertEquals(SPLASH_COLOUR, splash.getPixel(splash.getWidth() / 2, splash.getHeight() / 4));
        assertFalse(view.isRunning());

        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
        assertTrue(view.isRunning());
        assertTrue(view.renderThread.isAlive());
        // Only the chosen type's bitmaps are expected to load, so the metal ones stay null on a
        // bone screen.
        assertNull(view.metalBlade);
        Bitmap blades = frame(1);
        assertEquals(Color.BLACK, blades.getPixel(blades.getWidth() / 2, blades.getHeight() / 4));
        for (int blade = 0; blade < 3; blade++) assertEquals(BONE_COLOUR, bladePixel(blades, blade));
    }

    @Test
    public void tapRetractsAllWhenAllAreOutElseExtendsAll() {
        open("bone");
        load();
        tap();
        assertExtended(false, false, false);
        assertTrue(player("boneCloseSound").isPlaying());

        // x = 10 lies in the first sixth, so the upward swipe extends only blade 0, leaving a
        // mixed state; the next tap must then extend all.
        swipe(10, -50);
        assertExtended(true, false, false);
        tap();
        assertExtended(true, true, true);
        assertTrue(player("boneOpenSound").isPlaying());
        assertFalse(player("boneCloseSound").isPlaying());

        // A two-finger tap toggles once, and a cancelled touch toggles nothing.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_POINTER_DOWN, 100, 100);
        touch(MotionEvent.ACTION_POINTER_UP, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertExtended(false, false, false);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_CANCEL, 100, 100);
        assertExtended(false, false, false);
    }

    @Test
    public void swipesMoveTheBladeUnderTheFinger() {
        open("metal");
        load();
        int width = view.getWidth();
        // width / 6 is blade 0's centre; twelve frames then give it time to slide out of sight
        // while blades 1 and 2 stay drawn.
        swipe(width / 6f, 50);
        assertExtended(false, true, true);
        assertTrue(player("metalCloseSound").isPlaying());
        Bitmap retracted = frame(12);
        assertEquals(Color.BLACK, bladePixel(retracted, 0));
        assertEquals(METAL_COLOUR, bladePixel(retracted, 1));
        assertEquals(METAL_COLOUR, bladePixel(retracted, 2));
        swipe(width / 6f, -50);
        assertExtended(true, true, true);
        assertEquals(METAL_COLOUR, bladePixel(frame(12), 0));

        // The width from the metal screen is reused, which holds as both screens get the same size
        // under Robolectric.
        open("hunter");
        load();
        // For the hunter type a swipe at 0.6 of the width retracts blade 2, not the middle one, as
        // the type changes how swipes map to blades.
        swipe(width * 0.6f, 50);
        assertExtended(true, true, false);
        assertEquals(HUNTER_COLOUR, bladePixel(frame(1), 1));
    }

    void read(float x, float y, float z, long nanos) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, z}).setTimestamp(nanos).build());
    }

    /** Two readings at rest, then one far from the oldest of them. */
    void swing(float size, long nanos) {
        read(0, 0, 9.8f, nanos - 2000);
        read(0, 0, 9.8f, nanos - 1000);
        read(size, size, 9.8f - size, nanos);
    }

    boolean slashPlaying() {
        for (MediaPlayer sound : activity.slashSounds) if (sound.isPlaying()) return true;
        return false;
    }

    @Test
    public void swingsSlashWithASoundAndAVibration() {
        open("metal");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // No load() is needed here: slashes come from sensor readings, and the blades start
        // extended.
        swing(30, 1_000_000_000L);
        assertEquals(1, activity.swipeCount);
        assertTrue(slashPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());

        // Idling one second outlasts the 100 ms sound and the 100 ms vibration, so the second
        // swing is seen to restart both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(slashPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        swing(30, 1_300_000_000L);
        assertEquals(2, activity.swipeCount);
        assertTrue(slashPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void slashNeedsABigEnoughSwingTheDelayAndAnExtendedBlade() {
        open("metal");
        // A size of 5 gives a swing of 15, below the threshold at the default sensitivity of 50.
        swing(5, 1_000_000_000L);
        assertEquals(0, activity.swipeCount);
        swing(30, 2_000_000_000L);
        // Only 0.1 s after the slash before it, this swing falls inside the hit delay, so the
        // count stays at 1.
        swing(30, 2_100_000_000L);
        assertEquals(1, activity.swipeCount);

        // A swing of 3 x 15 passes the threshold at sensitivity 100 but not at 0.
        activity.sensitivity = 0;
        swing(15, 3_000_000_000L);
        assertEquals(1, activity.swipeCount);
        activity.sensitivity = 100;
        swing(15, 4_000_000_000L);
        assertEquals(2, activity.swipeCount);

        // All blades are out, so toggleAll retracts every one of them, and even a big swing no
        // longer slashes.
        activity.toggleAll();
        swing(30, 5_000_000_000L);
        assertEquals(2, activity.swipeCount);
    }

    @Test
    public void ambientLoopStartsOnceTheExtendSoundHasEnded() {
        open("metal");
        // Retracting then extending blade 0 counts as a fresh extension, after which the loop
        // waits extendSoundTicks readings before starting.
        activity.setExtended(0, false);
        activity.setExtended(0, true);
        read(0, 0, 9.8f, 1);
        assertFalse(activity.ambientSound.isPlaying());
        for (int i = 1; i < AccelerometerListener.extendSoundTicks; i++) read(0, 0, 9.8f, 1 + i);
        assertTrue(activity.ambientSound.isPlaying());
        assertTrue(activity.ambientSound.isLooping());

        activity.toggleAll();
        // The test expects retracting to stop the loop, and further readings with no blade out not
        // to restart it.
        for (int i = 0; i < AccelerometerListener.extendSoundTicks; i++) read(0, 0, 9.8f, 20 + i);
        assertFalse(activity.ambientSound.isPlaying());
    }

    @Test
    public void touchMenuItemTurnsTouchOffAndOn() {
        open("metal");
        load();
        // Touch starts enabled, so the first click disables it, the title then offers to enable
        // it, and a tap changes nothing.
        shadowOf(activity).clickMenuItem(R.id.enable_touch);
        assertEquals("Enable Touch", shadowOf(activity).getOptionsMenu().findItem(R.id.enable_touch).getTitle());
        tap();
        assertExtended(true, true, true);

        shadowOf(activity).clickMenuItem(R.id.enable_touch);
        assertEquals("Disable Touch", shadowOf(activity).getOptionsMenu().findItem(R.id.enable_touch).getTitle());
        tap();
        assertExtended(false, false, false);
    }

    SeekBar openSensitivityDialog() {
        shadowOf(activity).clickMenuItem(R.id.sensitivity);
        LinearLayout layout = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The dialog's view is a LinearLayout with the seek bar as its first child.
        return (SeekBar) layout.getChildAt(0);
    }

    void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work that the button click posts to the main thread before the test
        // checks its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sensitivityDialogSetsCancelsAndKeepsTheValue() {
        open("metal");
        SeekBar bar = openSensitivityDialog();
        // Nothing is stored yet, so the bar shows the default of 50.
        assertEquals(50, bar.getProgress());
        bar.setProgress(80);
        assertEquals(80, activity.sensitivity);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(50, activity.sensitivity);

        openSensitivityDialog().setProgress(20);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(20, activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE).getInt("sensitivity", 0));
        // Opening a fresh screen reads the stored 20 back, showing that Ok persisted it.
        assertEquals(20, open("metal").sensitivity);
    }

    @Test
    public void surfaceLossPausesRenderingAndPauseStopsTheAccelerometer() throws InterruptedException {
        open("metal");
        load();
        Dialog loading = ShadowDialog.getLatestDialog();
        destroySurface();
        // With the surface gone the thread is expected to wait on its lock, which shows as
        // WAITING, and to sleep between frames again, which shows as TIMED_WAITING, once the
        // surface returns.
        awaitState(Thread.State.WAITING);
        createSurface();
        awaitState(Thread.State.TIMED_WAITING);
        // The returning surface shows no second loading dialog, as the bitmaps are already loaded.
        assertSame(loading, ShadowDialog.getLatestDialog());

        SensorEventListener listener = ReflectionHelpers.getField(activity, "sensorListener");
        controllers.get(0).pause();
        // Pausing must unregister the same listener that resume registers again, so the
        // accelerometer stops while the screen is away.
        assertFalse(shadowOf(sensorManager).hasListener(listener));
        controllers.get(0).resume();
        assertTrue(shadowOf(sensorManager).hasListener(listener));

        // Stopping a paused render thread ends it without a resume.
        destroySurface();
        awaitState(Thread.State.WAITING);
        // setRunning(false) is expected to wake the waiting thread, so join ends within its
        // two-second limit.
        view.renderThread.setRunning(false);
        view.renderThread.join(2000);
        assertFalse(view.renderThread.isAlive());
    }

    /** The render thread waits on its lock while paused and sleeps between frames while drawing. */
    void awaitState(Thread.State state) throws InterruptedException {
        // Polls for up to 1000 × 5 ms = 5 s, as the thread reaches each state on its own schedule.
        for (int i = 0; i < 1000 && view.renderThread.getState() != state; i++) Thread.sleep(5);
        assertEquals(state, view.renderThread.getState());
    }

    // The render thread is paused, as the surface goes before onDestroy; a thread left waiting hangs it.
    @Test(timeout = 20000)
    public void closeEndsRenderingAndFreesBitmapsAndSounds() throws InterruptedException {
        open("hunter");
        load();
        Bitmap blade = view.hunterBlade;
        Bitmap flash = view.flash;
        Bitmap splash = view.splash;
        // A helper is set so its clearing by onDestroy can be seen afterwards.
        activity.helper = new com.norlatia.bladesinhand.billing.BillingHelper();
        destroySurface();
        awaitState(Thread.State.WAITING);
        controllers.get(0).pause().stop().destroy();

        assertFalse(view.renderThread.isAlive());
        assertTrue(blade.isRecycled() && flash.isRecycled() && splash.isRecycled());
        assertNull(view.hunterBlade);
        // END is the state a player reaches once released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.ambientSound).getState());
        for (MediaPlayer sound : activity.slashSounds) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        }
        // The metal open sound is released too on a hunter screen, so every type's sounds are
        // loaded and then freed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player("metalOpenSound")).getState());
        assertNull(activity.helper);
    }
}
