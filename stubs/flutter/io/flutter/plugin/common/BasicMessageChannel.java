// Stand-in for the Flutter engine (host program, not served by any registry here): only what the plugin uses.
package io.flutter.plugin.common;

/** A named channel of single messages, encoded with codec and carried by messenger to the other end. */
public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** Sends message to the other end's handler for this channel, if any; no reply is awaited. */
    public void send(T message) {
        messenger.send(name, codec.encodeMessage(message), null);
    }

    /** Receives the messages the other end sends on this channel; null stops receiving. */
    public void setMessageHandler(MessageHandler<T> handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) ->
                handler.onMessage(codec.decodeMessage(message), value -> reply.reply(codec.encodeMessage(value))));
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
