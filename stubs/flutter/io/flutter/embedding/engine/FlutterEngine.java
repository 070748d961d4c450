// Stand-in for the Flutter engine (host program, not served by any registry here): only what the plugin uses,
// plus what a host needs to drive it in place of Dart code.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewsController;

/**
 * The engine: a message link with two ends, the plugins, an attached activity, platform views and a renderer.
 * getDartExecutor() is the platform end (plugins use it); getDartSide() is the end a host uses in place of
 * Dart. Messages, replies and handler calls run on the main thread: at once when sent from it, else posted.
 */
public class FlutterEngine {
    private final Endpoint platformEnd = new Endpoint();
    private final Endpoint dartEnd = new Endpoint();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final FlutterRenderer renderer = new FlutterRenderer(this);
    private final FlutterPlugin.FlutterPluginBinding pluginBinding = new FlutterPlugin.FlutterPluginBinding(this);
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private Activity activity;

    public FlutterEngine(Context context) {
        platformEnd.peer = dartEnd;
        dartEnd.peer = platformEnd;
    }

    /** The platform end of the link, given to plugins. */
    public BinaryMessenger getDartExecutor() {
        return platformEnd;
    }

    /** The Dart end of the link, for the host: e.g. new MethodChannel(engine.getDartSide(), "plotline"). */
    public BinaryMessenger getDartSide() {
        return dartEnd;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    /** The attached activity, or null. */
    public Activity getActivity() {
        return activity;
    }

    /** Attaches plugin to this engine, and to the activity when one is attached and the plugin is ActivityAware. */
    public void addPlugin(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activity != null) {
            attachIfActivityAware(plugin);
        }
    }

    /** Attaches the engine to activity and tells every ActivityAware plugin. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        for (FlutterPlugin plugin : plugins) {
            attachIfActivityAware(plugin);
        }
    }

    /** Attaches plugin to the attached activity, with a new binding, when it is ActivityAware. */
    private void attachIfActivityAware(FlutterPlugin plugin) {
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
        }
    }

    /** Detaches every plugin from the activity (when attached) and from the engine. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
        activity = null;
    }

    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /** One end: its handlers receive what the peer sends. */
    private static final class Endpoint implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
        private Endpoint peer;

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            onMain(() -> {
                BinaryMessageHandler handler = peer.handlers.get(channel);
                if (handler == null) {
                    if (callback != null) {
                        callback.reply(null);
                    }
                    return;
                }
                handler.onMessage(message, reply -> {
                    if (callback != null) {
                        onMain(() -> callback.reply(reply));
                    }
                });
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
