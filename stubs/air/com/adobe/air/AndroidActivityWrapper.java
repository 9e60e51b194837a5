// Stand-in for the AIR runtime's AndroidActivityWrapper; the AIR runtime is not served, so this stand-in, written
// from its callers, lets the extensions run. The host hands it the activity and tells it of state changes and activity results.
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AndroidActivityWrapper {

    public enum ActivityState {
        STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED
    }

    public interface StateChangeCallback {
        void onActivityStateChanged(ActivityState state);

        void onConfigurationChanged(Configuration config);
    }

    public interface ActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final AndroidActivityWrapper INSTANCE = new AndroidActivityWrapper();

    private final List<StateChangeCallback> stateListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityResultCallback> resultListeners = new CopyOnWriteArrayList<>();
    private Activity activity;

    public static AndroidActivityWrapper GetAndroidActivityWrapper() {
        return INSTANCE;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Host side: the activity the application runs in. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void addActivityStateChangeListner(StateChangeCallback callback) {
        stateListeners.add(callback);
    }

    public void removeActivityStateChangeListner(StateChangeCallback callback) {
        stateListeners.remove(callback);
    }

    public void addActivityResultListener(ActivityResultCallback callback) {
        resultListeners.add(callback);
    }

    public void removeActivityResultListener(ActivityResultCallback callback) {
        resultListeners.remove(callback);
    }

    /** Host side: the activity changed state. */
    public void onStateChanged(ActivityState state) {
        for (StateChangeCallback callback : stateListeners) {
            callback.onActivityStateChanged(state);
        }
    }

    /** Host side: the activity got a result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultCallback callback : resultListeners) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }
}
