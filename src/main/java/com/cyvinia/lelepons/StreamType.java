package com.cyvinia.lelepons;

/**
 * How the player gets its audio. Its ordinal is the PLAYER_TYPE extra of the player intents.
 */
public enum StreamType {
    /**
     * Adding or reordering constants changes the ordinals already carried in PLAYER_TYPE extras.
     */
    STREAM
}
