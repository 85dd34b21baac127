// Stand-in for the Unity engine's UnityPlayerActivity, the host app's launcher activity: a plain
// Activity that sets UnityPlayer.currentActivity as the engine does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
