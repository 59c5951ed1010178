/*
 * Receives check results on the thread whose looper it was created on and dispatches them to
 * overridable callbacks that do nothing by default; the message codes are package-private and
 * shared with AsyncVersion.
 */
package com.starnetgps.gis.android.updating;

import android.os.Handler;
import android.os.Message;

/**
 * 更新检查结果的处理器：在UI线程中创建，AsyncVersion检查完成后在UI响应线程中调用对应的方法，
 * 继承该类重载以实现具体响应
 */
public class CheckingHandler extends Handler {
	static final int EXCEPTION = 0; //检查异常编号
	static final int CHECKED = 1; //检查完成编号，arg1为UpdatingMode的序号，obj为新版本

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case EXCEPTION:
			// An EXCEPTION message without an Exception object still reaches onException, wrapped
			// in an IllegalArgumentException.
			if (msg.obj != null && msg.obj instanceof Exception) {
				onException((Exception) msg.obj);
			} else {
				onException(new IllegalArgumentException("异常信息无效"));
			}
			break;
		case CHECKED:
			// arg1 must be an UpdatingMode ordinal, as set by AsyncVersion.
			switch (UpdatingMode.values()[msg.arg1]) {
			case HAS_NOT_NEW:
				onHasNotNew();
				break;
			case HAS_UNNECESSARY_NEW:
				onHasUnNecessaryNew((Version) msg.obj);
				break;
			case HAS_NECESSARY_NEW:
				onHasNecessaryNew((Version) msg.obj);
				break;
			}
			break;
		}
	}

	/**
	 * 没有新版本
	 */
	public void onHasNotNew() {
	}

	/**
	 * 有新版本，当前版本仍可使用
	 */
	public void onHasUnNecessaryNew(Version newVersion) {
	}

	/**
	 * 有新版本，当前版本已不可继续使用
	 */
	public void onHasNecessaryNew(Version newVersion) {
	}

	/**
	 * 检查出现异常
	 */
	public void onException(Exception e) {
	}
}
