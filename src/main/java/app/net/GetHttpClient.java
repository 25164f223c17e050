/*
 * Sends a bodiless GET through execute() and turns exceptions into StreamResponse objects with
 * negative codes: -8888 for a refused connection, -9999 otherwise. It does not throw.
 */
package app.net;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownServiceException;

/**
 * GET请求客户端
 */
public class GetHttpClient extends BaseHttpClient {

    public StreamResponse get(String url) {
        StreamResponse streamResponse;
        try {
            streamResponse = super.execute("GET", url, null, "");
        } catch (SocketTimeoutException | UnknownServiceException e) {
            return new StreamResponse(-9999, "连接超时,请稍后再试");
        } catch (ConnectException e) {
            e.printStackTrace();
            return new StreamResponse(-8888, "网络不可用,请检查网络是否正常或app是否开启网络权限.");
        } catch (IOException e) {
            return new StreamResponse(-9999, "数据读取超时,请稍后再试");
        } catch (Exception e) {
            e.printStackTrace();
            return new StreamResponse(-9999, "网络不可用,请检查网络是否正常或app是否开启网络权限.");
        } finally {
            super.closeStream(null);
            super.closeReader(null);
        }
        return streamResponse;
    }
}
