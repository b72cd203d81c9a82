/*
 * Runs once at launch. On the first run, detected by an empty key_language preference, it stores
 * defaults for language, bug reports, show/hide, backup path and layout option. It then runs
 * Util.initBusyBox, copies the stored layout option into MainActivity.layoutOption, starts
 * MainActivity and finishes itself.
 */
package com.zensarix.manager.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zensarix.manager.util.Util;

import java.util.Locale;

public class SplashActivity extends Activity {
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Util.getStringPreferences(SplashActivity.this,"key_language").isEmpty()) {
            String defCountry = Locale.getDefault().getCountry();
            String defLocale;
            // Picks the default language from the device country: KR gives "ko", TW or HK gives
            // "rtw", CN gives "rcn", and anything else gives "en"; for example, a device set to HK
            // stores "rtw".
            if (defCountry.equals("KR")) defLocale = "ko";
            else if (defCountry.equals("TW")||defCountry.equals("HK")) defLocale = "rtw";
            else if(defCountry.equals("CN")) defLocale = "rcn";
            else defLocale = "en";
            Util.setStringPreferences(SplashActivity.this,"key_language",defLocale);
            Util.setBooleanPreferences(SplashActivity.this,"key_bugreport",true);
            Util.setBooleanPreferences(SplashActivity.this,"key_showhide",false);
            Util.setStringPreferences(SplashActivity.this,"key_backuppath",Util.neuronPath);
            Util.setIntegerPreferences(SplashActivity.this,"key_layoutoption",2);
        }
        Util.initBusyBox(SplashActivity.this);
        int option= Util.getIntegerPreferences(SplashActivity.this,"key_layoutoption");
        // A stored value of -1 is rewritten as 2 and leaves MainActivity.layoutOption untouched;
        // any other value is copied into it.
        if(option==-1) Util.setIntegerPreferences(SplashActivity.this,"key_layoutoption",2);
        else MainActivity.layoutOption=option;
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        // Finishing removes the splash from the back stack, so pressing back in MainActivity does
        // not return here.
        finish();
    }
}
