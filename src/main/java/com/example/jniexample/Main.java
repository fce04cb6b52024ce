package com.example.jniexample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import permission.PermissionHelper;

/**
 * The game's activity. The C++ side (through JNI) reaches billing through DA_JoypleBilling, which
 * finds this activity in m_Activity, and the rewarded video ads through m_Facebook.
 */
public class Main extends Activity {

    static Main m_Activity;
    /**
     * Set by DA_JoypleBilling once billing setup has succeeded.
     */
    boolean isBillingEnd = false;
    Facebook m_Facebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DA_JoypleBilling.getInstance().Setting_Activity(this);
        getFragmentManager().beginTransaction().add(DA_JoypleBilling.getInstance(), DA_JoypleBilling.TAG).commitNow();
        m_Facebook = new Facebook(this);
        m_Facebook.OnCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DA_JoypleBilling.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
