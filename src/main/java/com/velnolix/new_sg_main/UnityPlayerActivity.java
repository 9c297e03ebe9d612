package com.velnolix.new_sg_main;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity engine's view. onCreate creates it; onCreateNext puts it on screen, so a
 * subclass can load native libraries in between.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
    }

    protected void onCreateNext() {
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }
}
