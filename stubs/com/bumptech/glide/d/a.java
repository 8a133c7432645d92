// A stand-in for Glide's GlideModule (com.bumptech.glide.module.GlideModule).
package com.bumptech.glide.d;

/**
 * A Glide module: adjusts Glide's builder before Glide is built.
 */
public interface a {

    /**
     * Applies this module's options to the builder (GlideModule.applyOptions).
     */
    void a(com.bumptech.glide.f_2 builder);
}
