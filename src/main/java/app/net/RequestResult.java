/*
 * Holds a request outcome: an HTTP status, the server's body code or a negative local failure
 * code, together with the body text or an error message. Headers stay null unless setHeaders is
 * called.
 */
package app.net;

import java.util.Map;

/**
 * HTTP请求结果
 */
public class RequestResult {

    public int code;
    public Map<String, Object> headers;
    public String value;

    public RequestResult(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public String getValue() {
        return value;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    @Override
    public String toString() {
        // Leaves headers out of the text.
        return "RequestResult{" +
                "code=" + code +
                ", value='" + value + '\'' +
                '}';
    }
}
