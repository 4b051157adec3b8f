// Stand-in for the radio device's android.dsp services (no radio here): the listeners registered with one proxy; each is called on the Looper it was registered with
// (the main Looper when none was given).
package android.dsp.proxy;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

final class Listeners<T> {
    private final Map<T, Handler> handlers = new LinkedHashMap<>();

    synchronized void add(T listener, Looper looper) {
        handlers.put(listener, new Handler(looper != null ? looper : Looper.getMainLooper()));
    }

    synchronized void remove(T listener) {
        handlers.remove(listener);
    }

    synchronized void each(Consumer<T> call) {
        for (Map.Entry<T, Handler> e : handlers.entrySet()) {
            T listener = e.getKey();
            e.getValue().post(() -> call.accept(listener));
        }
    }
}
