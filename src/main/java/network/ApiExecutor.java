/*
 * Sends an ApiRequest over HTTP(S) and turns the answer into a JSON object. The constructor fixes
 * the request by building it from the builder. execute and executeSync both check the enabled flag
 * and then call send, which encodes the parameters with encodeBody, writes them as the body, reads
 * the whole answer and parses it. Any I/O or parse failure becomes an ApiException, which execute
 * hands to the handler and executeSync turns into null.
 */
package network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an ApiRequest over HTTP(S) and reads the answer as a JSON object. execute works on its
 * own thread and answers the handler on the main looper; executeSync blocks.
 */
public class ApiExecutor {

    private final ApiRequest request;

    /**
     * The request is built here, and build copies the parameters, so addParameter calls made on
     * the builder afterwards do not reach this executor.
     */
    public ApiExecutor(ApiRequest.ApiRequestBuilder builder) {
        this.request = builder.build();
    }

    public void execute(final ResponseHandler<JSONObject> handler) {
        // A disabled request returns without ever calling the handler, so a caller waiting on
        // onSuccess or onError would wait forever.
        if (!request.enabled) {
            return;
        }
        // This Handler is bound to the main looper, so both callbacks run on the UI thread,
        // whichever thread called execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // send runs on the new thread because Android does not allow network I/O on
                    // the main thread.
                    final JSONObject response = send();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(response);
                        }
                    });
                } catch (final ApiException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns null when the request could not be sent or its answer is not a JSON object.
     */
    public JSONObject executeSync() {
        if (!request.enabled) {
            return null;
        }
        try {
            return send();
        } catch (ApiException e) {
            return null;
        }
    }

    /**
     * The body is encoded before the connection is opened, so an encoding failure never opens a
     * connection.
     */
    private JSONObject send() throws ApiException {
        try {
            byte[] body = encodeBody();
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod(request.method.name());
            // Output is always enabled and a body is always written, even an empty one when there
            // are no parameters.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.contentType == ContentType.JSON
                    ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // For an HTTP error status, getInputStream throws IOException, so a 4xx or 5xx answer
            // becomes an ApiException and its body is not read.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    buffer.write(chunk, 0, n);
                }
                // The answer must be a JSON object; an array or an empty body throws JSONException
                // and so becomes an ApiException.
                return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            throw new ApiException(e);
        }
    }

    /**
     * In JSON mode each parameter becomes one key, and org.json drops any key whose value is null.
     */
    private byte[] encodeBody() throws IOException, JSONException {
        if (request.contentType == ContentType.JSON) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : request.parameters.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            return json.toString().getBytes(StandardCharsets.UTF_8);
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> entry : request.parameters.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // In form mode each pair is URL-encoded with '&' only between pairs, so {a: "x y", b:
            // 1} becomes "a=x+y&b=1"; a null value becomes the text "null".
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }
}
