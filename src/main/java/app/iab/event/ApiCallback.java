/*
 * Receives an API call's parsed result or its failure, each tagged with an EventType.
 */
package app.iab.event;

import org.json.JSONObject;

public interface ApiCallback {

    void onSuccess(EventType eventType, JSONObject result);

    void onFailure(EventType eventType, int errorCode, String message);

}
