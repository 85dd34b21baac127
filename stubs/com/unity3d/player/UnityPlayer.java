// Stand-in for the Unity engine's UnityPlayer, which is not served: only the member this
// plug-in reads. The engine sets currentActivity to its running activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
