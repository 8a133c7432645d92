/*
 * Wraps the one MediaPlayer given at construction. Callers check supports() before a command and
 * then call the matching method, which acts on that player directly.
 */
package com.mivorio.dev473014.app741298;

import android.media.MediaPlayer;

/**
 * Runs player commands on the MediaPlayer a track is loaded in. Seeking is the only command.
 */
public class CommandHandler {

    /**
     * The commands a handler may support.
     */
    public enum PlayerCommand {
        SEEK_TO
    }

    private final MediaPlayer player;

    CommandHandler(MediaPlayer player) {
        this.player = player;
    }

    /**
     * True only for SEEK_TO, the enum's single constant.
     */
    boolean supports(PlayerCommand command) {
        return command == PlayerCommand.SEEK_TO;
    }

    /**
     * Moves the player to the given position in milliseconds.
     */
    void seekTo(int position) {
        player.seekTo(position);
    }
}
