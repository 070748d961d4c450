// Stand-in for the Flutter engine (host program, not served by any registry here): only what the plugin uses.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A named channel of method calls. A call travels as the StandardMessageCodec list [method, arguments]; a
 * success travels back as the one-item list [result], so a null result is still an answer, and "not
 * implemented" travels back as an empty (null) reply.
 */
public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Receives the calls the other end makes on this channel; null stops receiving. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            List<?> call = (List<?>) StandardMessageCodec.INSTANCE.decodeMessage(message);
            handler.onMethodCall(new MethodCall((String) call.get(0), call.get(1)), new Result() {
                @Override
                public void success(Object result) {
                    reply.reply(StandardMessageCodec.INSTANCE.encodeMessage(Collections.singletonList(result)));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            });
        });
    }

    /**
     * Calls method on the other end's handler. callback (may be null) gets the value the handler passes to
     * Result.success, or notImplemented() when the handler reports that or nobody listens; it is not called
     * when the handler never answers.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList(method, arguments)),
                reply -> {
                    if (callback != null && reply != null) {
                        callback.success(((List<?>) StandardMessageCodec.INSTANCE.decodeMessage(reply)).get(0));
                    } else if (callback != null) {
                        callback.notImplemented();
                    }
                });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        /** The method is unknown to the handler. A caller that only awaits values may leave it out. */
        default void notImplemented() {
        }
    }
}
