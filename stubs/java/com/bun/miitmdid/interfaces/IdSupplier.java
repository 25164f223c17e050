/*
 * Stand-in on this machine for the MSA OAID SDK's IdSupplier (the SDK is not served): the identifiers a
 * device hands to IIdentifierListener.onSupport.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    boolean isLimited();

    String getOAID();

    String getVAID();

    String getAAID();
}
