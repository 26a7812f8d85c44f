package com.selneno;

/**
 * Receives the events that the screens send to the activity, each by its numeric id.
 */
public interface AppListener
{
    void onEvent(int eventId);

    void onEvent(int eventId, String data);

    void onEvent(int eventId, Object data);
}
