package com.velnolix.new_sg_main;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/** Receives the activity callbacks when the game SDK does not implement ILifeCycle. */
public class NoneLifeCycle implements ILifeCycle {
    @Override
    public void OnConfigurationChanged(Configuration pNewConfig) {
    }

    @Override
    public void OnStart() {
    }

    @Override
    public void OnResume() {
    }

    @Override
    public void OnPause() {
    }

    @Override
    public void OnStop() {
    }

    @Override
    public void OnDestroy() {
    }

    @Override
    public void OnRestart() {
    }

    @Override
    public void OnSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void OnRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void OnNewIntent(Intent intent) {
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
