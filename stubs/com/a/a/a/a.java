package com.a.a.a;

/**
 * Stand-in for the billing service interface, which can't be had here; BillingHelper only holds
 * a reference to it and calls no member, so it has none.
 */
public interface a {
}
