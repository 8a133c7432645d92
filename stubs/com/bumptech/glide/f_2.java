// A stand-in for Glide's GlideBuilder.
package com.bumptech.glide;

/**
 * The options Glide is built with.
 */
public final class f_2 {

    /**
     * The bitmap decode format (GlideBuilder.setDecodeFormat); Glide's default is PREFER_RGB_565.
     */
    public com.bumptech.glide.load.a_2 g = com.bumptech.glide.load.a_2.PREFER_RGB_565;
}
