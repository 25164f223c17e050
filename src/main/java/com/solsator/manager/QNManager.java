/*
 * uploadLog uploads a log string under a generated key. It sets fixed service host names, then
 * passes the UTF-8 bytes, the key and a token made from the stored keys and bucket to the upload
 * call. The single instance comes from a lazily loaded holder class.
 */
package com.solsator.manager;

import c.c.c.d_2;
import c.c.c.g_2;
import c.c.c.k;
import c.c.d.a;

import java.security.SecureRandom;

/**
 * 七牛文件上传
 */
public class QNManager {

    private static String accessKey = "";
    private static String secretKey = "";
    private static String bucket = "demo-openfile";

    private static class InstanceHolder {
        private static QNManager instance = new QNManager();


        public static QNManager getInstance() {
            return instance;
        }
    }

    private QNManager() {
    }

    public static QNManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public void uploadLog(String logString) {
        //设置各服务地址
        g_2.a builder = new g_2.a();
        builder.g(g_2.n().toString());
        builder.a("openfile.example");
        builder.j("openfile.example");
        builder.f("openfile.example");
        builder.h("openfile.example");
        builder.i("openfile.example");
        builder.b("openfile.example");
        g_2 region = builder.d();
        d_2 config = new d_2(region);

        k uploadManager = new k(config);

        SecureRandom rand = new SecureRandom();
        // nextInt(10000) gives 0 to 9999, so millis 5000 and draw 42 give logs/5000_42.
        String keyString = "logs/" + System.currentTimeMillis() + "_" + rand.nextInt(10000);
        try {
            byte[] bytes = logString.getBytes("utf-8");

            a auth = a.d(accessKey, secretKey);
            String uploadToken = auth.i(bucket);
            //调用put方法上传
            uploadManager.c(bytes, keyString, uploadToken);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
