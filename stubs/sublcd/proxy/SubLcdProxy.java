package sublcd.proxy;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's front (sub) screen proxy: keeps the annunciator tray icons and the
 * notifications it is given (a notification given with a duration is taken down when it ends) and
 * whether the screen is awake.
 */
public class SubLcdProxy {
    private final Handler handler;
    private final List<SubLcdCallback> callbacks = new ArrayList<>();
    private final Map<Integer, Notification> icons = new HashMap<>();
    private final Map<Integer, Notification> notifications = new HashMap<>();
    private boolean awake;

    public SubLcdProxy(Context context) {
        handler = new Handler(Looper.getMainLooper());
    }

    public void registerCallback(SubLcdCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void notifyIconToAnnunciatorTray(int slot, Notification notification) {
        icons.put(slot, notification);
    }

    public void wakeUpSecDisplay(boolean wake) {
        awake = wake;
    }

    public void notify(final int id, final Notification notification, long durationMs, int type) {
        notify(id, notification, type);
        handler.postDelayed(() -> notifications.remove(id, notification), durationMs);
    }

    public void notify(int id, Notification notification, int type) {
        notifications.put(id, notification);
    }

    public Notification getIcon(int slot) {
        return icons.get(slot);
    }

    public Notification getNotification(int id) {
        return notifications.get(id);
    }

    public boolean isAwake() {
        return awake;
    }
}
