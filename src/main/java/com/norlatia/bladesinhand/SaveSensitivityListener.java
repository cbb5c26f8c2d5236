package com.norlatia.bladesinhand;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The sensitivity dialog's Ok: stores the value that the next start reads.
 */
class SaveSensitivityListener implements DialogInterface.OnClickListener {

    final BladeActivity activity;

    SaveSensitivityListener(BladeActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE).edit()
                .putInt("sensitivity", activity.sensitivity).apply();
    }
}
