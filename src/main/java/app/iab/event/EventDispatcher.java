/*
 * A process-wide singleton that fans API success events out to registered EventListeners;
 * ApiResponseHandler calls dispatch after each successful response.
 */
package app.iab.event;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class EventDispatcher {

    /**
     * A set, so adding the same listener twice still delivers each event once; delivery order is
     * unspecified.
     */
    private Set<EventListener> listeners = new HashSet<EventListener>();

    private EventDispatcher() {
    }

    public static EventDispatcher getInstance() {
        return Holder.instance;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    void dispatch(EventType eventType, JSONObject params) {
        for (EventListener listener : listeners) {
            listener.onEvent(eventType, params);
        }
    }

    private static final class Holder {
        public static final EventDispatcher instance = new EventDispatcher();
    }
}
