// Stand-in for the BestPay plugin and its payment gateway (billing, not rebuilt): it answers unpaid
// and refuses every order, payment and recharge unless a test's own call to setPaid(true) says otherwise.
package com.bestpay.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class Plugin {

    static final int REQUEST_CODE = 1000;

    private static boolean paid = false;

    /** For a test only. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** The gateway's answer to an order: "00&ORDERSEQ" accepted, else "01&reason". */
    public static String order(Hashtable<String, String> params) {
        return paid ? "00&" + params.get("ORDERSEQ") : "01&未支付";
    }

    public static void pay(Activity activity, Hashtable<String, String> params) {
        answer(activity, paid ? "支付成功" : "支付失败：未支付");
    }

    public static void yzfClientRecharge(Activity activity, String account) {
        answer(activity, paid ? "充值成功" : "充值失败：未支付");
    }

    public static void userClientRecharge(Activity activity, String account) {
        answer(activity, paid ? "充值成功" : "充值失败：未支付");
    }

    /** The plugin's own screen is not rebuilt: its result goes to the activity's onActivityResult with "result". */
    private static void answer(final Activity activity, String result) {
        final Intent data = new Intent().putExtra("result", result);
        final int resultCode = paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onResult.setAccessible(true);
                    onResult.invoke(activity, REQUEST_CODE, resultCode, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
