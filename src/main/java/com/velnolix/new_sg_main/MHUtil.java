package com.velnolix.new_sg_main;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class MHUtil {
    public static final int PERMISSIONS_REQUEST_CODE = 1;

    /** Sends a message to the game object named by UnityActivity.sdkInfo. */
    public static void SendMsg2Unity(String method, String message) {
        UnityPlayer.UnitySendMessage(UnityActivity.sdkInfo, method, message);
    }

    /**
     * Asks the user for those of the '*'-joined permissions not yet granted. The answer arrives
     * in UnityActivity.onRequestPermissionsResult.
     */
    public static void ChekPermissions(String permissions) {
        UnityActivity activity = UnityActivity.mainActivity;
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions.split("\\*")) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }
}
