package com.unity3d.player;

/**
 * Stand-in for Unity's UnityPlayer, which only Unity has: it prints each message that the plug-in
 * sends to a game object, so that a run shows it.
 */
public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
