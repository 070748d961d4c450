// Stand-in for the Flutter engine (host program, not served by any registry here): only what the plugin uses.
package io.flutter.embedding.engine.plugins.activity;

/** A plugin that is told about the activity the engine is attached to. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
