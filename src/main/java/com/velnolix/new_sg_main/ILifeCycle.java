package com.velnolix.new_sg_main;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/** The activity callbacks UnityActivity forwards to the game SDK. */
public interface ILifeCycle {
    void OnConfigurationChanged(Configuration pNewConfig);

    void OnStart();

    void OnResume();

    void OnPause();

    void OnStop();

    void OnDestroy();

    void OnRestart();

    void OnSaveInstanceState(Bundle savedInstanceState);

    void OnRestoreInstanceState(Bundle savedInstanceState);

    void OnNewIntent(Intent intent);

    void OnActivityResult(int requestCode, int resultCode, Intent data);

    void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
