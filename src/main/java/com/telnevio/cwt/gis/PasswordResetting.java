/*
 * Drives a three-step password reset against a web service: fetching a captcha image, asking for
 * an SMS code for a phone number plus captcha, then sending the new password with that SMS code.
 * Each public call queues the caller's handler and passes an action code and payload to request.
 * onRunning then removes the oldest queued handler and dispatches on the action to one of three
 * parse methods. Each parse method reads the app's version name, builds parameters through
 * ConstantTool, posts them through WebClient, and turns the JSON reply into a success or EXCEPTION
 * message on that handler. Handlers are paired with replies only by queue order.
 */
package com.telnevio.cwt.gis;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.asynchrony.LoopHandler;
import com.starnetgps.gis.android.asynchrony.Looping;
import com.starnetgps.gis.android.web.WebClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PasswordResetting extends Looping
{
    /**
     * Used to read the service URL in onInitializing and to look up this app's package info for
     * the version name.
     */
    protected Context mContext = null;
    
    /**
     * The loop handler goes to the Looping base class; the context is kept for onInitializing and
     * the three parse methods.
     */
    public PasswordResetting(Context context, LoopHandler loopHandler)
    {
        super(loopHandler);
        
        mContext = context;
    }
    
    /**
     * Pending handlers in request order: public calls append and onRunning removes from the front,
     * and Vector's synchronized methods guard each add and remove.
     */
    protected Vector<PasswordResettingHandler> mHandlers = null;
    protected ConstantTool mConstantTool = null;
    protected WebClient mWebClient = null;
    
    @Override
    protected void onInitializing()
    {
        super.onInitializing();

        // These are created here rather than in the constructor, so until onInitializing runs
        // mHandlers is null and every public request method returns without queuing or requesting
        // anything.
        mHandlers = new Vector<PasswordResettingHandler>();
        mConstantTool = new ConstantTool();

        // All three actions go through this one client and URL, so only the parameter lists built
        // by ConstantTool tell the calls apart.
        String serviceUrl = mConstantTool.getServiceUrl(mContext);
        mWebClient = new WebClient(serviceUrl, 10000, 10000);
    }

    /**
     * Action codes passed to request and matched in onRunning's switch; they are separate from the
     * message codes of PasswordResettingHandler.
     */
    public static final int CAPTCHA_GETTING = 0;
    public static final int VERIFYING_SMS_GETTING = 1;
    public static final int PASSWORD_RESETTING = 2;
    
    /**
     * The handler is queued before request is called so that onRunning finds it; this action needs
     * no payload.
     */
    public void getCAPTCHA(PasswordResettingHandler handler)
    {
        if (mHandlers != null)
        {
            mHandlers.add(handler);
            
            request(CAPTCHA_GETTING, null);
        }
    }
    
    public void getVerifyingSMS(PasswordResettingHandler handler, String tel, String captcha)
    {
        if (mHandlers != null)
        {
            mHandlers.add(handler);
            
            // Payload order is fixed: index 0 is the phone number and index 1 the captcha, and
            // onRunning reads them back by those indexes.
            request(VERIFYING_SMS_GETTING, new String[] {tel, captcha});
        }
    }
    
    public void resetPassword(PasswordResettingHandler handler, 
        String tel, String newPWD, String smsCode)
    {
        if (mHandlers != null)
        {
            mHandlers.add(handler);
            
            // These keys must match the ones onRunning reads back; a key missing there yields null
            // for that value.
            Map<String, Object> newPWDInfo = new HashMap<String, Object>();
            newPWDInfo.put("Tel", tel);
            newPWDInfo.put("NewPWD", newPWD);
            newPWDInfo.put("SMSCode", smsCode);
            
            request(PASSWORD_RESETTING, newPWDInfo);
        }
    }
    
    @Override
    protected void onRunning(int action, Object obj)
    {
        // Pairing is first in, first out: getCAPTCHA with handler A then getVerifyingSMS with
        // handler B queue [A, B], so the first onRunning takes A for CAPTCHA_GETTING and the
        // second takes B. With an empty queue the action is dropped.
        if (mHandlers != null && mHandlers.size() > 0)
        {
            // The handler is removed before the null check, so a null handler uses up its slot and
            // no reply is sent for that action.
            PasswordResettingHandler handler = mHandlers.remove(0);
            if (handler != null)
            {
                switch (action)
                {
                case CAPTCHA_GETTING:
                    parseCAPTCHAGetting(handler);
                    break;

                case VERIFYING_SMS_GETTING:
                    // Relies on the two-element array built by getVerifyingSMS.
                    String[] telInfo = (String[])obj;
                    parseVerifyingSMSGetting(handler, telInfo[0], telInfo[1]);
                    break;
                    
                case PASSWORD_RESETTING:
                    if (obj != null && obj instanceof Map<?, ?>)
                    {
                        // A value in the map that is not a String throws ClassCastException here,
                        // which reaches the handler as EXCEPTION instead of leaving onRunning.
                        try
                        {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> newPWDInfo = (Map<String, Object>)obj;
                            String tel = (String)newPWDInfo.get("Tel");
                            String newPWD = (String)newPWDInfo.get("NewPWD");
                            String smsCode = (String)newPWDInfo.get("SMSCode");
                            
                            parsePasswordResetting(handler, tel, newPWD, smsCode);
                        }
                        catch (Exception e)
                        {
                            parseException(handler, e);
                        }
                    }
                    else
                    {
                        // A payload that is not a Map is reported to the same handler as an
                        // IllegalArgumentException.
                        parseException(handler, new IllegalArgumentException(
                            "PASSWORD_RESETTING的Object无效"));
                    }
                    
                    break;

                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Wraps the exception as the payload of an EXCEPTION message; a null handler throws instead,
     * since there is nowhere to send it.
     */
    protected void parseException(PasswordResettingHandler handler, Exception ex)
    {
        if (handler == null)
            throw new NullPointerException("PasswordResettingHandler无效");
        
        Message msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, ex);
        
        handler.sendMessage(msg);
    }
    
    /**
     * Sends exactly one of PASSWORD_RESET or EXCEPTION to the handler, chosen from the reply's
     * isSuccess flag, a null reply, or any exception thrown along the way.
     */
    protected void parsePasswordResetting(PasswordResettingHandler handler, 
        String tel, String newPWD, String smsCode)
    {
        if (handler == null)
            throw new NullPointerException("PasswordResettingHandler无效");

        Message msg = null;
        try
        {
            // The fallback text is sent as the version when the package lookup fails, so the
            // request still goes out.
            String version = "未知版本";
            try
            {
                PackageManager packageManager = 
                    mContext.getPackageManager();
                PackageInfo packageInfo = 
                    packageManager.getPackageInfo("com.telnevio.cwt.gis", 0);
                version = packageInfo.versionName;
            }
            catch (NameNotFoundException e)
            {
                String eMsg = e.getMessage();
                if (eMsg == null)
                    eMsg = "找不到包名";
                Log.e("PasswordResetting", eMsg);
            }

            // Phone number, new password, SMS code and version go into the parameter list that
            // ConstantTool builds for this request.
            List<NameValuePair> params = 
                mConstantTool.getAlterUserPWDParams(
                    tel, newPWD, smsCode, version);
            JSONObject result = 
                mWebClient.executeForJsonWithGZip(params);
            
            // A null reply is reported as a NullPointerException carried by an EXCEPTION message.
            if (result == null)
            {
                msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, 
                    new NullPointerException("重设密码返回值为空"));
                
                handler.sendMessage(msg);
            }
            else
            {
                // org.json's get throws JSONException when the key is absent, which the outer
                // catch reports. The instanceof check accepts only a JSON boolean, so a string
                // such as "true" takes the invalid-isSuccess branch.
                Object isSuccessObj = result.get("isSuccess");
                if (isSuccessObj != null && isSuccessObj instanceof Boolean)
                {
                    boolean isSuccess = (Boolean)isSuccessObj;
                    if (!isSuccess)
                    {
                        String failedDes = "重设密码失败";
                        
                        // The server's CmdError text replaces the default description only when it
                        // is a string; if the key is absent, get throws and the outer catch
                        // reports that exception.
                        Object cmdErrorObj = result.get("CmdError");
                        if (cmdErrorObj != null && cmdErrorObj instanceof String)
                        {
                            failedDes = (String)cmdErrorObj;
                            
                        }
                        msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, 
                            new Exception(failedDes));
                    }
                    else
                    {
                        msg = handler.obtainMessage(PasswordResettingHandler.PASSWORD_RESET, null);
                    }
                    
                    // One send serves both the failure and the success message chosen above.
                    handler.sendMessage(msg);
                }
                else
                {
                    msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, 
                        new IllegalArgumentException("重设密码返回值isSuccess值无效"));
                    
                    handler.sendMessage(msg);  
                }
            }
        }
        catch (Exception e)
        {
            // Failures from the package lookup, parameter building, network call or JSON reading
            // all end here, so they reach the handler as EXCEPTION rather than escaping onRunning.
            msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, e);
            
            handler.sendMessage(msg);
        }
    }
    
    /**
     * Follows the same steps as parsePasswordResetting but sends the phone number and captcha, and
     * answers success with VERIFYING_SMS_GOT.
     */
    protected void parseVerifyingSMSGetting(PasswordResettingHandler handler, String tel, String captcha)
    {
        if (handler == null)
            throw new NullPointerException("PasswordResettingHandler无效");
        
        Message msg = null;
        try
        {
            String version = "未知版本";
            try
            {
                PackageManager packageManager = 
                    mContext.getPackageManager();
                PackageInfo packageInfo = 
                    packageManager.getPackageInfo("com.telnevio.cwt.gis", 0);
                version = packageInfo.versionName;
            }
            catch (NameNotFoundException e)
            {
                String eMsg = e.getMessage();
                if (eMsg == null)
                    eMsg = "找不到包名";
                Log.e("PasswordResetting", eMsg);
            }
            
            // Phone number, captcha and version are the only inputs to this request's parameters.
            List<NameValuePair> params = 
                mConstantTool.getSendVerifySMSParams(tel, captcha, version);
            JSONObject result = 
                mWebClient.executeForJsonWithGZip(params);

            if (result == null)
            {
                msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, 
                    new NullPointerException("获取验证短信返回值为空"));
                
                handler.sendMessage(msg);
            }
            else
            {
                Object isSuccessObj = result.get("isSuccess");
                if (isSuccessObj != null && isSuccessObj instanceof Boolean)
                {
                    boolean isSuccess = (Boolean)isSuccessObj;
                    if (!isSuccess)
                    {
                        String failedDes = "获取验证短信失败";
                        
                        Object cmdErrorObj = result.get("CmdError");
                        if (cmdErrorObj != null && cmdErrorObj instanceof String)
                        {
                            failedDes = (String)cmdErrorObj;
                            
                        }
                        msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, 
                            new Exception(failedDes));
                    }
                    else
                    {
                        // 短信验证码只发到手机上，由服务端在重设密码时核对
                        msg = handler.obtainMessage(PasswordResettingHandler.VERIFYING_SMS_GOT, null);
                    }
                    
                    handler.sendMessage(msg);
                }
                else
                {
                    msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, 
                        new IllegalArgumentException("获取验证短信返回值isSuccess值无效"));
                    
                    handler.sendMessage(msg);  
                }
            }
        }
        catch (Exception e)
        {
            // Any exception raised in the steps above is handed to the handler as an EXCEPTION
            // message.
            msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, e);
            
            handler.sendMessage(msg);
        }
    }
    
    /**
     * The annotation covers the use of android.util.Base64, which exists from API level 8, so lint
     * accepts it when the minimum SDK is lower.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void parseCAPTCHAGetting(PasswordResettingHandler handler)
    {
        if (handler == null)
            throw new NullPointerException("PasswordResettingHandler无效");

        Message msg = null;
        try
        {
            String version = "未知版本";
            try
            {
                PackageManager packageManager = 
                    mContext.getPackageManager();
                PackageInfo packageInfo = 
                    packageManager.getPackageInfo("com.telnevio.cwt.gis", 0);
                version = packageInfo.versionName;
            }
            catch (NameNotFoundException e)
            {
                String eMsg = e.getMessage();
                if (eMsg == null)
                    eMsg = "找不到包名";
                Log.e("PasswordResetting", eMsg);
            }
            
            // Only the version goes into this request; no user input is needed to fetch a captcha.
            List<NameValuePair> params = 
                mConstantTool.getVerifyImgCodeParams(version);
            JSONObject result = 
                mWebClient.executeForJsonWithGZip(params);
            
            if (result == null)
            {
                msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, 
                    new NullPointerException("获取验证码返回值为空"));
                
                handler.sendMessage(msg);
            }
            else
            {
                Object isSuccessObj = result.get("isSuccess");
                if (isSuccessObj != null && isSuccessObj instanceof Boolean)
                {
                    boolean isSuccess = (Boolean)isSuccessObj;
                    if (!isSuccess)
                    {
                        String failedDes = "获取验证码失败";
                        
                        Object cmdError = result.get("CmdError");
                        if (cmdError != null && cmdError instanceof String)
                        {
                            failedDes = (String)cmdError;
                            
                        }
                        msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, 
                            new Exception(failedDes));
                    }
                    else
                    {
                        // 服务端只返回验证码图像，验证码由服务端在发送验证短信时核对
                        Object captchaImgStringObj = result.get("ImgBase64");
                        // This branch sends and returns at once, because the shared send after the
                        // if-else only serves the other two outcomes.
                        if (captchaImgStringObj == null || !(captchaImgStringObj instanceof String))
                        {
                            msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, 
                                new IllegalArgumentException("获取的验证码图像无效"));
                            handler.sendMessage(msg);
                            
                            return;
                        }
                        
                        String captchaImgString = (String)captchaImgStringObj;
                        
                        // The Base64 text is turned into UTF-8 bytes, decoded with Base64.DEFAULT,
                        // and read as an image stream. Malformed Base64 makes decode throw
                        // IllegalArgumentException, which the outer catch reports.
                        InputStream captchaImgStream = new ByteArrayInputStream(
                            Base64.decode(captchaImgString.getBytes("utf-8"), Base64.DEFAULT));
                        Drawable captchaImg = Drawable.createFromStream(
                            captchaImgStream, null);
                        
                        // The decoded image goes to the handler in a map under the key
                        // "CAPTCHAImg", which the receiving side must read by that name.
                        Map<String, Object> captchaInfo = new HashMap<String, Object>();
                        captchaInfo.put("CAPTCHAImg", captchaImg);
                        
                        msg = handler.obtainMessage(PasswordResettingHandler.CAPTCHA_GOT, captchaInfo);
                    }
                    
                    handler.sendMessage(msg);
                }
                else
                {
                    msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, 
                        new IllegalArgumentException("获取验证码返回值isSuccess值无效"));
                    
                    handler.sendMessage(msg);  
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions from the network call, JSON reading or image decoding all reach the
            // handler as EXCEPTION messages.
            msg = handler.obtainMessage(PasswordResettingHandler.EXCEPTION, e);
            
            handler.sendMessage(msg);
        }
    }
}
