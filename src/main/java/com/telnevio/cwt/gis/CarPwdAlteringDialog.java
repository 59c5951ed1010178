/*
 * Shows a dialog where the user enters a vehicle's old platform password and the new one twice,
 * checks that input, and submits the change through a CarPwdAltering worker that is started when
 * the views are built. The click handler checks in a fixed order and, only when every check
 * passes, copies the passwords into fields that alterCarPwd hands to the worker together with
 * mCarID. The worker reports back through a CarPwdAlteringHandler whose callbacks re-enable the
 * button and forward to the overridable onAltered and onException hooks. One Toast is reused for
 * every message, and dismiss quits the worker and cancels that Toast.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.starnetgps.gis.android.asynchrony.LoopHandler;

/**
 * 功能描述： 用于修改车辆密码编辑对话框的编辑框，包括：修改车辆平台密码时的输入编辑框；确认对车辆平台新密码进行修改
 * 操作等功能。
 *
 */
public class CarPwdAlteringDialog extends EditingDialog{
	/**
	 * Used both to build the shared Toast and to construct the CarPwdAltering worker.
	 */
	protected Context           mContext                  = null; //调用该对话框和上下文
	//界面操作
	protected TextView          mTVCarPwdAltering        = null; //车辆密码修改
	protected EditText          mETCarOldPwd             = null; //车辆平台旧密码
	protected EditText          mETCarNewPwd             = null; //车辆平台新密码
	protected EditText          mETCarNewEnsuringPwd     = null; //车辆平台新密码确认输入
	protected Button   				  mBTNCarPwdAltering        = null; //车辆密码修改操作
	//逻辑代码
	protected CarPwdAltering    mCarPwdAltering           = null; //车辆密码修改
	//数据中间变量
	protected Toast             mToast                    = null;   //消息提示对象
	/**
	 * The car sent with every change request; set by the constructor and replaced by initial.
	 */
	protected String            mCarID                    = null; //车辆ID（车辆终端）
	/**
	 * Set from the edit box only after all checks pass, so the values a click sends have passed
	 * every check.
	 */
	protected String            mCarOldPwd                = null; //车辆平台原密码
	protected String 						mCarNewPwd 								= null; //车辆平台新密码
	/**
	 * 构造方法：初始化修改车辆密码对象
	 */
	public CarPwdAlteringDialog(Context context, String initCarID) {
    super(context);
    mContext = context;
    mCarID = initCarID;
  }
	/**
	 * 对车辆密码修改有效区域标识变量进行初始化，调整各个界面组件样式，并设置响应方法
	 */
	@Override
  protected void onCreateViews() {
    setContentView(R.layout.car_pwd_altering_view);
    mTVCarPwdAltering = (TextView)findViewById(R.id.tvCarPwdAltering);
    mTVCarPwdAltering.getPaint().setFakeBoldText(true);
    mETCarOldPwd = (EditText)findViewById(R.id.etCarOldPwd);
    mETCarNewPwd = (EditText)findViewById(R.id.etCarNewPwd);
    mETCarNewEnsuringPwd = (EditText)findViewById(R.id.etCarNewEnsuringPwd);
    mBTNCarPwdAltering = (Button)findViewById(R.id.btnCarPwdAltering);
    // The worker must exist before the button can reach alterCarPwd, which calls alter on it.
    initialAltering();
    mBTNCarPwdAltering.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String carOldPwd = mETCarOldPwd.getText().toString();
				String carNewPwd = mETCarNewPwd.getText().toString();
				String carNewEnsuringPwd = mETCarNewEnsuringPwd.getText().toString();
				// Checks run in this order, each showing its own message and stopping: old
				// password present, new password present, no apostrophe in the new one,
				// confirmation present, confirmation equal to the new password.
				if ((carOldPwd != null) && (carOldPwd.length() > 0)) {
					if ((carNewPwd != null) && (carNewPwd.length() > 0)) {
						int chCount = carNewPwd.length();
						int i = 0;
						// Scans the new password and stops at the first apostrophe; for "ab'c" the
						// loop stops at index 2 and nothing is sent.
						for (; i < chCount; i++) {
							Character carNewPwdCh = carNewPwd.charAt(i);
							switch (carNewPwdCh) {
								case '\'' : 
									if (mToast != null) {
									  mToast.setText("车辆平台新密码输入有误，车辆平台密码不能含有 ' 字符，请输入有效的车辆平台新密码");
                  }
                  else {
                  	mToast = Toast.makeText(mContext, "车辆平台新密码输入有误，车辆平台密码不能含有 ' 字符，请输入有效的车辆平台新密码", Toast.LENGTH_LONG);
                  }
                  mToast.show();
									return;
							}
						}
						if ((carNewEnsuringPwd != null) && (carNewEnsuringPwd.length() > 0)) {	
							if (!carNewPwd.equals(carNewEnsuringPwd)) { //车辆新密码确认异常
								if (mToast != null) {
								  mToast.setText("车辆新密码两次输入不一致，请一致输入车辆平台新密码");
                }
                else {
                	mToast = Toast.makeText(mContext, "车辆新密码两次输入不一致，请一致输入车辆平台新密码", Toast.LENGTH_LONG);
                }
                mToast.show();
                return;
							}
							// The passwords are kept in fields because alterCarPwd takes no
							// arguments and reads them from here.
							mCarOldPwd = carOldPwd;
							mCarNewPwd = carNewPwd;
							alterCarPwd();
						}
						else {
							if (mToast != null) {
							  mToast.setText("请再次输入车辆平台新密码");
              }
              else {
              	mToast = Toast.makeText(mContext, "请再次输入车辆平台新密码", Toast.LENGTH_LONG);
              }
              mToast.show();
						}
					}
					else {
						if (mToast != null) {
						  mToast.setText("请输入车辆平台新密码");
            }
            else {
            	mToast = Toast.makeText(mContext, "请输入车辆平台新密码", Toast.LENGTH_LONG);
            }
            mToast.show();
					}
				}
				else {
					if (mToast != null) {
					  mToast.setText("请输入车辆平台旧密码");
          }
          else {
          	mToast = Toast.makeText(mContext, "请输入车辆平台旧密码", Toast.LENGTH_LONG);
          }
          mToast.show();					
				}
			}
		});
  }
	/**
	 * 初始化参加数据查询的车辆密码修改器
	 */
	protected void initialAltering() {
    // Errors reaching the worker's own handler are logged and shown with a connection-failure
    // prefix; they neither re-enable the button nor call onException.
    mCarPwdAltering = new CarPwdAltering(mContext, new LoopHandler() {
    	@Override
			protected void onException(Exception e) {
				super.onException(e);
	    	String eDes = "与服务端连接失败："+ e.getMessage();
	    	Log.e("CarPwdAlteringDialog", eDes);
	    	if (mToast != null) {
          mToast.setText(eDes);
        }
        else {
        	 mToast = Toast.makeText(mContext, eDes, Toast.LENGTH_LONG);
        }
        mToast.show();
			}
    });
    // Starts the worker; alter calls are made on it afterwards.
    mCarPwdAltering.start();
	}
	/**
	 * 将当前密码编辑框中新的密码发送到服务端，修改车辆终端密码
	 */
	protected void alterCarPwd() {
		// Disabled so a second click cannot send another request while one is in flight; both
		// callbacks below turn it back on.
		mBTNCarPwdAltering.setEnabled(false);
		mCarPwdAltering.alter(new CarPwdAlteringHandler() {
			@Override
			protected void onException(Exception e) {
				super.onException(e);
				String eDes = e.getMessage();
				// Falls back to a fixed failure text when the exception has no message, so the
				// Toast is never empty.
				if ((eDes == null) || (eDes.length() <= 0)) {
					eDes = "修改车辆密码失败";
				}
	    	Log.e("CarPwdAlteringDialog", eDes);
	    	mBTNCarPwdAltering.setEnabled(true);
	    	if (mToast != null) {
          mToast.setText(eDes);
        }
        else {
        	 mToast = Toast.makeText(mContext, eDes, Toast.LENGTH_LONG);
        }
        mToast.show();
        // The shared Toast is shown first, and then subclasses receive the exception through the
        // dialog's own hook.
        CarPwdAlteringDialog.this.onException(e);
			}
			protected void onAltered(String carID) {
				super.onAltered(carID);
				mBTNCarPwdAltering.setEnabled(true);
				CarPwdAlteringDialog.this.onAltered(carID);
			}
		}, mCarID, mCarOldPwd, mCarNewPwd);
	}
	/**
	 * 已经完成修改车辆密码操作监听方法，默认不做任何响应，该方法在车辆密码修改完成后被调用，继承该类重载该方法
	 * 以实现具体响应，该方法在UI相应线程中被调用
	 * @param carID  车辆终端ID
	 */
	protected void onAltered(String carID) {}
  /**
   * 车辆密码修改过程中抛出异常的监听方法，默认不做任何响应，该方法在系统抛出异常时被调用，
   * 继承该类重载该方法以实现具体响应，该方法在UI响应线程中被调用
   */
	protected void onException(Exception e) {}
	/**
   * 根据参数车辆对象修改车辆密码修改界面
   * @param initCarID      车辆ID（车辆终端）
   */
  public void initial(String initCarID) {
    // Builds and starts a fresh worker, then clears all three boxes and focuses the old-password
    // box so the dialog can be reused for another car.
    initialAltering(); //初始化密码获取对象
    mCarID = initCarID;
    mETCarOldPwd.setText("");
    mETCarNewPwd.setText("");
    mETCarNewEnsuringPwd.setText("");
    mETCarOldPwd.requestFocus();
  }
  /**
   * 销毁对话框时的监听事件，默认停止运行密码修改和提示对象，并调用父类相同方法，继承该类重载该方法
   * 以实现具体的操作
   */
  @Override
  public void dismiss() {
  	//退出密码修改器
  	if(mCarPwdAltering != null) {
  		// Stops the worker so it does not outlive the dialog.
  		mCarPwdAltering.quit();
    }
  	if (mToast != null) { //取消当前所有异常提示
      mToast.cancel();
    }
  	super.dismiss();
  }
}
