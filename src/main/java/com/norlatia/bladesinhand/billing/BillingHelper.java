/*
 * Tears down a billing service binding. dispose unbinds the stored connection when a context
 * exists, marks the helper not ready and disposed, and drops every reference. log writes debug
 * output under tag only when debugEnabled is set.
 */
package com.norlatia.bladesinhand.billing;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

public class BillingHelper {

    com.a.a.a.a billingService;

    ServiceConnection serviceConnection;

    BillingListener listener;

    Context context;

    boolean ready;

    boolean disposed;

    boolean debugEnabled;

    String tag;

    public void dispose() {
        log("Disposing.");
        ready = false;
        if (serviceConnection != null) {
            log("Unbinding from service.");
            // With a null context, the connection is dropped without being unbound.
            if (context != null) context.unbindService(serviceConnection);
        }
        disposed = true;
        context = null;
        serviceConnection = null;
        billingService = null;
        listener = null;
    }

    void log(String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

}
