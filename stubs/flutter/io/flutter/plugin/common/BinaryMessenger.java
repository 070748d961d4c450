// Stand-in for the Flutter engine (host program, not served by any registry here): only what the plugin uses.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** One end of the engine's message link: sends go to the handler set for the same channel on the other end. */
public interface BinaryMessenger {

    /** Delivers message to the other end; callback (may be null) gets the reply, or null when nobody listens. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Sets (or with null removes) the handler for messages that the other end sends on channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
