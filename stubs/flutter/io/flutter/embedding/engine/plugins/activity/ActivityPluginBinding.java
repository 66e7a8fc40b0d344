// Stand-in for the Flutter engine's ActivityPluginBinding (the engine is not on this machine):
// the activity that the host gives to ActivityAware plugins.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * This is a class here, while ActivityPluginBinding is an interface in the engine.
 */
public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
