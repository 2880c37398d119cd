// Stand-in for the Flutter engine's plugin registry (not served by any registry): it attaches each
// plugin to the engine once, and the ActivityAware ones to the activity that shows the engine.
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

public class PluginRegistry {
    private static final String TAG = "FlutterEngineCxnRegstry";
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private boolean isWaitingForActivityReattachment;

    public PluginRegistry(Context applicationContext, BinaryMessenger binaryMessenger) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(applicationContext, binaryMessenger);
    }

    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine.");
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        // Unlike Flutter's registry, adding an ActivityAware plugin while an activity is attached
        // does not attach it to that activity here; only attachToActivity does.
        plugin.onAttachedToEngine(pluginBinding);
    }

    public void attachToActivity(ActivityPluginBinding binding) {
        for (FlutterPlugin plugin : plugins.values()) {
            if (!(plugin instanceof ActivityAware)) continue;
            if (isWaitingForActivityReattachment) {
                ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(binding);
            } else {
                ((ActivityAware) plugin).onAttachedToActivity(binding);
            }
        }
        isWaitingForActivityReattachment = false;
    }

    public void detachFromActivity(boolean forConfigChanges) {
        for (FlutterPlugin plugin : plugins.values()) {
            if (!(plugin instanceof ActivityAware)) continue;
            if (forConfigChanges) {
                ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
            } else {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        isWaitingForActivityReattachment = forConfigChanges;
    }
}
