package com.velnolix.new_sg_main;

import android.view.KeyEvent;

/** Used for gameSDK "none": does nothing and consumes no key, so UnityActivity handles back. */
public class NoneGameSDK implements IGameSDK {
    @Override
    public void Init() {
    }

    @Override
    public String GetVersion() {
        return "";
    }

    @Override
    public void Login(String data) {
    }

    @Override
    public void Logout(String data) {
    }

    @Override
    public void More(String eventName, String eventArgs) {
    }

    @Override
    public void Pay(String payArgs) {
    }

    @Override
    public void SwitchAccount(String data) {
    }

    @Override
    public void TraceEvent(String eventName, String eventArgs) {
    }

    @Override
    public boolean OnKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean OnBackPressed() {
        return false;
    }
}
