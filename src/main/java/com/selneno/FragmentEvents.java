package com.selneno;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a screen's events to the activity registered in BaseActivity. The listener calls pass them
 * on at once; the message calls post them to the main thread, so they may come from any thread.
 */
public class FragmentEvents
{
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void onAction(int eventId)					{	BaseActivity.getAppListener().onEvent(eventId);	}
    public void onAction(int eventId, String data)		{	BaseActivity.getAppListener().onEvent(eventId, data);	}

    public void sendMessage(final int eventId)
    {
        handler.post(new Runnable() { public void run() { onAction(eventId); } });
    }

    public void sendMessageWithData(final int eventId, final String data)
    {
        handler.post(new Runnable() { public void run() { onAction(eventId, data); } });
    }

    public void sendMessageWithData(final int eventId, final Object data)
    {
        handler.post(new Runnable() { public void run() { BaseActivity.getAppListener().onEvent(eventId, data); } });
    }
}
