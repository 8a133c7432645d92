/*
 * Holds one private instance, created lazily when the nested Holder class is first initialized.
 */
package com.mivorio.dev473014.app741298;

public final class FallbackSingleton {

    static final class Holder {
        public static final FallbackSingleton instance = new FallbackSingleton();
    }

    private FallbackSingleton() { }
}
