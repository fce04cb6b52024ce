/*
 * An immutable description of one request: its URL, method, content type, enabled flag and ordered
 * parameters. It is put together with ApiRequestBuilder, and ApiExecutor reads its package-private
 * fields.
 */
package network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to a server: URL, method, content type and parameters in the order added.
 */
public class ApiRequest {

    final String url;
    final HttpMethod method;
    final ContentType contentType;
    final boolean enabled;
    final Map<String, Object> parameters;

    private ApiRequest(ApiRequestBuilder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.contentType = builder.contentType;
        this.enabled = builder.enabled;
        // This copy keeps the built request independent of the builder.
        this.parameters = new LinkedHashMap<String, Object>(builder.parameters);
    }

    public static class ApiRequestBuilder {
        private final String url;
        /**
         * The defaults are POST, form encoding and enabled, so a builder given only a URL sends a
         * form POST.
         */
        private HttpMethod method = HttpMethod.POST;
        private ContentType contentType = ContentType.FORM;
        private boolean enabled = true;
        private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

        public ApiRequestBuilder(String url) {
            this.url = url;
        }

        public ApiRequestBuilder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public ApiRequestBuilder setContentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * A request that is not enabled is never sent.
         */
        public ApiRequestBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public ApiRequestBuilder addParameter(String key, Object value) {
            // Adding a key that is already present replaces its value but keeps its first position
            // in the LinkedHashMap.
            parameters.put(key, value);
            return this;
        }

        /**
         * build is package-private, so outside code gets a request built only through
         * ApiExecutor's constructor.
         */
        ApiRequest build() {
            return new ApiRequest(this);
        }
    }
}
