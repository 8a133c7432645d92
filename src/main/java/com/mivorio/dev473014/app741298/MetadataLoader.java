package com.mivorio.dev473014.app741298;

/**
 * A track info request that reads a track's tags and hands them to a TrackInfoCallback.
 */
public interface MetadataLoader extends TrackInfoTask {
}
