package com.norlatia.bladesinhand;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The sensitivity dialog's Cancel: puts back the stored value, with onCreate's default of 50.
 */
class LoadSensitivityListener implements DialogInterface.OnClickListener {

    final BladeActivity activity;

    LoadSensitivityListener(BladeActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.sensitivity = activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE)
                .getInt("sensitivity", 50);
    }
}
