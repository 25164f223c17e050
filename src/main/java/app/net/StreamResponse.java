/*
 * Carries a response status code, its open body stream and the content length. The message-only
 * constructor records just the code, leaving stream null and length 0, so callers must check the
 * stream before reading.
 */
package app.net;

import java.io.InputStream;

/**
 * 流式响应
 */
public class StreamResponse {

    /**
     * -1 when the server did not report a length.
     */
    public long length;
    public int code;
    public InputStream stream;

    public StreamResponse(int code, InputStream stream, long length) {
        this.code = code;
        this.stream = stream;
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    public int getCode() {
        return code;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setUrl(String url) {
    }

    public StreamResponse(int code, String message) {
        this.code = code;
    }
}
