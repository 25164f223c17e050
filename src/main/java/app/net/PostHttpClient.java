/*
 * Sends a POST through execute(), retrying once on HTTP 499 or 502, then reads the whole body as
 * text into a RequestResult. For HTTP 200 the result code is the body's "code" field; for other
 * statuses it is the HTTP status. Network failures become negative codes with a message instead of
 * exceptions. The finally block closes the stream and reader on every path, including the early
 * returns.
 */
package app.net;

import app.util.JsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownServiceException;
import java.util.Map;

import org.json.JSONObject;

/**
 * POST请求客户端
 */
public class PostHttpClient extends BaseHttpClient {

    public RequestResult post(String url, Map<String, Object> data) {
        // An empty encryptMethod falls through to the plain Base64 envelope in buildParams.
        return postSafe(url, data, "");
    }

    public RequestResult postSafe(String url, Map<String, Object> data, String encryptMethod) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        StreamResponse response = null;
        try {
            response = super.execute("POST", url, data, encryptMethod);
            // Retries only once. The first response stream is closed before resending, and
            // buildParams runs again, re-adding common params and a new ts.
            if (response.getCode() == 499 || response.getCode() == 502) {
                super.closeStream(response.getStream());
                response = super.execute("POST", url, data, encryptMethod);
            }
            inputStream = response.getStream();
            // Uses the platform default charset.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String buffer = readAll(reader);
            if (response.getCode() != 200) {
                return new RequestResult(response.getCode(), buffer);
            } else {
                try {
                    // A 200 body of {"code":"0"} yields code 0; a body that is not JSON or a
                    // non-numeric code yields -77778888 with the raw text.
                    JSONObject json = JsonUtils.toJsonObject(buffer);
                    String code = JsonUtils.getString(json, "code");
                    return new RequestResult(Integer.parseInt(code), buffer);
                } catch (Exception e) {
                    return new RequestResult(-77778888, buffer);
                }
            }
        } catch (SocketTimeoutException | UnknownServiceException e) {
            return new RequestResult(-9999, "连接超时,请稍后再试");
        } catch (ConnectException e) {
            e.printStackTrace();
            return new RequestResult(-8888, "网络不可用,请检查网络是否正常或app是否开启网络权限.");
        } catch (IOException e) {
            return new RequestResult(-9999, "数据读取超时,请稍后再试");
        } catch (Exception e) {
            e.printStackTrace();
            return new RequestResult(-9999, "网络不可用,请检查网络是否正常或app是否开启网络权限.");
        } finally {
            super.closeStream(inputStream);
            super.closeReader(reader);
        }
    }

    public String readAll(BufferedReader reader) throws IOException {
        // Joins lines without separators, so "a\nb" becomes "ab".
        StringBuffer sb = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }
}
