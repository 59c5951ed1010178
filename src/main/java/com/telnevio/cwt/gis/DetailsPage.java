/*
 * Shows a named place and looks up its street address in the background. onCreate takes the name
 * and coordinates from the intent, shows a "loading" text, and starts a thread. The thread builds
 * a lookup URL from the coordinates, fetches a JSON reply and posts the address, the service's
 * error text or a fixed failure message to a Handler. The Handler sets that text on the address
 * view on the main thread. onDestroy raises a cancel flag that the thread checks once, before
 * sending the request, and resume/pause are reported to StatService.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.web.WebClient;

import org.json.JSONObject;

/**
 * 详情页面
 */
public class DetailsPage extends Activity {
    /**
     * 地址加载监控Handler
     */
    protected Handler mAddressLoadHandler = null;
    /**
     * 地址加载线程
     */
    protected Thread mAddressLoading = null;
    /**
     * 取消地址加载
     */
    protected boolean mCancelAddressLoading = false;
    /**
     * 经度
     */
    protected double mLongitude = Double.NaN;
    /**
     * 纬度
     */
    protected double mLatitude = Double.NaN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.details_page);

        Intent intent = getIntent();

        // Without an intent the page stays unfilled and no lookup starts.
        if (intent != null) {
            final String name = intent.getStringExtra("Name");
            // Missing coordinates default to NaN and are still passed to the URL builder.
            mLongitude = intent.getDoubleExtra("Longitude", Double.NaN);
            mLatitude = intent.getDoubleExtra("Latitude", Double.NaN);
            final String area = intent.getStringExtra("Area");

            TextView tvName = (TextView) findViewById(R.id.tvName);
            tvName.getPaint().setFakeBoldText(true);
            tvName.setText(name);

            TextView tvAddressCaption = (TextView) findViewById(R.id.tvAddressCaption);
            tvAddressCaption.getPaint().setFakeBoldText(true);

            TextView tvAddress = (TextView) findViewById(R.id.tvAddress);
            tvAddress.setText("地址查询中，请稍后...");

            // The Handler is created on the main thread here, so handleMessage runs there and may
            // touch views that the worker thread must not.
            mAddressLoadHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Only String payloads change the address text; any other message is ignored.
                    if (msg != null && msg.obj != null && msg.obj instanceof String) {
                        String address = (String) msg.obj;

                        TextView tvAddress = (TextView) findViewById(R.id.tvAddress);
                        tvAddress.setText(address);
                    }
                }
            };

            mAddressLoading = new Thread() {
                @Override
                public void run() {
                    try {
                        super.run();

                        ConstantTool consTool = new ConstantTool();
                        String addressUrl = consTool.getAddressUrl(DetailsPage.this, mLongitude, mLatitude);
                        WebClient webClient = new WebClient(addressUrl);

                        // The flag is read once, after the client is built and before the request;
                        // a cancel raised later does not stop the request, and its result is still
                        // posted.
                        if (mCancelAddressLoading)
                            webClient.release();
                        else {
                            JSONObject addressObj = webClient.getByJson();
                            // isSuccess chooses the text: on failure the service's CmdError
                            // message is shown in the address field, and on success the Address
                            // value is shown.
                            boolean success = addressObj.getBoolean("isSuccess");

                            if (!success) {
                                String errDes = addressObj.getString("CmdError");
                                Message msg = mAddressLoadHandler.obtainMessage(
                                        0, errDes);
                                mAddressLoadHandler.sendMessage(msg);
                            } else {
                                String address = addressObj.getString("Address");

                                Message msg = mAddressLoadHandler.obtainMessage(
                                        0, address);
                                mAddressLoadHandler.sendMessage(msg);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, whether from the URL, the network or missing JSON keys,
                        // ends here, and the user sees the fixed failure message instead.
                        Log.e("DetailsPage", "加载位置信息失败：" + e.getMessage());

                        Message msg = mAddressLoadHandler.obtainMessage(
                                0, "地址查询失败：访问地址解析服务失败");
                        mAddressLoadHandler.sendMessage(msg);
                    }
                }
            };

            mAddressLoading.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells a thread that has not yet sent its request to release the client and post nothing.
        mCancelAddressLoading = true;
    }
}
