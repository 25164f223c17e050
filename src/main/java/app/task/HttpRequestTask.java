/*
 * Performs one HTTPS request off the main thread as an AsyncTask and hands a TaskResult to an
 * HttpCallback. doInBackground opens a connection to params[0] with requestMethod and, for POST,
 * writes postData. It then reads the whole response body as text and maps success and each kind of
 * failure to a result code. onPostExecute delivers that result on the UI thread. Set requestMethod
 * and postData before calling execute.
 */
package app.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpRequestTask extends AsyncTask<String, String, TaskResult> {

    /**
     * Encoding used to turn postData into the bytes that are written.
     */
    public static String CHARSET = "UTF-8";
    public String[] HOSTS = new String[]{"https://www.appvendor.example", "https://openfile.appvendor.example", "https://api.map.baidu.com" };

    public HttpCallback callback;
    /**
     * Compared case-sensitively with "POST"; only that exact value sends postData.
     */
    public String requestMethod = "GET";
    public String postData;

    public HttpRequestTask(HttpCallback cb){
        this.callback = cb;
    }

    @Override
    public TaskResult doInBackground(String... params) {
        int resultCode = 0;
        String urlString = params[0];
        StringBuffer buffer = new StringBuffer();
        try{
            URL url = new URL(urlString);
            HttpsURLConnection urlConnection =   (HttpsURLConnection)url.openConnection();
            urlConnection.setRequestMethod(requestMethod);
            // A two-second connect timeout and a ten-second read timeout; either one raises
            // SocketTimeoutException, which is reported as code 8888.
            urlConnection.setConnectTimeout(2 * 1000);
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // Rejects an empty host name outright; every other host goes to the platform's default
            // verifier.
            urlConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    if(TextUtils.isEmpty(hostname)){
                        return false;
                    }
                    // check that the server certificate matches the requested host
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
                }
            });
            // The body is written before connect(); a POST with null postData is sent without a
            // body.
            if(requestMethod.equals("POST") && postData != null){
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Length", String.valueOf(postData.getBytes().length));
                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(this.postData.getBytes(CHARSET));
                outputStream.flush();
                outputStream.close();
            }

            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            // The response is decoded with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            // readLine strips line terminators, so a multi-line response is joined with no
            // separators.
            while((line=br.readLine())!=null){
                buffer.append(line);
            }
            br.close();

        }catch(SocketTimeoutException e){
            resultCode=8888;
            buffer.append("连接超时");
        }catch(IOException e){
            resultCode=-1;
            e.printStackTrace();
            buffer.append(e.getMessage());
        }
        return new TaskResult(resultCode, buffer.toString());
    }

    @Override
    public void onPostExecute(TaskResult result) {
        // With a null callback the result is simply discarded.
        if(callback != null){
            callback.onResult(result);
        }
    }


}
