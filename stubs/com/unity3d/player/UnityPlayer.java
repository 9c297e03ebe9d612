// Stand-in for the Unity engine's player view, which is not part of this repository. It is an
// empty FrameLayout where the game would render, and UnitySendMessage, the engine's entry for
// messages from Java, prints each message on one line and keeps it so a run can read what
// reached the game.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** Every message received, as "gameObject.method(message)", oldest first. */
    public static final List<String> messages = new ArrayList<String>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("Unity <- " + line.replace("\n", "\\n"));
    }
}
