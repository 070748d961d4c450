// Stand-in for the Flutter engine (host program, not served by any registry here): only what the plugin uses.
package io.flutter.plugin.platform;

import android.content.Context;

/** Holds the registry and creates platform views for the host, as Dart does when it embeds one. */
public final class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private int nextViewId;

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /**
     * Creates a view of a registered type. args go through the factory's codec (encoded, then decoded) as
     * Dart's creation arguments do; each view gets the next id from 0 on.
     */
    public PlatformView createView(Context context, String viewType, Object args) {
        PlatformViewFactory factory = registry.factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("No view factory registered for " + viewType);
        }
        Object decoded = factory.getCreateArgsCodec().decodeMessage(factory.getCreateArgsCodec().encodeMessage(args));
        return factory.create(context, nextViewId++, decoded);
    }
}
