// Stand-in for the AIR runtime's FREContext; the AIR runtime is not served, so this stand-in, written from its callers, lets the extensions run.
// Status events go to the listener that the host sets.
package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

public abstract class FREContext {

    /** What the host hears of each status event. */
    public interface StatusListener {
        void onStatusEvent(FREContext context, String code, String level);
    }

    private static StatusListener statusListener;

    public static void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    public void dispatchStatusEventAsync(String code, String level) {
        if (code == null || level == null) {
            throw new IllegalArgumentException("code and level must not be null");
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusEvent(this, code, level);
        }
    }
}
