// A stand-in for Glide's DecodeFormat (com.bumptech.glide.load.DecodeFormat).
package com.bumptech.glide.load;

/**
 * The bitmap format Glide prefers when decoding.
 */
public enum a_2 {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
