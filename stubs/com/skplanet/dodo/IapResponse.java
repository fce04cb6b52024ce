// Stand-in for ONE store's v4 plug-in answer (com.skplanet.dodo.IapResponse): the JSON text that the
// IapPlugin stand-in hands to RequestCallback.onResponse.
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class IapResponse {
    private final byte[] content;

    IapResponse(String content) {
        this.content = content.getBytes(StandardCharsets.UTF_8);
    }

    public int getContentLength() {
        return content.length;
    }

    public String getContentToString() {
        return new String(content, StandardCharsets.UTF_8);
    }
}
