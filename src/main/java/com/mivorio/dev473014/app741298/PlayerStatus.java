/*
 * A two-value flag for whether audio focus is held.
 */
package com.mivorio.dev473014.app741298;

/**
 * Whether the service holds audio focus: Idle until a PlayerControl acquire succeeds, then
 * Acquired.
 */
public enum PlayerStatus {
    Idle,
    Acquired
}
