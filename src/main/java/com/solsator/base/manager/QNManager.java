/*
 * Static string settings; SDDNativeManger.wait_sdde polls sk until it changes.
 */
package com.solsator.base.manager;

public class QNManager {


    public static String ak = "";


    public static String sk = "";


    public static String b = "solsator-openfile";
}
