/*
 * Stand-in on this machine for the MSA OAID SDK's IIdentifierListener (the SDK is not served).
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
