/*
 * Runs a screen showing three blades. Touch gestures and an accelerometer listener extend or
 * retract them, with matching open, close, ambient and slash sounds. onCreate loads every
 * MediaPlayer, picks the blade type from the launching intent's "bladeType" extra, measures the
 * screen and reads the saved sensitivity. It then calls registerSensor, which starts the surface
 * view and attaches the accelerometer and touch listeners. The extended array is the shared state:
 * toggleAll and setExtended update it, silence playing sounds through pauseSounds, start the
 * extend or retract clip, and push each flag to BladeSurfaceView. onDestroy releases the view,
 * every player and the billing helper.
 */
package com.norlatia.bladesinhand;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norlatia.bladesinhand.billing.BillingHelper;

import java.util.Random;

public class BladeActivity extends Activity implements View.OnTouchListener {
	static int hitDelayNanos = 200000000;
	static float swipeThreshold = 70f;

	// Constants
	final int soundCount = 13;
	/**
	 * Sizes the extended array, but toggleAll, setExtended and onTouch address indices 0 to 2
	 * directly, so changing this count means changing them too.
	 */
	final int bladeCount = 3;

	BillingHelper helper;
	// Whether each blade is currently extended
	boolean[] extended = new boolean[bladeCount];
	MediaPlayer ambientSound;
	private MediaPlayer extendSound;
	private MediaPlayer retractSound;
	private MediaPlayer metalOpenSound;
	private MediaPlayer boneOpenSound;
	private MediaPlayer metalCloseSound;
	private MediaPlayer boneCloseSound;
	/**
	 * onCreate fills indices 0 through 12 one by one, while pauseSounds and releaseSounds walk the
	 * whole array, so every slot must hold a player before either runs.
	 */
	MediaPlayer[] slashSounds = new MediaPlayer[soundCount];
	private SensorManager sensorManager;
	private int screenWidth = 0;
	private int screenHeight = 0;
	long lastEventTime = 0;
	long elapsedX = 0;
	long elapsedY = 0;
	long elapsedZ = 0;
	float sensorValue = 0;
	// Is touch down currently occurring
	private boolean touchDown = false;
	Random random = new Random();
	int swipeCount = 0;
	int extendTicks = 0;
	float[] xBuffer = new float[3];
	float[] yBuffer = new float[3];
	float[] zBuffer = new float[3];
	int xIndex = 0;
	int yIndex = 0;
	int zIndex = 0;
	BladeType bladeType = BladeType.METAL;
	Vibrator vibrator;
	private int touchStartY;
	private Menu menu;
	/**
	 * Location where we are drawing our image.
	 */
	BladeSurfaceView surfaceView;

	private com.google.android.gms.ads.f adView = null;
	private boolean adsRequested = false;
	private boolean adLoaded = false;
	private boolean touchEnabled = true;
	private String bladeTypeName = null;
	private int shortDelay = 300;
	private int longDelay = 2000;
	/**
	 * Default used until the "sensitivity" preference is read in onCreate; it also sets the seek
	 * bar's starting position in the sensitivity dialog.
	 */
	int sensitivity = 50;
	final String prefsName = "MyPrefsFile";
	final String removeAdsKey = "remove_ads";
	final String adsRemovedKey = "ads_removed";
	private boolean sensorRegistered = false;

	/**
	 * Built once with this activity; registered in registerSensor and onResume, unregistered in
	 * onPause.
	 */
	private final SensorEventListener sensorListener = new AccelerometerListener(this);

	/**
	 * Retracts only when all three blades are out; any mix extends all three, e.g. with only blade
	 * 1 retracted the next call extends every blade.
	 */
	public void toggleAll() {

		if (extended[0] && extended[1] && extended[2]) {
			extended[2] = extended[1] = extended[0] = false;
			pauseSounds();
			retractSound.start();
			
		} else {
			extended[2] = extended[1] = extended[0] = true;
			pauseSounds();
			extendSound.start();
		}
		surfaceView.setExtend1(extended[0]);
		surfaceView.setExtend2(extended[1]);
		surfaceView.setExtend3(extended[2]);
	}
	
	/**
	 * A sound plays only when the flag actually changes, so repeating a request is silent but
	 * still re-sends the flag to the view. An index outside 0 to 2 throws at extended[blade].
	 */
	public void setExtended(int blade, boolean extend) {
		if (extend && !extended[blade]) {
			extended[blade] = true;
			// Extending restarts the tick counter at zero.
			extendTicks = 0;
			pauseSounds();
			extendSound.start();
		} else if (!extend && extended[blade]) {
			extended[blade] = false;
			pauseSounds();
			retractSound.start();
		}
		switch (blade) {
		case 0:
			surfaceView.setExtend1(extended[blade]);
			break;
		case 1:
			surfaceView.setExtend2(extended[blade]);
			break;
		case 2:
			surfaceView.setExtend3(extended[blade]);
			break;
		}
	}
	
	/**
	 * Each playing clip is paused and rewound to the start, so the next start() plays it from the
	 * beginning instead of resuming mid-clip. extendSound and retractSound point at these same
	 * open and close players, so they are covered too.
	 */
	protected void pauseSounds() {
		if (this.metalOpenSound.isPlaying()) {
			this.metalOpenSound.pause();
			this.metalOpenSound.seekTo(0);
		}
		if (this.metalCloseSound.isPlaying()) {
			this.metalCloseSound.pause();
			this.metalCloseSound.seekTo(0);
		}
		if (this.boneOpenSound.isPlaying()) {
			this.boneOpenSound.pause();
			this.boneOpenSound.seekTo(0);
		}
		if (this.boneCloseSound.isPlaying()) {
			this.boneCloseSound.pause();
			this.boneCloseSound.seekTo(0);
		}
		if (this.ambientSound.isPlaying()) {
			this.ambientSound.pause();
			this.ambientSound.seekTo(0);
		}
		for (int index = 0; index < slashSounds.length; index++) {
			if (this.slashSounds[index].isPlaying()) {
				this.slashSounds[index].pause();
				this.slashSounds[index].seekTo(0);
			}
		}
	}

	/**
	 * Players are unusable after release, so this must run only once, at the end of the activity's
	 * life in onDestroy.
	 */
	protected void releaseSounds() {
		if (this.metalOpenSound.isPlaying()) {
			this.metalOpenSound.stop();
		}
		this.metalOpenSound.release();
		if (this.metalCloseSound.isPlaying()) {
			this.metalCloseSound.stop();
		}
		this.metalCloseSound.release();
		if (this.boneOpenSound.isPlaying()) {
			this.boneOpenSound.stop();
		}
		this.boneOpenSound.release();
		if (this.boneCloseSound.isPlaying()) {
			this.boneCloseSound.stop();
		}
		this.boneCloseSound.release();
		if (this.ambientSound.isPlaying()) {
			this.ambientSound.stop();
		}
		this.ambientSound.release();
		for (int index = 0; index < slashSounds.length; index++) {
			if (this.slashSounds[index].isPlaying()) {
				this.slashSounds[index].stop();
			}
			this.slashSounds[index].release();
		}
	}

	@SuppressLint("NewApi")
	/* Called when the activity is first created. */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_surface_view);
		
		// All blades start extended, so the first tap through toggleAll retracts them.
		this.extended[2] = this.extended[1] = this.extended[0] = true;
		// Lets the hardware volume keys adjust the music stream these players use.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		metalOpenSound = MediaPlayer.create(this, R.raw.metal_open);
		metalCloseSound = MediaPlayer.create(this, R.raw.metal_close);
		boneOpenSound = MediaPlayer.create(this, R.raw.bone_open);
		boneCloseSound = MediaPlayer.create(this, R.raw.bone_close);
		ambientSound = MediaPlayer.create(this, R.raw.ambient_lp);
		slashSounds[0] = MediaPlayer.create(this, R.raw.slash_1);
		slashSounds[1] = MediaPlayer.create(this, R.raw.slash_2);
		slashSounds[2] = MediaPlayer.create(this, R.raw.slash_3);
		slashSounds[3] = MediaPlayer.create(this, R.raw.slash_4);
		slashSounds[4] = MediaPlayer.create(this, R.raw.slash_5);
		slashSounds[5] = MediaPlayer.create(this, R.raw.slash_6);
		slashSounds[6] = MediaPlayer.create(this, R.raw.slash_7);
		slashSounds[7] = MediaPlayer.create(this, R.raw.slash_8);
		slashSounds[8] = MediaPlayer.create(this, R.raw.slash_9);
		slashSounds[9] = MediaPlayer.create(this, R.raw.slash_10);
		slashSounds[10] = MediaPlayer.create(this, R.raw.slash_11);
		slashSounds[11] = MediaPlayer.create(this, R.raw.slash_12);
		slashSounds[12] = MediaPlayer.create(this, R.raw.slash_13);
		// "metal" and "hunter" select their types; any other value falls back to BONE.
		String bladeString = this.getIntent().getStringExtra("bladeType");
		if (bladeString.equals("metal")) {
			bladeType = BladeType.METAL;
		} else if (bladeString.equals("hunter")) {
			bladeType = BladeType.HUNTER;
		} else {
			bladeType = BladeType.BONE;
		}
		// HUNTER shares the metal clips; only BONE uses the bone clips.
		if (bladeType == BladeType.METAL || bladeType == BladeType.HUNTER) {
			extendSound = metalOpenSound;
			retractSound = metalCloseSound;
		} else {
			extendSound = boneOpenSound;
			retractSound = boneCloseSound;
		}
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Display display = getWindowManager().getDefaultDisplay();
		// Point-based getSize exists from API 13; older devices use the width and height getters.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point point = new Point();
		    display.getSize(point);
		    this.screenWidth = point.x;
		    this.screenHeight = point.y;
		} else {
			this.screenWidth = display.getWidth();
			this.screenHeight = display.getHeight();
		}
		this.surfaceView = findViewById(R.id.blade_surface);
		
		// Restore preferences
	    SharedPreferences settings = this.getSharedPreferences(prefsName, MODE_PRIVATE);
	    // Falls back to 50 when no value was saved.
	    sensitivity = settings.getInt("sensitivity", 50);
		
		this.registerSensor();
	}
	
	/**
	 * The flag makes the view start and listener setup happen once; nothing here resets it, so
	 * later calls from onResume skip the body.
	 */
	private void registerSensor() {
		if (!sensorRegistered) {
			sensorRegistered = true;
			surfaceView.start();
			surfaceView.setBladeType(bladeType);
			sensorManager.registerListener(sensorListener, 
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			// Touch is attached to the content root, so gestures anywhere on the screen reach
			// onTouch.
			findViewById(android.R.id.content).setOnTouchListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.blade, menu);
		// Kept so onOptionsItemSelected can retitle the touch item later.
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // The view and players are released after the superclass call; the helper is nulled so a
        // repeated dispose cannot happen.
        surfaceView.releaseAll();
        releaseSounds();
        if (helper != null) helper.dispose();
        helper = null;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.enable_touch:
			// The title names the action the next tap performs, e.g. while touch is enabled it
			// reads "Disable Touch".
			touchEnabled = !touchEnabled;
			MenuItem touchItem = menu.findItem(R.id.enable_touch);
			if (touchEnabled)
				touchItem.setTitle("Disable Touch");
			else
				touchItem.setTitle("Enable Touch");
			return true;
		case R.id.sensitivity:

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Sensitivity");

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView tvMsg = new TextView(this);
			tvMsg.setText("Sensor Sensitivity");
			tvMsg.setPadding(10, 10, 10, 10);
			SeekBar seekBar = new SeekBar(this);
		  	// Starts at the current sensitivity; the seek, Ok and Cancel listeners each receive
		  	// this activity to read or change that value.
		  	seekBar.setProgress(sensitivity);
		  	
		  	layout.addView(seekBar);
			layout.addView(tvMsg); 
			alert.setView(layout);

			seekBar.setOnSeekBarChangeListener(new SensitivitySeekListener(this));
			
			alert.setPositiveButton("Ok", new SaveSensitivityListener(this));

			alert.setNegativeButton("Cancel", new LoadSensitivityListener(this));

			alert.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// Unregistering stops sensor callbacks while the screen is paused.
		sensorManager.unregisterListener(sensorListener);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(sensorListener, 
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		this.registerSensor();
	}
    
	/* OnTouch activated code */
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true even when ignoring the event, so the touch is still consumed.
		if (!surfaceView.isRunning() || !touchEnabled) return true;
		int eventX = (int)event.getX();
        int eventY = (int)event.getY();
        try {
	        switch (event.getActionMasked()) {
	        
	        case MotionEvent.ACTION_POINTER_DOWN:
	        case MotionEvent.ACTION_DOWN:
	        	// Start height of the gesture; ACTION_MOVE compares against it to detect a
	        	// vertical swipe.
	        	this.touchStartY = eventY;
	        	touchDown = true;
	        	break;
	        case MotionEvent.ACTION_POINTER_UP:
	        case MotionEvent.ACTION_UP:
	        	// touchDown is still true only if no swipe cleared it, so a plain tap toggles all
	        	// blades while a swipe does not.
	        	if (touchDown) {
		        	this.toggleAll();
	        	}
	        	// Falls through: a lifted or cancelled touch must not toggle again.
	        case MotionEvent.ACTION_CANCEL:
	        	touchDown = false;
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	if (touchDown) {
		        	// Threshold uses integer division, e.g. a 1400-pixel-high screen gives 20
		        	// pixels. Moving down (Y grows) retracts a blade; moving up past the same
		        	// distance extends one. Clearing touchDown makes one swipe act only once.
		        	if (eventY - this.touchStartY > this.screenHeight / 70) {
		        		touchDown = false;
		        		if (this.bladeType == BladeType.METAL ||
		        				this.bladeType == BladeType.BONE) {
		        			// Splits the width into thirds, e.g. at 1080 pixels x below 360 picks
		        			// blade 0, below 720 blade 1, otherwise blade 2.
		        			if (eventX < this.screenWidth / 3) {
		            			setExtended(0, false);
		            		} else if (eventX < this.screenWidth * 2 / 3) {
		            			setExtended(1, false);
		            		} else {
		            			setExtended(2, false);
		            		}
		        		} else {
			        		// HUNTER splits the width in halves, e.g. at 1080 pixels x below 540
			        		// picks blade 0, otherwise blade 2; blade 1 is never changed by a
			        		// swipe.
			        		if (eventX < this.screenWidth / 2) {
		            			setExtended(0, false);
		            		} else {
		            			setExtended(2, false);
		            		}
		        		}
		        	} else if (eventY - this.touchStartY < -(this.screenHeight / 70)) {
		        		this.touchDown = false;
		        		if (this.bladeType == BladeType.METAL ||
		        				this.bladeType == BladeType.BONE) {
			        		// Same thirds as the retract branch, now extending the blade under the
			        		// finger.
			        		if (eventX < this.screenWidth / 3) {
			            			setExtended(0, true);
		            		} else if (eventX < this.screenWidth * 2 / 3) {
			            			setExtended(1, true);
		            		} else {
			            		setExtended(2, true);
		            		}
		        		} else {
			        		// Same halves as for retracting, so a HUNTER swipe can only extend
			        		// blade 0 or blade 2.
			        		if (eventX < this.screenWidth / 2) {
			            			setExtended(0, true);
		            		} else {
			            		setExtended(2, true);
		            		}
		        		}
		        	}
	        	}
	        	break;
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return true;
	}
}
