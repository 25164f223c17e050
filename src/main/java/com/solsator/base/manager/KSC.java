/*
 * Mutable static string settings, all initialized to empty strings, that other code reads and
 * writes directly; WXPayEntryActivity reads WX_id to create its payment client.
 */
package com.solsator.base.manager;

public class KSC {

    public static String WX_id = "";

    public static String E_U_U_I = "";
    public static String E_G_U_I = "";
    public static String E_R_U_I = "";
    public static String E_SDD_P = "";
    public static String E_R_SDD_S = "";

    public static String G_U_KEY = "";

    public static String OAID_C = "";

    public static String KSM_a = "";
    public static String KSM_c_t = "";

    public static String SED_a = "";

    public static String SED_t = "";


    public static String SKM_c = "";
    public static String SKM_p = "";

}
