/*
 * Turns Android messages about a vehicle terminal into typed callback calls: vibration sensitivity
 * query and set, vibration alarm rule query and set, and battery check. handleMessage switches on
 * msg.what, checks and casts msg.obj, and then calls the matching protected hook. The hooks do
 * nothing here, so a subclass overrides the ones it needs. A null payload on any known code goes
 * to onException instead of the normal hook. The hooks run on whatever thread the handler's Looper
 * belongs to.
 */
package com.telnevio.cwt.gis;

import android.os.Handler;
import android.os.Message;

import java.util.Map;

public class TerminalManagerHandler extends Handler {
    /**
     * Message codes 0 to 8 that senders put in msg.what; any other value falls to the default
     * branch and is dropped without a callback.
     */
    public static final int EXCEPTION = 0;
    public static final int VIBRATE_SENSITIVITY_QUERY = 1;
    public static final int VIBRATE_SENSITIVITY_SET = 2;
    public static final int VIBRATE_SENSITIVITY_SET_RESULT = 3;
    public static final int VIBRATE_RULES_QUERY = 4;
    public static final int VIBRATE_RULES_SET = 5;
    public static final int VIBRATE_RULES_SET_RESULT = 6;
    public static final int BATTERY_CHECK_GET = 7;
    public static final int BATTERY_CHECK_GET_RESULT = 8;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Map<String, Object> viblSenseSendResult, viblRuleSendResult, batteryChkSendResult;
        String result = null;
        boolean isOver, isCallBack;
        int orderID, vibl, viblRule;
        switch (msg.what) {
            case EXCEPTION:
                // Any payload that is not an Exception is replaced by an IllegalArgumentException,
                // so onException never receives null.
                if (msg.obj == null || !(msg.obj instanceof Exception))
                    onException(new IllegalArgumentException("异常信息无效"));
                else
                    onException((Exception) msg.obj);
                break;
            case VIBRATE_SENSITIVITY_QUERY:
                if (msg.obj == null)
                    onException(new NullPointerException("灵敏度值无效"));
                else {
                    // The payload must be an Integer, because unboxing any other type throws
                    // ClassCastException inside handleMessage.
                    vibl = (Integer) msg.obj;
                    onViblConfigResultGot(vibl);
                }
                break;
            case VIBRATE_SENSITIVITY_SET:
                if (msg.obj == null)
                    onException(new NullPointerException("灵敏度设置OrderID无效"));
                else {
                    orderID = (Integer) msg.obj;
                    onVibrateSensitivitySend(orderID);
                }
                break;
            case VIBRATE_SENSITIVITY_SET_RESULT:
                if (msg.obj == null)
                    onException(new NullPointerException("灵敏度设置结果无效"));
                else {
                    viblSenseSendResult = (Map<String, Object>) msg.obj;
                    // The result map must hold Boolean values under IsOver and IsCallBack; a
                    // missing key gives null, and unboxing it throws NullPointerException.
                    isOver = (Boolean) viblSenseSendResult.get("IsOver");
                    isCallBack = (Boolean) viblSenseSendResult.get("IsCallBack");
                    result = (String) viblSenseSendResult.get("ResultParam");
                    onViblSenseSendResult(isOver, isCallBack, result);
                }
                break;
            case VIBRATE_RULES_QUERY:
                if (msg.obj == null)
                    onException(new NullPointerException("报警规则值无效"));
                else {
                    // The payload is a "window:count" string, and the count is divided by the
                    // window. For example, "20:5" gives 0.25, then 2.5, which truncates to
                    // position 2. Text without a colon throws ArrayIndexOutOfBoundsException, and
                    // a window of 0 gives Infinity, which the int cast clamps to
                    // Integer.MAX_VALUE.
                    String[] viblRuleRatio = ((String) msg.obj).split(":");
                    double vibrationCount = Double.valueOf(viblRuleRatio[1]);
                    double windowSeconds = Double.valueOf(viblRuleRatio[0]);
                    double ratio = vibrationCount / windowSeconds;
                    int pos = (int) (ratio * 10);
                    onViblRuleConfigResultGot(pos);
                }
                break;
            case VIBRATE_RULES_SET:
                if (msg.obj == null)
                    onException(new NullPointerException("报警规则设置OrderID无效"));
                else {
                    orderID = (Integer) msg.obj;
                    onVibrateRuleSend(orderID);
                }
                break;
            case VIBRATE_RULES_SET_RESULT:
                if (msg.obj == null)
                    onException(new NullPointerException("报警规则设置结果无效"));
                else {
                    viblRuleSendResult = (Map<String, Object>) msg.obj;
                    isOver = (Boolean) viblRuleSendResult.get("IsOver");
                    isCallBack = (Boolean) viblRuleSendResult.get("IsCallBack");
                    result = (String) viblRuleSendResult.get("ResultParam");
                    onViblRuleSendResult(isOver, isCallBack, result);
                }
                break;
            case BATTERY_CHECK_GET:
                if (msg.obj == null)
                    onException(new NullPointerException("电量查询OrderID无效"));
                else {
                    orderID = (Integer) msg.obj;
                    onBatteryChkSend(orderID);
                }
                break;
            case BATTERY_CHECK_GET_RESULT:
                if (msg.obj == null)
                    onException(new NullPointerException("电量查询结果无效"));
                else {
                    batteryChkSendResult = (Map<String, Object>) msg.obj;
                    isOver = (Boolean) batteryChkSendResult.get("IsOver");
                    isCallBack = (Boolean) batteryChkSendResult.get("IsCallBack");
                    // Battery results keep their text under the key Result, while the two
                    // vibration results use ResultParam.
                    result = (String) batteryChkSendResult.get("Result");
                    onBatteryChkSendResult(isOver, isCallBack, result);
                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty default hook; handleMessage also sends payload errors here.
     */
    protected void onException(Exception exception) {
    }

    protected void onVibrateSensitivitySend(int orderId) {
    }

    protected void onViblSenseSendResult(boolean isOver, boolean isCallBack, String result) {
    }

    protected void onVibrateRuleSend(int orderId) {
    }

    protected void onViblRuleSendResult(boolean isOver, boolean isCallBack, String result) {
    }

    protected void onBatteryChkSend(int orderId) {
    }

    protected void onBatteryChkSendResult(boolean isOver, boolean isCallBack, String result) {
    }

    protected void onViblConfigResultGot(int result) {
    }

    protected void onViblRuleConfigResultGot(int result) {
    }
}
