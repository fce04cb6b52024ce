/*
 * Turns a JSON API response into ApiCallback calls. events[0] tags success and events[1] tags
 * failure, so the array needs at least two entries. Successful results are also broadcast through
 * EventDispatcher.
 */
package app.iab.event;

import org.json.JSONException;
import org.json.JSONObject;

import network.ApiException;
import network.ResponseHandler;

public class ApiResponseHandler implements ResponseHandler<JSONObject> {

    private ApiCallback callback;
    private EventType[] events;

    public ApiResponseHandler(EventType[] events, ApiCallback callback) {
        this.events = events;
        this.callback = callback;
    }

    @Override
    public void onError(ApiException e) {
        // Transport errors carry error code -1.
        callback.onFailure(events[1], -1, e.getMessage());
    }

    @Override
    public void onSuccess(JSONObject json) {
        int status = json.optInt("status");

        // Status 0 reports the server's error block and status 1 is success; any other status
        // triggers no callback.
        if (status == 0) {
            int errorCode = json.optJSONObject("error").optInt("errorCode");
            String errorType = json.optJSONObject("error").optString("errorType");
            callback.onFailure(events[1], errorCode, errorType);
        } else if (status == 1) {
            try {
                callback.onSuccess(events[0], json.getJSONObject("result"));
                // Broadcast after the caller's own callback, so every registered EventListener
                // also sees the result.
                EventDispatcher.getInstance().dispatch(events[0], json.getJSONObject("result"));
            } catch (JSONException e) {

                // Reached when "result" is missing, with code 0; onSuccess is then never called,
                // because getJSONObject throws before it runs.
                callback.onFailure(events[1], 0, e.getMessage());
            }
        }
    }

}
