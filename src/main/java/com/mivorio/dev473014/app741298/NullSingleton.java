/*
 * Keeps one private instance, built when the nested Holder class is first loaded.
 */
package com.mivorio.dev473014.app741298;

public final class NullSingleton {

    static final class Holder {
        public static final NullSingleton instance = new NullSingleton();
    }

    private NullSingleton() { }
}
