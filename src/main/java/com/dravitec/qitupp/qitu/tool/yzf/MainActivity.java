/*
 * Builds a payment order from the form fields and fixed merchant values, signs it with an MD5 MAC,
 * and sends it to the server on a background thread through Util.order. A reply whose first
 * '&'-separated field is "00" posts the same parameter table to mHandler on the UI thread, which
 * logs it and launches Plugin.pay. The spinner sets mBillPay, which decides whether the phone-bill
 * fields are added. onCreate must bind every EditText before pay or the recharge buttons read
 * them. onActivityResult shows the returned "result" text in a dialog.
 */
package com.dravitec.qitupp.qitu.tool.yzf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.bestpay.plugin.Plugin;
import com.dravitec.qitupp.qitu.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class MainActivity extends Activity {

    /**
     * Spinner entries. Position 1 turns on bill pay, matching the PAYTYPE value "1" written in
     * pay.
     */
    private static final String[] PAY_TYPES = new String[] { "0", "1" };
    /**
     * Values of Message.what sent from the order thread to mHandler.
     */
    static final int ORDER_FAIL = -1;
    static final int ORDER_SUCCESS = 0;

    private final boolean mNeedOrder = true;

    EditText mGoodsCode;
    EditText mGoodsName;
    EditText mBillType;
    EditText merchantbank;
    EditText mBillAcount;
    EditText mMerchantPhone;
    EditText mGoodsNum;
    EditText mMerchantId;
    EditText mMerchantPwd;
    EditText mAccount;
    EditText mAmmount;
    Spinner mPayTypeSpinner;
    ViewGroup mBillPayLayout;

    private boolean mBillPay = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so the Toast and Plugin.pay run on the UI thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ORDER_FAIL:
                Toast.makeText(MainActivity.this, "下单失败", Toast.LENGTH_SHORT)
                        .show();
                break;

            case ORDER_SUCCESS:
                // Only ORDER_SUCCESS carries obj, and it is the same table built in pay, so this
                // unchecked cast holds.
                Hashtable<String, String> yzfParams = (Hashtable<String, String>) msg.obj;
                for (String key : yzfParams.keySet()) {
                    // never print the merchant key or password
                    if ("KEY".equals(key) || "MERCHANTPWD".equals(key)) {
                        continue;
                    }
                    System.out.println(key + ":" + yzfParams.get(key));
                }
                // The table handed over still holds KEY, MERCHANTPWD and MAC; only the printing
                // above skips the first two.
                Plugin.pay(MainActivity.this, yzfParams);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or every lookup below returns null.
        setContentView(R.layout.activity_yzfmain);

        merchantbank = (EditText) findViewById(R.id.et_merchant);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pay(MainActivity.this);
            }
        });

        findViewById(R.id.client_recharge_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // mAccount is assigned further down in onCreate, but clicks can only
                        // arrive after onCreate returns, so it is set by then.
                        Plugin.yzfClientRecharge(MainActivity.this,
                                mAccount.getText().toString());
                    }
                });

        findViewById(R.id.user_recharge_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Plugin.userClientRecharge(MainActivity.this,
                                mAccount.getText().toString());
                    }
                });

        mMerchantId = (EditText) findViewById(R.id.merchant_id);
        mMerchantPwd = (EditText) findViewById(R.id.merchant_pwd);
        mAccount = (EditText) findViewById(R.id.account_id);
        mAmmount = (EditText) findViewById(R.id.amount);
        mPayTypeSpinner = (Spinner) findViewById(R.id.pay_type);
        mBillPayLayout = (LinearLayout) findViewById(R.id.bill_pay_layout);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, PAY_TYPES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPayTypeSpinner.setAdapter(adapter);
        mPayTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View view,
                    int position, long id) {
                // Any position other than 1 hides the bill fields and clears the flag, so pay then
                // adds no PAYTYPE entry at all.
                if (position == 1) {
                    mBillPayLayout.setVisibility(View.VISIBLE);
                    mBillPay = true;
                } else {
                    mBillPayLayout.setVisibility(View.GONE);
                    mBillPay = false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mBillType = (EditText) findViewById(R.id.bill_type);
        mBillAcount = (EditText) findViewById(R.id.userAcount);
        mMerchantPhone = (EditText) findViewById(R.id.merchant_phone);
        mGoodsCode = (EditText) findViewById(R.id.goods_code);
        mGoodsName = (EditText) findViewById(R.id.goods_name);
        mGoodsNum = (EditText) findViewById(R.id.goods_num);
    }

    /**
     * Fills one Hashtable with every order field, adds the MAC, then hands that same table to a
     * worker thread for ordering and, on success, to Plugin.pay. Hashtable rejects null values, so
     * every entry here is a non-null string, empty where a field has no value.
     */
    public void pay(Context context) {

        final Hashtable<String, String> paramsHashtable = new Hashtable<String, String>();
        paramsHashtable.put("MERCHANTID", "YOUR_MERCHANT_ID");
        // 商户代码
        paramsHashtable.put("SUBMERCHANTID", "");
        // 二级商户代码，无则为空
        paramsHashtable.put("MERCHANTPWD", "YOUR_MERCHANT_PWD");
        paramsHashtable.put("ORDERSEQ", String.valueOf(System.currentTimeMillis()));
        // 渠道来源订单号,商户自己维护
        paramsHashtable.put("ORDERAMOUNT", mAmmount.getText().toString());// 订单金额
        paramsHashtable.put("ORDERTIME", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System
                .currentTimeMillis())));// 订单时间格式"yyyyMMddHHmmss"
        // Validity is exactly one day later: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an
        // int before it is added to the long clock value.
        paramsHashtable.put("ORDERVALIDITYTIME", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System
                .currentTimeMillis() + 24 * 60 * 60 * 1000)));//格式必须是"yyyyMMddHHmmss"
        paramsHashtable.put("PRODUCTDESC", "Test");// 产品描述
        paramsHashtable.put("CUSTOMERID", "01");// 用户在商户网站注册的登录名。
        paramsHashtable.put("PRODUCTAMOUNT", mAmmount.getText().toString());// 商品总价
        paramsHashtable.put("ATTACHAMOUNT", "0.00");// 附加价格，总和=订单金额
        paramsHashtable.put("CURTYPE", "RMB");// 币种
        paramsHashtable.put("BACKMERCHANTURL", getString(R.string.qituweburl) + "/qitu/yzf/yzfback.php");// 页面返回路径
                                                                               // 绝对路径，含http以及后续完整url
        paramsHashtable.put("ATTACH", "");// 备注字段
        paramsHashtable.put("PRODUCTID", "01");
        paramsHashtable.put("USERIP", "203.0.113.1");
        paramsHashtable.put("DIVDETAILS", "");
        paramsHashtable.put("KEY", "YOUR_MERCHANT_KEY");// 商户key
        paramsHashtable.put("ACCOUNTID", mAccount.getText().toString());
        paramsHashtable.put("BUSITYPE", merchantbank.getText().toString());
        // Clock milliseconds with the literal "00001" appended, so a reading of 42 gives
        // "4200001". It reads the clock separately from ORDERSEQ, so the two can differ.
        paramsHashtable.put("ORDERREQTRANSEQ", System.currentTimeMillis() + "00001");


        // The MAC input joins MERCHANTID, ORDERSEQ, the request sequence and ORDERTIME in that
        // fixed order and ends with the key, then CryptTool.md5Digest hashes it.
        String cryptograph = "MERCHANTID=" + paramsHashtable.get("MERCHANTID") + "&ORDERSEQ="
                + paramsHashtable.get("ORDERSEQ") + "&ORDERREQTRNSEQ=" + paramsHashtable.get("ORDERREQTRANSEQ")
                + "&ORDERTIME=" + paramsHashtable.get("ORDERTIME") + "&KEY=YOUR_MERCHANT_KEY";

        try {
            cryptograph = CryptTool.md5Digest(cryptograph);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The MAC is stored after its four source entries are final; changing any of them later
        // would leave the table out of step with its MAC.
        paramsHashtable.put("MAC", cryptograph);

        // Set only while the spinner is at position 1. These values are not part of the MAC input.
        if (mBillPay) {
            paramsHashtable.put("PAYTYPE", "1");// 0：银行卡 1：话费支付
            paramsHashtable.put("USERACCOUNT", mBillAcount.getText().toString());
            paramsHashtable.put("MERCHANTPHONE", mMerchantPhone.getText().toString());
            paramsHashtable.put("GOODPAYTYPE", mBillType.getText().toString());
            paramsHashtable.put("GOODSCODE", mGoodsCode.getText().toString());
            paramsHashtable.put("GOODSNAME", mGoodsName.getText().toString());
            paramsHashtable.put("GOODSNUM", mGoodsNum.getText().toString());
        }

        // log a copy without the merchant key and password
        Hashtable<String, String> loggedParams = new Hashtable<String, String>(paramsHashtable);
        loggedParams.remove("KEY");
        loggedParams.remove("MERCHANTPWD");
        Log.i("aaa", "order params" + loggedParams.toString());
        // Util.order runs off the main thread, and its result returns through mHandler. No state
        // is shared except the table, which this method no longer touches.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String orderResult = Util.order(paramsHashtable);
                // Success means the text before the first '&' is exactly "00": "00&ok" succeeds,
                // while "01&x", an empty reply and null all post ORDER_FAIL.
                if (orderResult != null && "00".equals(orderResult.split("&")[0])) {
                    Message msg = new Message();
                    msg.what = ORDER_SUCCESS;
                    msg.obj = paramsHashtable;
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(ORDER_FAIL);
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog appears only when an Intent comes back; if it has no "result" extra, resMsg
        // is null and the dialog shows no message.
        if (data != null) {
            String resMsg = data.getStringExtra("result");
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("支付结果").setMessage(resMsg)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        // The empty listener only supplies the button, and the dialog closes
                        // itself when it is pressed.
                        public void onClick(DialogInterface dialogInterface, int position) {

                        }
                    }).create();
            dialog.show();
        }
    }

}
