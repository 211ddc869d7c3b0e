/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult of the
 * YouTube Android Player API. The real API is not served here (DESIGN.md, Stand-ins);
 * the player fragments only take this type as a parameter.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR
}
