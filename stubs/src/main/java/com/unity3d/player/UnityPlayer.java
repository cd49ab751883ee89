// Stand-in for Unity's player: only the static field that Unity's activity sets in a game.
// Left out of the plug-in jar, since Unity supplies the real class.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's class, this has no UnitySendMessage or player view.
 */
public class UnityPlayer {
	public static Activity currentActivity;
}
