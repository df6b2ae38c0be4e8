package com.dalmelin.doliapps.dalmelin;

import android.app.Activity;
import android.app.Application;

/**
 * The application: records the activity that is on screen, for the screens that open another
 * one from the drawer header.
 */
public class MainApplication extends Application {

    private Activity mCurrentActivity = null;
    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }
    public void setCurrentActivity(Activity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
    }
}
