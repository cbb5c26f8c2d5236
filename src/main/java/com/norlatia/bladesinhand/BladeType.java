package com.norlatia.bladesinhand;

/**
 * The blade set chosen in the launcher; it picks the bitmaps, the sounds and how swipes map to blades.
 */
public enum BladeType {
    METAL, HUNTER, BONE
}
