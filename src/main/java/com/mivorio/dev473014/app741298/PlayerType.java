/*
 * A single-value enum naming the one way screens play tracks.
 */
package com.mivorio.dev473014.app741298;

/**
 * How the screens play their tracks. Streaming through AudioService is the only kind.
 */
public enum PlayerType {
    STREAM
}
