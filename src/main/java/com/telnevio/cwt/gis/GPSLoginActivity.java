/*
 * Runs the login screen of a GPS tracking client. It restores saved credentials, checks the typed
 * name and password, and starts a LoginRunnable on a background thread. That thread reports only
 * through mHandler messages, which show and hide the waiting dialog, re-enable the login button
 * and show toasts. On success it opens TracksPlayActivity. The screen also opens the password
 * reset, about, settings and registration screens, and records page and event statistics. It holds
 * helpers that track connectivity, parse area and car lists and upload a device token, each
 * reporting back through a Handler.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.web.WebClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 显示用户登录界面
 * */

public class GPSLoginActivity extends Activity  {
	private static final String TAG = "GPSLoginActivity";
	private Context mContext = null;
	
	private EditText mLoginName;
	private EditText mLoginPwd;
	private TextView mLoginOk;
	private CheckBox mRememberPwd;

	protected Button mBTNPwdResetting;
	protected Button mBTNAbout;
	protected Button mBTNSettings;
	protected TextView mTVRegistering;
	
	/**
	 * Holds the saved remember-password flag read at startup only; later checkbox changes are
	 * written straight to mSettings and do not update this field.
	 */
	private boolean mIsRememberPwd = false;
	private GPSClientSettings mSettings = null;
    /**
     * Waiting dialog shown during a login. It is null whenever it is not showing, and
     * UI_REQUEST_WAIT_END relies on that to decide whether to re-enable the login button.
     */
    private GPSClientWaitingDialog mDownDialog = null;
    
    protected Thread mLoginThread = null;
    /**
     * Replaced on every login, so the waiting dialog's cancel listener always calls quit on the
     * most recent runnable.
     */
    protected LoginRunnable mLoginRunnable = null;
	protected Toast mToast = null;
	
	protected PasswordResettingDialog mDlgPWDResetting = null;
	protected GPSClientAlertDialog mDlgPwdReset = null;
	protected GPSClientAlertDialog mDlgRegistered = null;
	protected GpsClientUncaughtExceptionHandler mUncaughtExceptionHandler = null;
	/**
	 * Request code for RegisterPage; onActivityResult matches it to show the pre-registration
	 * dialog.
	 */
	protected final int REGISTERING = 0x0;
	
	/******************设备上传监听器 *********************/
	
	private Handler uploadDeviceHandler = new Handler(){
		// This Handler is created with the activity, so it runs on the main thread. It stores the
		// version and version code that UploadDeviceTokenThread just reported as the old version
		// in settings.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			mSettings.setOldVersion(data.getString("OldVersion"));
			mSettings.setOldVersionCode(data.getInt("OldVersionCode"));
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Installed before super.onCreate so that a failure in the rest of startup reaches it; it
		// becomes the default handler for every thread in the process.
		mUncaughtExceptionHandler = new GpsClientUncaughtExceptionHandler(this);
		Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
		super.onCreate(savedInstanceState);
		//检查是否第一次打开该软件
		checkIsFirstUse();
		mContext = this;
		setContentView(R.layout.gps_login_activity);
		
		// Screen width and height in pixels are kept in mWinWidth and mWinHeight.
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		//获取屏幕的宽度和高度
		mWinWidth = display.getWidth();
		mWinHeight = display.getHeight();
		Log.i(TAG, "mWinWidth:" + mWinWidth + " mWinHeight:" + mWinHeight);
		
		// findViews must run first, because handleListener attaches listeners to the views it
		// looks up.
		findViews();
		handleListener();
	}
	
	private void checkIsFirstUse() {
		GPSClientSettings settings = new GPSClientSettings(this);
		// The return value is not kept here; any effect comes from inside GPSClientSettings.
		settings.getIsFirstUse();
	}

	@Override
	protected void onResume() {
		super.onResume();
		  /**
	     * 页面启动统计，页面onResume时调用
	     */
	    StatService.onResume(this);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back asks for confirmation instead of closing the screen at once; only "yes" calls
            // finish.
            case KeyEvent.KEYCODE_BACK:
            	AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
            	alertDlgBuilder.setTitle(getResources().getString(R.string.exit));
            	alertDlgBuilder.setMessage(getResources().getString(R.string.confirm_exit));
            	alertDlgBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GPSLoginActivity.this.finish();
					}
				});
            	// A null listener lets "no" just close the dialog.
            	alertDlgBuilder.setNegativeButton(getResources().getString(R.string.no), null);
            	alertDlgBuilder.show();
            	// Returning true consumes the key, so the default back handling does not also
            	// finish the activity.
            	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /*** 创建选项菜单OptionsMenu*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
             case R.id.menu_help:
                  { 
                	Intent helpIntent = new Intent(GPSLoginActivity.this, AboutPage.class);
                    startActivity(helpIntent);
                    break; 
                  }
               default:
                  break;
            }
		// Returns false in every case, including after AboutPage has been started.
		return false;
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REGISTERING:
				switch (resultCode) {
					case RESULT_OK:
						// The success dialog is built once and reused on later registrations.
						if(mDlgRegistered == null){
							mDlgRegistered = new GPSClientAlertDialog(GPSLoginActivity.this);
							mDlgRegistered.setTitle("预注册成功");
							mDlgRegistered.setMessage("预注册成功,工作人员将于近日电话联系您,为您提供车卫士产品的注册服务!");
							mDlgRegistered.setPositiveButton("确定", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mDlgRegistered.dismiss();
								}
							});
						}
						
						mDlgRegistered.show();
						break;
						
					case RESULT_CANCELED:
						break;
				}
				break;
		}
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	//离开登录界面时恢复登录按钮
    	mLoginOk.setEnabled(true);
    	
    	/**
	    * 页面结束统计，页面onPause时调用
	    */
	    StatService.onPause(this);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(mToast != null) {
    		mToast.cancel();
    	}
    	// Kills each listed running process whose pid differs from this one, then this process.
    	// Null entries and this pid are skipped in the loop so that the current process dies last.
    	// If the list is null or empty, nothing is killed.
    	int myPid = Process.myPid(); 
		//通过ActivityManager结束掉运行中的进程
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
		//如果获取不到则退出
		if(list == null || list.size() <= 0) {
			return;
		} else {
			for(RunningAppProcessInfo info : list) {
				if(info != null && info.pid != myPid)
					Process.killProcess(info.pid);
				else 
					continue;
			}
			Process.killProcess(myPid);
		}
    }

	/**
	 * One Toast is reused, so a new note replaces the text on screen instead of queueing behind
	 * the previous toast.
	 */
	protected void prompt(String note) {
		if(mToast != null) {
			mToast.setText(note);
		} else {
			mToast = Toast.makeText(this, note, Toast.LENGTH_LONG);
		}
		mToast.show();
	}


	private void findViews(){
		mLoginName = (EditText)findViewById(R.id.gps_login_name_value);
		mLoginPwd = (EditText)findViewById(R.id.gps_login_pwd_value);
		mLoginOk = (Button)findViewById(R.id.gps_login_ok);
		mRememberPwd = (CheckBox)findViewById(R.id.remember_pwd);
		mBTNPwdResetting = (Button)findViewById(R.id.btnPwdResetting);
		mBTNAbout = (Button)findViewById(R.id.btnAbout);
		mBTNSettings = (Button)findViewById(R.id.btnSettings);
		mTVRegistering = (TextView)findViewById(R.id.tvRegistering);
		
		mLoginName.getText().toString();
		mLoginPwd.getText().toString();
		
		// Restores the saved name and password only when remember-password was saved as on;
		// otherwise both fields start empty.
		mSettings = new GPSClientSettings(this);
		mIsRememberPwd = mSettings.getRememberPwd();
		mRememberPwd.setChecked(mIsRememberPwd);
		
		if(mIsRememberPwd){
				mLoginName.setText(mSettings.getLoginName());
				mLoginPwd.setText(mSettings.getLoginPwd());
		}else{
			mLoginName.setText("");
			mLoginPwd.setText("");
		}
	}
	
	private void setBtnEnable(Button btn , boolean enable){
		// Passes the boolean through to setEnabled.
		if(enable){
			btn.setEnabled(true);
		}else{
			btn.setEnabled(false);
		}
	}
	
	private void handleListener(){
		// All three callbacks are empty, so typing in the name field triggers nothing.
		mLoginName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
                
		// 添加登陆按钮监听 
		mLoginOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Disabled at once so a second tap cannot start a second login thread; every path
            	// that ends a login turns it back on.
            	mLoginOk.setEnabled(false);
            	String loginName = mLoginName.getText().toString();
            	String loginPwd = mLoginPwd.getText().toString();
            	// The check runs on trimmed text, so a name or password of only spaces counts as
            	// empty.
            	if(loginName.trim().equals("") || loginName.trim() == null || loginPwd.trim().equals("") || loginPwd.trim() == null) {
            		if(mToast != null) {
    					mToast.setText(mContext.getResources().getString(R.string.login_empty_note));
    					
    				} else {
    					mToast = Toast.makeText(mContext, mContext.getResources().getString(R.string.login_empty_note), Toast.LENGTH_LONG);
    				}
    				mToast.show();
    				// No thread was started, so the button is re-enabled here.
    				mLoginOk.setEnabled(true);
            	}else{
            		login(loginName, loginPwd);
            	}
            }});
		
		//添加记住密码监听 
		mRememberPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// The flag is saved before validation. When validation fails, setChecked(false)
				// below re-enters this listener with false, which saves false and clears the
				// stored name and password.
				mSettings.setRememberPwd(arg1);
				if(arg1){
					String name = mLoginName.getText().toString();
					String pwd = mLoginPwd.getText().toString();
					if(name.equals("") || name == null || pwd.equals("") || pwd == null){
						if(mToast != null) {
							mToast.setText("用户名或密码为空，请输入！");
						} else {
							mToast = Toast.makeText(mContext, "用户名或密码为空，请输入！", Toast.LENGTH_LONG);
						}
						mToast.show();
						mRememberPwd.setChecked(false);
						return;
					}
					mSettings.setLoginName(mLoginName.getText().toString());
					mSettings.setLoginPwd(mLoginPwd.getText().toString());
				}else{
					// Unchecking forgets both stored credentials.
					mSettings.setLoginName(null);
					mSettings.setLoginPwd(null);
				}
				
			}
		});
		
		//给密码重设按钮增加监听
		mBTNPwdResetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reset dialog is built once as a subclass that hooks success and failure.
				// Later taps call initial with the current name instead of rebuilding it.
				if(mDlgPWDResetting == null)
				{
					mDlgPWDResetting = new PasswordResettingDialog
							(GPSLoginActivity.this, mLoginName.getText().toString()){
						@Override
						protected void onReset() {
							// On success, a reusable confirmation dialog is shown, the reset
							// dialog is closed and a statistics event is recorded with the
							// dialog's mTel.
							super.onReset();
							if(mDlgPwdReset == null){
								mDlgPwdReset = new GPSClientAlertDialog(GPSLoginActivity.this);
								mDlgPwdReset.setTitle("重设密码");
								mDlgPwdReset.setMessage("密码重设成功，您的新密码已生效！");
								mDlgPwdReset.setPositiveButton("确定", new View.OnClickListener() {
	
									@Override
									public void onClick(View v) {
										mDlgPwdReset.dismiss();
									}
								});
							}
							
							mDlgPwdReset.show();
							dismiss();

	
							StatService.onEvent(GPSLoginActivity.this, GPSLoginActivity.this.getString(R.string.forget_password_statistic_event),
										String.format(GPSLoginActivity.this.getString(R.string.password_resetting_success_format), mTel));
						}

						@Override
						protected void onException(Exception e) {
							// A failure records the exception message, or "未知" when no exception
							// was passed.
							super.onException(e);
							
							StatService.onEvent(GPSLoginActivity.this, GPSLoginActivity.this.getString(R.string.forget_password_statistic_event),
										String.format(GPSLoginActivity.this.getString(R.string.password_resetting_failed_format), mTel, 
												e != null ? e.getMessage() : "未知"));
						}
						
					};
				}else
					mDlgPWDResetting.initial(mLoginName.getText().toString());
				
				// Shown on every tap, whether the dialog was just built or reinitialised.
				mDlgPWDResetting.show();
			}
		});
		
		//给关于按钮增加监听
		mBTNAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GPSLoginActivity.this, AboutPage.class);
				startActivity(intent);
			}
		});
		
		//给设置按钮增加监听
		mBTNSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GPSLoginActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});
                 
        //添加注册事件
        mTVRegistering.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GPSLoginActivity.this, RegisterPage.class);
				// The result returns to onActivityResult under REGISTERING.
				startActivityForResult(intent, REGISTERING);
			}
		});
	}	
	
	private void login(String loginName, String loginPwd) {
		//在后台线程中登录
		mLoginRunnable = new LoginRunnable();
        mLoginRunnable.mName = loginName;
        mLoginRunnable.mPwd = loginPwd;
		mLoginThread = new Thread(mLoginRunnable);
		// The worker starts before the credentials are saved. Saving reads the fields again rather
		// than using the arguments.
		mLoginThread.start();
		
		String nameText = mLoginName.getText().toString();
		String pwdText = mLoginPwd.getText().toString();
		
		if(!nameText.equals("") && !(nameText == null) && !pwdText.equals("") && !(pwdText == null)){
			// The name is always saved once both fields are non-empty; the password is saved only
			// while remember-password is checked.
			mSettings.setLoginName(mLoginName.getText().toString());
			if(mRememberPwd.isChecked()){
				mSettings.setLoginPwd(mLoginPwd.getText().toString());
			}
		}
	}
	
	/**
	 * Written by the connectivity receiver and read by LoginRunnable to choose which failure
	 * message to show.
	 */
	private boolean mIsNetActive = false;
    private boolean mIsSuccess = false;
    private String mRootAreaName;
    private JSONArray mAreasJsonArray;
    private JSONArray mCarsJsonArray;
    /**
     * getAreasAndCars compares the server's CmdError against this value to detect a login timeout.
     */
    private String mLoginTimeout = "";
    /**
     * Decides whether parsed areas and cars start selected (1) or not (0).
     */
    private boolean mGroupSelected = false;
    private ArrayList<AreaInfo> mAreaInfo = new ArrayList<AreaInfo>();
    private ArrayList<Child> items = new ArrayList<Child>();
    private ArrayList<CarInfo> mCarInfo = new ArrayList<CarInfo>();
    ProgressDialog mCarListPro;
    
    //屏幕的宽度 
    private int mWinWidth;
    //屏幕的高度
    private int mWinHeight;
    
    
    /**
     * Performs one login on a worker thread. It talks to the UI only through mHandler:
     * UI_REQUEST_WAIT first, then optional failure codes, and always a UI_REQUEST_WAIT_END at the
     * end.
     */
    public class LoginRunnable implements Runnable {
        /**
         * Set by quit from the UI thread and read by the worker before and after the request.
         */
        public boolean mLoginCancelled = false;
        public String mName = null;
        public String mPwd = null;
		public WebClient mLoginWebClient = null;

        public void run() {
            // Asks the main thread to show the waiting dialog before any network work starts.
            Message waitMsg = mHandler.obtainMessage(ConstantTool.UI_REQUEST_WAIT);
            mHandler.sendMessage(waitMsg);

        	ConstantTool constantTool = new ConstantTool();
        	String serviceUrl = constantTool.getServiceUrl(mContext);
        	
        	try {
        		// A cancel that arrives before the request is sent ends the wait with no message
        		// object, so no toast appears, and the flag is reset.
        		if (mLoginCancelled) {
             		Message endMsg = mHandler.obtainMessage(ConstantTool.UI_REQUEST_WAIT_END);
                    mHandler.sendMessage(endMsg);
                    
					mLoginCancelled = false;
					return;
        		}
				// Connect and read timeouts are both 10000 ms for this client.
				mLoginWebClient = new WebClient(serviceUrl, 10000, 10000);
				List<NameValuePair> params = constantTool.getAuthorityParams(mContext, mName, mPwd);
				JSONObject jsonObject = mLoginWebClient.executeForJsonWithGZip(params);
				
				// A cancel during the request, which quit also releases, is checked again so that
				// a late reply is ignored.
				if (mLoginCancelled) {
            		 Message endMsg = mHandler.obtainMessage(ConstantTool.UI_REQUEST_WAIT_END);
                     mHandler.sendMessage(endMsg);
                     
					mLoginCancelled = false;
					return;
        		}
				
				// A null reply becomes an exception so that the catch block shows the server or
				// network hint.
				if (jsonObject == null) {
					throw new Exception("登陆失败，请检查服务器地址配置是否正确，网络连接是否正常！");
				}
						
				// getString and getBoolean throw JSONException when a key is missing, which the
				// catch below turns into the same failure toast.
				String cmd = jsonObject.getString("CmdError");
				String userName = jsonObject.getString("UserName");

				mIsSuccess = jsonObject.getBoolean("isSuccess");
				Log.i(TAG, "isSuccess:" + mIsSuccess);
				if(mIsSuccess) {
					StatService.onEvent(GPSLoginActivity.this, getString(R.string.login_statistic_event),
							String.format(getString(R.string.login_success_format), mName));
				   
		            Intent intent = new Intent();
					intent.setClass(mContext, TracksPlayActivity.class);
					Bundle bundle = new Bundle();
				    // The next screen gets the user name returned by the server rather than the
				    // typed one, together with the typed password and both feature flags set to
				    // true.
				    bundle.putString("loginName", userName);
				    bundle.putString("loginPwd", mPwd);
				    bundle.putBoolean("real_time_show_car", true);
				    bundle.putBoolean("download", true);
					intent.putExtras(bundle);
				    startActivity(intent);
				} else {
					// With mIsNetActive true, message 1 shows the generic login error. Otherwise
					// message 2 shows the server's CmdError text.
					if(mIsNetActive){
					     Message msg = mHandler.obtainMessage(1);
					     mHandler.sendMessage(msg);
					}else {
						Message msg = mHandler.obtainMessage(2, cmd);
						mHandler.sendMessage(msg);
					}
					
					StatService.onEvent(GPSLoginActivity.this, getString(R.string.login_statistic_event),
							String.format(getString(R.string.login_failed_format), mName));
				}
				
				// The end message has no object, so it only closes the dialog and re-enables the
				// button without a toast.
				Message endMsg = mHandler.obtainMessage(ConstantTool.UI_REQUEST_WAIT_END);
                mHandler.sendMessage(endMsg);
			} catch (Exception e) {
				Log.i(TAG, "Exception:" + e.toString());
				Message endMsg = mHandler.obtainMessage(ConstantTool.UI_REQUEST_WAIT_END);
				// The failure text is attached only when the user did not cancel, so a cancelled
				// login closes silently.
				if (!mLoginCancelled) {
					 endMsg.obj = "登陆失败，请检查服务器地址配置是否正确，网络连接是否正常！";
 				}
	             mHandler.sendMessage(endMsg);
	             
	             
				StatService.onEvent(GPSLoginActivity.this, getString(R.string.login_statistic_event),
						String.format(getString(R.string.login_failed_format), mName));
			}
        }
        
        /**
         * Called from the waiting dialog's cancel listener. Releasing the client interrupts a
         * request in progress, and the flag makes run stop at its next check.
         */
        public void quit() {
        	mLoginCancelled = true;
        	if (mLoginWebClient != null) {
        		mLoginWebClient.release();
        	}
        }
	}
	

	/**
	 * Returns true only when the check URL answers HTTP 200. Any exception, including a bad URL or
	 * a timeout after 10000 ms of connecting, leaves the result false.
	 */
	public boolean checkURL() {
		boolean value = false;
		try {
			ConstantTool consTool = new ConstantTool();
			String checkUrl = consTool.getCheckUrl(mContext);
		    HttpURLConnection conn = (HttpURLConnection) new URL(checkUrl).openConnection();
		    conn.setConnectTimeout(10000);
		    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
		    	value = false;
		    }
		    else {
		    	value = true;
		    }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		Log.i(TAG, "connect netwrok result:" + value);
		return value;
	}
	ConnectivityManager mConnectivity;
    private BroadcastReceiver mReceiver;
    private IntentFilter mFilter;
	/**
	 * Listens for connectivity broadcasts and keeps mIsNetActive current. Each registration
	 * creates a new receiver, which unRegisterBroadcastForNet must unregister.
	 */
	private void registerBroadcastForNet() {
		mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mReceiver = new BroadcastReceiver() {
   			public void onReceive(Context content, Intent intent) {
   				String action = intent.getAction();
   				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
   					NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
   					NetworkInfo.State state = netInfo.getState();
   					// CONNECTED probes the server, DISCONNECTED clears the flag, and any other
   					// state leaves the last value.
   					if(state == NetworkInfo.State.CONNECTED){
   						//网络连接正常时，判断是否能够访问服务器地址
   						mIsNetActive = checkURL();
   					}else if(state == NetworkInfo.State.DISCONNECTED){
	
   						mIsNetActive = false;
   					}
   				}
   			}
		};
		this.registerReceiver(mReceiver, mFilter);
	}
	
	private void unRegisterBroadcastForNet(){
		this.unregisterReceiver(mReceiver);
	}
	
	ArrayList<CarInfo> mSelectedCarItems =  new ArrayList<CarInfo>();
	ArrayList<AreaInfo> mSelectedAreaItems = new ArrayList<AreaInfo>();
	/**
	 * Fetches one JSON reply and appends its areas, then its cars, to mAreaInfo, mCarInfo and the
	 * typed items list. For example, 2 areas and 3 cars add 5 items, the first two of area type.
	 * Lists are not cleared first, so repeated calls accumulate.
	 */
	private void getAreasAndCars(String appendUrl) {
		Log.i("GPS_URL", "url:" + appendUrl);
		WebClient client = new WebClient(appendUrl);
		try {
			JSONObject jsonObject = client.getByJson();
			Log.i(TAG, "names:" + jsonObject.names());
			  //登录成功\失败
			jsonObject.getBoolean("isSuccess");
			String cmdError = jsonObject.getString("CmdError");
			// A CmdError equal to mLoginTimeout posts LOGIN_TIMEOUT, but parsing still continues.
			if(cmdError.equals(mLoginTimeout)) {
			     Message msg = mHandler.obtainMessage(ConstantTool.LOGIN_TIMEOUT);
				 mHandler.sendMessage(msg);
			}
			
			mRootAreaName = jsonObject.getString("rootAreaName");
			mAreasJsonArray = jsonObject.getJSONArray("Areas");
			
			for(int i = 0; i < mAreasJsonArray.length(); i++)
			{
				// opt returns null for an index out of range. The loop stays within length(), so
				// each entry is read as a JSON object.
				JSONObject object = (JSONObject)mAreasJsonArray.opt(i);
				AreaInfo areaInfo = new AreaInfo(object.getString("AreaId"), 
						object.getString("AreaCode"), object.getString("AreaName"));
				areaInfo.setSelected(mGroupSelected ? 1 : 0);
				mAreaInfo.add(areaInfo);
				
				Child child = new Child(ConstantTool.AREA_ITEM_TYPE, areaInfo);
				items.add(child);
			}
			mCarsJsonArray = jsonObject.getJSONArray("Cars");
			for(int j = 0; j < mCarsJsonArray.length(); j++)
			{
				JSONObject object = (JSONObject)mCarsJsonArray.opt(j);
				CarInfo carInfo = new CarInfo(object.getString("CarId"), 
						object.getString("CarNum"), object.getString("CarType"), 
						object.getString("SimNum"), object.getString("AreaCode"), 
						object.getInt("IconType"));
				
				carInfo.setSelected(mGroupSelected ? 1 : 0);
				mCarInfo.add(carInfo);
				
				Child child = new Child(ConstantTool.CAR_ITEM_TYPE, carInfo);
				items.add(child);
			}
				
			Log.i(TAG, "root names:" + mRootAreaName + " area:" + mAreasJsonArray + " cars:" + mCarsJsonArray);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent after success or any caught exception so the car-list spinner is always dismissed.
		Message proMsg = mHandler.obtainMessage(ConstantTool.FINISH_CAR_LIST_MSG);
		mHandler.sendMessage(proMsg);
	}
	
	/**
	 * Rebuilds both selected lists from every entry of items, split only by child type. No
	 * selection flag is checked here.
	 */
	private void getSelectedCarItems(){
		if(mSelectedAreaItems != null)
			mSelectedAreaItems.clear();
		if(mSelectedCarItems != null)
			mSelectedCarItems.clear();
		for(int i = 0; i < items.size(); i++){
			if(items.get(i).getChildType() == ConstantTool.AREA_ITEM_TYPE){
				mSelectedAreaItems.add((AreaInfo)items.get(i).getChildInfo());
			}else if(items.get(i).getChildType() == ConstantTool.CAR_ITEM_TYPE){
				mSelectedCarItems.add((CarInfo)items.get(i).getChildInfo());
			}
		}
	}
	
    /**
     * Uploads device and version data once on a worker thread. On success, it hands the current
     * version to uploadDeviceHandler so it is stored as the old version.
     */
    public class UploadDeviceTokenThread implements Runnable {
    	private boolean mIsNewInstall;
    	private boolean mIsUpdate;
    	private String mImei;
    	private String mVersion;
    	private String mOldVersion;
    	private int mVersionCode;
    	
    	private WebClient mWebClient = null;
    	
    	UploadDeviceTokenThread(boolean isNewInstall, boolean isUpdate, String imei, String version, int versionCode, String oldVersion){
    		mIsNewInstall = isNewInstall;
    		mIsUpdate = isUpdate;
    		mImei = imei;
    		mVersion = version;
    		mOldVersion = oldVersion;
    		mVersionCode = versionCode;
    	}
    	
    	@Override
		public void run(){
			ConstantTool constantTool = new ConstantTool();
	    	String url = constantTool.getServiceUrl(GPSLoginActivity.this);
			mWebClient = new WebClient(url, 10000, 10000);
			String userId = "";
			// A new install uploads with an empty user id; otherwise it uses the saved login name.
			if(!mIsNewInstall){
				userId = mSettings.getLoginName();
			}
			
			List<NameValuePair> params = constantTool.getUploadDeviceTokenParams(userId, mIsNewInstall, mIsUpdate, mImei, mVersion, mOldVersion);
			try {
				JSONObject jsonObject = mWebClient.executeForJsonWithGZip(params);
				// Only a non-null reply with isSuccess true counts. Any failure or exception is
				// just logged, and the settings stay unchanged.
				if(jsonObject != null && jsonObject.getBoolean("isSuccess")){
					Log.e("GPSLoginActivity", "上传DEVICETOKEN成功");
					Message msg = uploadDeviceHandler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("OldVersion", mVersion);
					data.putInt("OldVersionCode", mVersionCode);
					msg.setData(data);
					uploadDeviceHandler.sendMessage(msg);
				}else{
					Log.e("GPSLoginActivity", "上传DEVICETOKEN失败");
				}
			} catch (Exception e) {
				Log.e("GPSLoginActivity", "上传DEVICETOKEN失败");
			}
		}
    	
    }
    
    /**
     * Runs on the main thread and applies every UI change requested by the worker threads, keyed
     * by msg.what.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
            switch (msg.what) {
            // Generic login error from the string resources.
            case 1:
            	mLoginOk.setEnabled(true);
            	if (mToast != null) {
                    mToast.setText(getResources().getString(R.string.login_error_note));
                } else {
                    mToast = Toast.makeText(mContext, getResources().getString(R.string.login_error_note), Toast.LENGTH_LONG);
                }
                mToast.show();
            	break;
            // Shows the text carried in msg.obj; the sender must supply a non-null object.
            case 2:
            	mLoginOk.setEnabled(true);
            	if (mToast != null) {
                    mToast.setText(msg.obj.toString());
                } else {
                    mToast = Toast.makeText(GPSLoginActivity.this, msg.obj.toString(), Toast.LENGTH_LONG);
                }
                mToast.show();
            	break;
            // Closes the waiting dialog and shows the login_fail text.
            case 3:
            	if(mDownDialog != null){
            		mDownDialog.dismiss();
            		mDownDialog = null;
            	}
            	mLoginOk.setEnabled(true);
            	if (mToast != null) {
                    mToast.setText(mContext.getResources().getString(R.string.login_fail));
                } else {
                    mToast = Toast.makeText(mContext, mContext.getResources().getString(R.string.login_fail), Toast.LENGTH_LONG);
                }
                mToast.show();
            	break;
            case ConstantTool.SET_CAR_PRO_MSG:
            	// A new spinner is created on each request; FINISH_CAR_LIST_MSG dismisses it and
            	// clears the field.
            	mCarListPro = new ProgressDialog(mContext);
            	mCarListPro.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            	mCarListPro.setIcon(0);
            	mCarListPro.setTitle(mContext.getResources().getString(R.string.download_car_area_data));
            	
            	mCarListPro.show();
            	break;
            case ConstantTool.FINISH_CAR_LIST_MSG:
            	if(mCarListPro != null){
            		mCarListPro.dismiss();
            		mCarListPro = null;
            	}
            	break;
            case ConstantTool.UI_REQUEST_WAIT:
            	// The waiting dialog is created only when none exists, and it is cleared again at
            	// UI_REQUEST_WAIT_END.
            	if(mDownDialog == null){
            		mDownDialog = new GPSClientWaitingDialog(mContext);
            		mDownDialog.setTitle("登录");
            		mDownDialog.setMessage("正在登录，请稍候...");
            		mDownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            			@Override
                    	public void onCancel(DialogInterface arg0) {
            				// Cancelling the dialog stops the current login and makes the button
            				// usable at once.
            				mLoginRunnable.quit();
            				mLoginOk.setEnabled(true);
            				
            			}
                    });
            	}
            	mDownDialog.show();
            	break;
            case ConstantTool.UI_REQUEST_WAIT_END:
              	// The button is re-enabled only when a dialog was actually open, so an end message
              	// with no open dialog leaves the button as it is.
              	if(mDownDialog != null){
            		mDownDialog.dismiss();
            		mDownDialog = null;
            		mLoginOk.setEnabled(true);
            	}
              	// A non-null object means an error text to show; a null object ends the wait
              	// silently.
              	if (msg.obj != null) {
            		String exp = msg.obj.toString();
            		
            		if(mToast != null) {
         				mToast.setText(exp);
         			} else {
         				mToast = Toast.makeText(GPSLoginActivity.this, exp, Toast.LENGTH_LONG);
         			}
         			mToast.show();
              	}
               	break;
            }
        }
    };
	
}
