package com.selneno;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class BaseActivity extends Activity
{
    private static AppListener appListener;

    /**
     * The fragments send their events to the activity registered here.
     */
    public static void register(AppListener listener)
    {
        appListener = listener;
    }

    static AppListener getAppListener()
    {
        return appListener;
    }

    /**
     * In a full-screen window the navigation bar is hidden too, so the page fills the screen.
     */
    protected void setupLayout()
    {
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
