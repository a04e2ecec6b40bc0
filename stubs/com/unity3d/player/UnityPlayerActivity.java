package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's engine activity, which is not rebuilt here: a plain Activity for
 * AndroidPluginActivity to extend, nothing more.
 */
public class UnityPlayerActivity extends Activity {
}
