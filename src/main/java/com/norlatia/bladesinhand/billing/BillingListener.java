/*
 * An empty listener type; BillingHelper holds one and clears it on dispose.
 */
package com.norlatia.bladesinhand.billing;

public interface BillingListener {
}
