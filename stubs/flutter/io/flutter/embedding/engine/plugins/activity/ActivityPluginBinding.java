// Stand-in for the Flutter embedding's ActivityPluginBinding (not served by any registry): the
// activity a plugin is attached to, and the listeners of its new intents.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import io.flutter.plugin.common.PluginRegistry;

public class ActivityPluginBinding {
    private final Activity activity;
    private final Set<PluginRegistry.NewIntentListener> onNewIntentListeners = new LinkedHashSet<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
        onNewIntentListeners.add(listener);
    }

    public void removeOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
        onNewIntentListeners.remove(listener);
    }

    /** Every listener sees the intent. */
    public void onNewIntent(Intent intent) {
        for (PluginRegistry.NewIntentListener listener : new ArrayList<>(onNewIntentListeners)) {
            listener.onNewIntent(intent);
        }
    }
}
