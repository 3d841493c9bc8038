// Stand-in for the Unity engine's UnityPlayer (Unity is not served here and not rebuilt): only the
// two members the plug-in uses. It prints each message it delivers as one line on standard output.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	// the game's Activity, set by the host
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println(gameObject + " " + methodName + " " + message);
	}
}
