package com.solsator.base.activity;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrustedHostVerifier implements HostnameVerifier {
    public final PageClient client;

    public TrustedHostVerifier(PageClient client) {
        this.client = client;
    }

    @Override
    public boolean verify(String hostName, SSLSession sslSession) {
        // Null or empty host names are rejected before the list lookup.
        if (TextUtils.isEmpty(hostName)) return false;
        List<String> trustedList = Arrays.asList(client.trustedHosts);
        // the server certificate must still match the requested host
        return trustedList.contains("https://" + hostName)
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, sslSession);
    }
}
