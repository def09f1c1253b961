package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the host game brings; it holds only the
 * member this plug-in reads. Compiled with the plug-in, left out of its jar.
 */
public class UnityPlayer {
    /** The game's activity; the host sets it. */
    public static Activity currentActivity;
}
