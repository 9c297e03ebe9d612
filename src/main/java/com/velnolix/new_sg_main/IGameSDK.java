package com.velnolix.new_sg_main;

import android.view.KeyEvent;

/**
 * The publisher SDK that UnityActivity creates by name from the "gameSDK" meta-data. OnKeyDown
 * and OnBackPressed return true when the SDK consumed the key.
 */
public interface IGameSDK {
    void Init();

    String GetVersion();

    void Login(String data);

    void Logout(String data);

    void More(String eventName, String eventArgs);

    void Pay(String payArgs);

    void SwitchAccount(String data);

    void TraceEvent(String eventName, String eventArgs);

    boolean OnKeyDown(int keyCode, KeyEvent event);

    boolean OnBackPressed();
}
