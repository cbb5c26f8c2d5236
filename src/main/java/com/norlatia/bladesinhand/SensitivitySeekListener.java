package com.norlatia.bladesinhand;

import android.widget.SeekBar;

/**
 * Applies the sensitivity dialog's bar at once; Ok or Cancel then keeps or undoes it.
 */
class SensitivitySeekListener implements SeekBar.OnSeekBarChangeListener {

    final BladeActivity activity;

    SensitivitySeekListener(BladeActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.sensitivity = progress;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
