package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here. UnitySendMessage prints each
 * message that the game's object would receive and keeps it, in order, for whoever plays the game.
 */
public class UnityPlayer {

	/** Each message sent to the game, as "gameObject.method(message)". */
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String sent = gameObject + "." + method + "(" + message + ")";
		System.out.println("UnitySendMessage " + sent);
		messages.add(sent);
	}
}
