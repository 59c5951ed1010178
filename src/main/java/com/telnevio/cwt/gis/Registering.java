/*
 * Performs the pre-registration request on a Looping worker. register queues the caller's
 * RegisteringHandler and hands the user data to request with the REGISTERING action. onRunning
 * later takes the oldest queued handler, rebuilds the parameters and calls the server.
 * executeWithConfirmLogon retries once after logging in again with the saved credentials if the
 * server reports failure or a login timeout. Every outcome, success or error, reaches the caller
 * only as a Message sent to its handler.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.os.Message;

import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.asynchrony.LoopHandler;
import com.starnetgps.gis.android.asynchrony.Looping;
import com.starnetgps.gis.android.web.WebClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 预注册类
 * 
 */
public class Registering extends Looping {
    /** 执行预注册 */
    protected final int REGISTERING = 0x0;

    /** 上下文 */
    protected Context mContext = null;

    /** 全局设置 */
    protected GPSClientSettings mSettings = null;

    /** 预注册消息处理器列表 */
    protected Vector<RegisteringHandler> mHandlers = null;

    /** 常量工具 */
    protected ConstantTool mConstantTool = null;

    /** 网络客户端 */
    protected WebClient mWebClient = null;

    /**
     * 构造预注册对象
     * 
     * @param context
     *            上下文
     * @param loopHandler
     *            循环消息处理器
     */
    public Registering(Context context, LoopHandler loopHandler) {
        // The Java rules put the super call first, so the superclass is already built with
        // loopHandler when a null context is rejected.
        super(loopHandler);

        if (context == null) {
            throw new NullPointerException("Context无效");
        }

        mContext = context;
    }

    /**
     * Creates all working objects here rather than in the constructor. Until this has run,
     * mHandlers is null and register silently ignores requests.
     */
    @Override
    protected void onInitializing() {
        super.onInitializing();

        mSettings = new GPSClientSettings(mContext);
        mHandlers = new Vector<RegisteringHandler>();
        mConstantTool = new ConstantTool();
        String serviceUrl = mConstantTool.getServiceUrl(mContext);
        // The web client targets the service URL from ConstantTool and is given two limits of 10 *
        // 1000 = 10000 each.
        mWebClient = new WebClient(serviceUrl, 10 * 1000, 10 * 1000);
    }

    /**
     * 预注册
     * 
     * @param userName
     *            用户名
     * @param telNumber
     *            手机号码
     * @param cityKey
     *            所在城市Key
     * @param handler
     *            预注册消息处理器
     */
    public void register(String userName, String telNumber, String cityKey, RegisteringHandler handler) {
        // The handler is queued before request is issued. onRunning pairs requests and handlers in
        // first-in-first-out order, so two quick calls get their replies in call order.
        if (mHandlers != null) {
            mHandlers.add(handler);

            Map<String, Object> registeringInfo = new HashMap<>();
            registeringInfo.put("UserName", userName);
            registeringInfo.put("TelNumber", telNumber);
            registeringInfo.put("CityKey", cityKey);
            this.request(REGISTERING, registeringInfo);
        }
    }

    /**
     * Each call consumes exactly one queued handler. With an empty queue nothing runs, and a null
     * handler is consumed without any reply.
     */
    @Override
    protected void onRunning(int action, Object obj) {
        if (mHandlers != null && mHandlers.size() > 0) {
            RegisteringHandler handler = mHandlers.remove(0);
            if (handler != null) {
                switch (action) {
                case REGISTERING:
                    // A null payload is reported to the handler as an exception instead of running
                    // the request.
                    if (obj == null) {
                        Registering.this.parseException(new NullPointerException("预注册参数无效"), handler);
                        break;
                    }
                    // A payload that is not the expected map fails the cast; the catch turns that
                    // into an EXCEPTION message for the same handler.
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> registeringInfo = (Map<String, Object>) obj;
                        String userName = (String) registeringInfo.get("UserName");
                        String telNumber = (String) registeringInfo.get("TelNumber");
                        String cityKey = (String) registeringInfo.get("CityKey");

                        Registering.this.parseRegistering(userName, telNumber, cityKey, handler);
                    } catch (Exception e) {
                        Registering.this.parseException(e, handler);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 解析预注册
     * 
     * @param userName
     *            用户名
     * @param telNumber
     *            手机号码
     * @param cityKey
     *            所在城市Key
     * @param handler
     *            预注册消息处理器
     */
    protected void parseRegistering(String userName, String telNumber, String cityKey, RegisteringHandler handler) {
        // Builds the request parameters from the user data and the installed version name, runs
        // them through executeWithConfirmLogon and sends REGISTERED on success. Every thrown
        // exception is delivered as an EXCEPTION message instead of escaping the worker thread.
        if (handler != null) {
            Message msg;
            try {
                // getPackageInfo throws if the named package is not installed, and that exception
                // is reported to the handler like any other failure.
                String version = mContext.getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
                List<NameValuePair> params = mConstantTool.getUserOrderRegisterParams(userName, telNumber, cityKey, version);
                JSONObject result = Registering.this.executeWithConfirmLogon(params);
                if (result == null) {
                    Registering.this.parseException(new NullPointerException("预注册失败：执行返回值无效"), handler);
                } else {
                    msg = handler.obtainMessage(RegisteringHandler.REGISTERED);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                msg = handler.obtainMessage(RegisteringHandler.EXCEPTION, e);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 解析异常
     * 
     * @param e
     *            异常对象
     * @param handler
     *            预注册消息处理器
     */
    protected void parseException(Exception e, RegisteringHandler handler) {
        if (handler != null) {
            Message msg = handler.obtainMessage(RegisteringHandler.EXCEPTION, e);
            handler.sendMessage(msg);
        }
    }

    /**
     * Sends params once. A reply with isSuccess false or a CmdError equal to the login_timeout
     * text triggers one re-login with the saved login name and password, then one resend of
     * params. A normal first reply costs one request; the timeout path costs three. A null reply
     * at any step, or a failed re-login or resend, throws. The message of that exception is
     * CmdError when the server supplied one.
     */
    protected JSONObject executeWithConfirmLogon(List<NameValuePair> params) throws Exception {
        JSONObject result = mWebClient.executeForJsonWithGZip(params);
        if (result != null) {
            // getBoolean and getString on org.json.JSONObject throw if the key is absent, so a
            // reply without isSuccess or CmdError ends in the caller's catch.
            boolean isSuccess = result.getBoolean("isSuccess");
            String cmdError = result.getString("CmdError");
            if (!isSuccess || ((cmdError != null) && cmdError.equals(mContext.getString(R.string.login_timeout)))) {
                List<NameValuePair> authorityParams = mConstantTool.getAuthorityParams(mContext, mSettings.getLoginName(), mSettings.getLoginPwd());
                result = mWebClient.executeForJsonWithGZip(authorityParams);

                if (result != null) {
                    isSuccess = result.getBoolean("isSuccess");
                    cmdError = result.getString("CmdError");

                    if (!isSuccess || ((cmdError != null) && cmdError.equals(mContext.getString(R.string.login_timeout)))) {
                        throw new Exception(cmdError);
                    }

                    // The original parameters are resent only after the re-login reply has passed
                    // the same success and timeout checks.
                    result = mWebClient.executeForJsonWithGZip(params);
                } else {
                    throw new Exception("重登录返回值无效");
                }

                if (result != null) {
                    isSuccess = result.getBoolean("isSuccess");
                    cmdError = result.getString("CmdError");

                    if (!isSuccess || ((cmdError != null) && cmdError.equals(mContext.getString(R.string.login_timeout)))) {
                        throw new Exception(cmdError);
                    }
                } else {
                    throw new Exception("执行返回值无效");
                }
            }
        } else {
            throw new Exception("执行返回值无效");
        }

        return result;
    }
}
