/*
 * Keeps one reward callback per reward id and calls it when that id is triggered. The registering
 * object is held only through a weak reference, so once it is garbage collected its callback no
 * longer fires.
 */
package so.plotline.insights.Helpers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class RewardManager {
    public interface RewardCallback {
        void onRewardResult(boolean success);
    }

    public static class RewardEntry {
        public WeakReference<Object> target;
        public RewardCallback callback;

        public RewardEntry(Object target, RewardCallback callback) {
            this.target = new WeakReference<>(target);
            this.callback = callback;
        }

        public RewardCallback getCallback() {
            return callback;
        }

        public WeakReference<Object> getTarget() {
            return target;
        }
    }

    public static RewardManager instance = new RewardManager();

    public static RewardManager getInstance() {
        return instance;
    }

    public Map<String, RewardEntry> callbacks = new HashMap<>();

    /**
     * Registering the same id again replaces the earlier entry.
     */
    public void register(String rewardId, Object target, RewardCallback callback) {
        callbacks.put(rewardId, new RewardEntry(target, callback));
    }

    public void triggerReward(String rewardId) {
        if (rewardId != null) {
           RewardEntry callbackToTrigger = callbacks.get(rewardId);
           // A success does not remove the entry, so each later trigger for this id calls the
           // callback again. A missing entry or a collected target is logged and the id is
           // dropped.
           if (callbackToTrigger != null && callbackToTrigger.getTarget().get() != null) {
               callbackToTrigger.getCallback().onRewardResult(true);
           } else {
               DebugHelper.log("No callback registered or callback target has been garbage collected for rewardId " + rewardId);
               callbacks.remove(rewardId);
           }
        }
    }
}
