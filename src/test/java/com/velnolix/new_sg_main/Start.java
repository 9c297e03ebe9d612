/*
 * Builds UnityActivity from a MAIN intent with the LAUNCHER category, with the three network
 * permissions already granted, and drains the main looper. It then prints the decor view tree,
 * giving each TextView's text, followed by the messages UnityPlayer has collected. It asserts
 * nothing, so its output is meant to be read.
 */
package com.velnolix.new_sg_main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android starts a launcher activity, then prints what is on screen and what
 * reached the Unity stand-in. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        // Normal permissions are granted at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        // A MAIN intent with the LAUNCHER category has the same shape the home screen sends, so
        // onCreate sees what it would see on a device.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, postCreate, resume and visible in order, so the window has
        // its full view tree before anything is printed.
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class, launch).setup().get();
        // Runs the work that startup posted to the main looper, so its effects show up in the
        // printed tree and the message list.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView(), "");
        System.out.println("Unity received: " + UnityPlayer.messages);
    }

    /**
     * Walks the tree depth-first and prints one line per view, adding two spaces of indent per
     * level. For example, a TextView two levels below the decor view prints as four spaces,
     * TextView, then its text in quotes.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
