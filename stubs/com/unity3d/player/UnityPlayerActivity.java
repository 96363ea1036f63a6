package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity, which is not rebuilt here: a plain Activity, so that
 * UnityActivity runs without the engine. The engine would draw the game into it.
 */
public class UnityPlayerActivity extends Activity {
}
