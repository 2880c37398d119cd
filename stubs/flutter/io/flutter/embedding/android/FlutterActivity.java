// Stand-in for the Flutter Android embedding's FlutterActivity (the Flutter engine is not served
// by any registry): it takes the engine, lets the subclass configure it, and attaches the engine's
// plugins to this activity. It draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private ActivityPluginBinding activityPluginBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        activityPluginBinding = new ActivityPluginBinding(this);
        flutterEngine.getPlugins().attachToActivity(activityPluginBinding);
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        activityPluginBinding.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // A configuration change recreates the activity, and the plugins are reattached to the new
        // one.
        flutterEngine.getPlugins().detachFromActivity(isChangingConfigurations());
        super.onDestroy();
    }
}
