package com.velnolix.new_sg_main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    @Test
    public void starts() {
        UnityActivity activity = Robolectric.setupActivity(UnityActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.GetSafeArea());
        System.out.println(UnityPlayer.messages);
    }
}
