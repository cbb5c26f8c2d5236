package com.norlatia.bladesinhand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The app's start: one button a blade type, each opening BladeActivity with that type.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_launcher);
    }

    /**
     * Called by the layout's buttons; each button's tag is the bladeType extra.
     */
    public void chooseBlade(View button) {
        startActivity(new Intent(this, BladeActivity.class).putExtra("bladeType", (String) button.getTag()));
    }
}
