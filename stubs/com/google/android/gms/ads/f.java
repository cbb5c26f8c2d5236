package com.google.android.gms.ads;

/**
 * Stand-in for the ad library's ad view type, which can't be had here; BladeActivity only declares
 * a field of it and calls no member, so it has none.
 */
public class f {
}
