/*
 * Cordova plugin that, during initialize, reads the boolean resource indimobile_is_pad and locks
 * the activity to landscape when it is true and to portrait otherwise.
 */
package com.fenbenix.inditraveler;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * Locks the screen orientation: landscape on tablets, portrait otherwise.
 */
public class IndimobileScreenLocker extends CordovaPlugin {
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Activity a = cordova.getActivity();        
        // If the resource is absent the id is 0 and getBoolean throws Resources.NotFoundException,
        // so plugin initialisation fails.
        int isPadId = a.getResources().getIdentifier("indimobile_is_pad", "bool", a.getPackageName());
        boolean rotate_screen = a.getResources().getBoolean(isPadId);
        if(rotate_screen) {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
