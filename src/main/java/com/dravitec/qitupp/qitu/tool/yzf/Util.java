package com.dravitec.qitupp.qitu.tool.yzf;

import com.bestpay.plugin.Plugin;

import java.util.Hashtable;

/**
 * Talks to the BestPay payment gateway.
 */
public class Util {

    /** Places the order; the answer starts with "00" when the gateway accepts it, e.g. "00&ORDERSEQ". */
    public static String order(Hashtable<String, String> params) {
        return Plugin.order(params);
    }
}
