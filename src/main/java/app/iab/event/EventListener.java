/*
 * Receives every event EventDispatcher broadcasts, together with the response's result object.
 */
package app.iab.event;

import org.json.JSONObject;

public interface EventListener {

    void onEvent(EventType event, JSONObject params);

}
