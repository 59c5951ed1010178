/*
 * Receives the results of Registering on the thread whose Looper it was created on and turns each
 * Message into a call to one of two empty hooks, which subclasses override. A null message, or an
 * EXCEPTION message without an Exception object, still reaches onException with a made-up
 * exception. Message codes other than the two constants are ignored.
 */
package com.telnevio.cwt.gis;

import android.os.Handler;
import android.os.Message;

/**
 * 预注册消息处理器
 * 
 */
public class RegisteringHandler extends Handler {
    /** 预注册异常 */
    public static final int EXCEPTION = 0x0;

    /** 已预注册 */
    public static final int REGISTERED = 0x1;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (msg == null) {
            this.onException(new NullPointerException("Message无效"));
        } else {
            int action = msg.what;
            switch (action) {
            case EXCEPTION:
                // Callers can rely on onException always receiving a non-null Exception.
                if (msg.obj != null && msg.obj instanceof Exception) {
                    this.onException((Exception) msg.obj);
                } else {
                    this.onException(new IllegalArgumentException("异常信息无效"));
                }
                break;
            case REGISTERED:
                this.onRegistered();
                break;
            }
        }
    }

    /**
     * 异常
     * 
     * @param e
     *            异常对象
     */
    protected void onException(Exception e) {

    }

    /**
     * 已预注册
     */
    protected void onRegistered() {

    }
}
