package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's UnityPlayer (Unity's classes.jar can't be had here): it keeps every
 * message sent to Unity, so that whoever plays Unity (the example, the tests) can read them.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {gameObject, methodName, message}, oldest first. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        messages.add(new String[]{gameObject, methodName, message});
    }
}
