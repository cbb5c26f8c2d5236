/*
 * Sets up a BillingHelper's fields by hand, with a real binding to an application service, then
 * checks that dispose unbinds that connection, marks the helper disposed and not ready, and drops
 * each reference it held.
 */
package com.norlatia.bladesinhand.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    @Test
    public void disposeUnbindsAndDropsItsReferences() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // The connection is bound first, so Robolectric records the unbind that dispose makes.
        app.bindService(new Intent().setClassName(app, "billing.Service"), connection, Context.BIND_AUTO_CREATE);
        BillingHelper helper = new BillingHelper();
        helper.context = app;
        helper.serviceConnection = connection;
        // These empty implementations only need to be non-null, so that their clearing shows.
        helper.billingService = new com.a.a.a.a() { };
        helper.listener = new BillingListener() { };
        helper.ready = true;

        helper.dispose();
        // Comparing with a one-element list proves that the connection is unbound exactly once and
        // that no other connection is unbound.
        assertEquals(List.of(connection), shadowOf(app).getUnboundServiceConnections());
        assertTrue(helper.disposed);
        assertFalse(helper.ready);
        assertNull(helper.context);
        assertNull(helper.serviceConnection);
        assertNull(helper.billingService);
        assertNull(helper.listener);
    }
}
