/*
 * Keeps one lazily created, process-wide list of render callbacks held through weak references.
 * notifyListeners calls onRender on each callback whose target is still alive and skips cleared
 * ones. Entries are never removed, and an exception from any callback is printed and stops the
 * rest.
 */
package so.plotline.insights.Helpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallbackRegistry {
    public static CallbackRegistry instance;

    public List<WeakReference<RenderCallback>> listeners;

    public static CallbackRegistry getInstance() {
        if (instance == null) {
            instance = new CallbackRegistry();
        }
        return instance;
    }

    public CallbackRegistry() {
        listeners = new ArrayList<>();
    }

    public void addListener(WeakReference<RenderCallback> renderCallbackWeakReference) {
        listeners.add(renderCallbackWeakReference);
    }

    public void notifyListeners() {
        try {
            for (WeakReference<RenderCallback> ref: listeners) {
                RenderCallback callback = ref.get();
                if (callback != null) {
                    callback.onRender();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
