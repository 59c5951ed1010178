/*
 * Shows a dialog for editing a vehicle's plate number and owner name, pre-filled from the
 * constructor or from initial, and sends the edit through a CarInfoAltering worker. onCreateViews
 * builds the views, starts the worker and wires the button. The click handler checks both fields
 * and then calls alterCarInfo, which disables the button until the reply arrives. Results reach
 * subclasses through the onAltered and onException hooks, and dismiss stops the worker.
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
 * 修改车辆信息的页面弹窗
 */
public class CarInfoAlteringDialog extends EditingDialog {
	
	/**
	 * Values for the edit fields; alterCarInfo overwrites mCarNum and mCarOwner with the submitted
	 * text, so onAltered reports the new values.
	 */
	protected Context mContext = null;
	protected String mCarID = null;
	protected String mCarNum = null;
	protected String mCarOwner = null;
	
	protected TextView mTVCarInfoAltering = null;
	protected EditText mETCarNum = null;
	protected EditText mETCarOwner = null;
	protected Button mBTNCarInfoAltering = null;
	
	protected CarInfoAltering mCarInfoAltering = null;
	
	/**
	 * One Toast is reused for every message, so a later message replaces the text of the current
	 * one instead of queuing another; dismiss cancels it.
	 */
	protected Toast mToast = null;
	
	/**
	 * 构造函数
	 * 
	 * @param context ：上下文
	 * @param carid ：车辆的编号
	 * @param carnum ：车牌号
	 * @param carowner ：车主的姓名
	 */
	public CarInfoAlteringDialog(Context context, String carid, String carnum, String carowner) {
		super(context);
		
		mContext = context;
		mCarID = carid;
		mCarNum = carnum;
		mCarOwner = carowner;
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.telnevio.cwt.gis.EditingDialog#onCreateViews()
	 */
	protected void onCreateViews() {
		setContentView(R.layout.car_info_altering_view);
		
		mTVCarInfoAltering = (TextView)findViewById(R.id.tvCarInfoAltering);
		mTVCarInfoAltering.getPaint().setFakeBoldText(true);
		mETCarNum = (EditText)findViewById(R.id.etCarNum);
		mETCarNum.setText(mCarNum);
		mETCarOwner = (EditText)findViewById(R.id.etCarOwner);
		mETCarOwner.setText(mCarOwner);
		mBTNCarInfoAltering = (Button)findViewById(R.id.btnCarInfoAltering);
		
		// The worker is created before the click listener is attached, so alterCarInfo finds
		// mCarInfoAltering already set.
		initialAltering();
		
		mBTNCarInfoAltering.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty plate stops submission with a prompt; the owner field is checked only
				// after the plate passes.
				String cur = mETCarNum.getText().toString();
				if(null == cur || cur.length() <= 0){
					if(null != mToast){
						mToast.setText("请输入车牌号");
					}
					else{
						mToast = Toast.makeText(mContext, "请输入车牌号", Toast.LENGTH_LONG);
					}
					mToast.show();
					
					return;
				}
				
				int length = cur.length();
				// Rejects the plate at the first character listed in the switch: "A#12" stops at
				// '#' and shows the invalid-character toast, while letters, digits and Chinese
				// characters pass through.
				for(int i = 0; i < length; i++){
					Character ch = cur.charAt(i);
					switch(ch){
					case '〉':
					case '《':
					case '"':
					case '\'':
					case '?':
					case '#':
					case '%':
					case '+':
					case '\\':
					case '|':
					case '/':
					case ':':
					case ';':
					case '(':
					case ')':
					case '<':
					case '>':{
						if(null != mToast){
							mToast.setText("车牌号不能包含 \"#?%+\\|/';:<>《》() 等字符，请输入有效车牌号");
						}
						else{
							mToast = Toast.makeText(mContext, "车牌号不能包含 \"#?%+\\|/';:<>《》() 等字符，请输入有效车牌号", Toast.LENGTH_LONG);
						}
						mToast.show();
						
						return;
					}
					}
				}
				
				cur = mETCarOwner.getText().toString();
				if(null == cur || cur.length() <= 0){
					if(null != mToast){
						mToast.setText("请输入车主姓名");
					}
					else{
						mToast = Toast.makeText(mContext, "请输入车主姓名", Toast.LENGTH_LONG);
					}
					mToast.show();
					
					return;
				}
				
				length = cur.length();
				// Only the apostrophe is refused in the owner name, so "O'Neil" is rejected while
				// other punctuation is accepted.
				for(int i = 0; i < length; i++){
					Character ch = cur.charAt(i);
					switch(ch){
					case '\'':{
						if(null != mToast){
							mToast.setText("车主姓名不能包含 ' 字符，请输入有效车主姓名");
						}
						else{
							mToast = Toast.makeText(mContext, "车主姓名不能包含 ' 字符，请输入有效车主姓名", Toast.LENGTH_LONG);
						}
						mToast.show();
						
						return;
					}
					}
				}
				
				alterCarInfo();
			}
		});
	}
	
	/**
	 * 初始化修改工具
	 */
	protected void initialAltering() {
		// This LoopHandler gets failures of the worker loop itself, shown as a connection failure;
		// failures of a single request go to the CarInfoAlteringHandler in alterCarInfo.
		mCarInfoAltering = new CarInfoAltering(mContext, new LoopHandler() {
			protected void onException(Exception ex) {
				super.onException(ex);
				
				String eDes = "与服务端连接失败："+ex.getMessage();
				Log.e("CarInfoAlteringDialog", eDes);
				
				if(null != mToast){
					mToast.setText(eDes);
				}
				else{
					mToast = Toast.makeText(mContext, eDes, Toast.LENGTH_LONG);
				}
				mToast.show();
			}
		});
		mCarInfoAltering.start();
	}
	
	/**
	 * 修改车辆信息
	 */
	protected void alterCarInfo() {
		// The button stays disabled until the reply handler runs, so repeated taps cannot send
		// duplicate requests; the success path and the exception path both enable it again.
		mBTNCarInfoAltering.setEnabled(false);
		
		mCarNum = mETCarNum.getText().toString();
		mCarOwner = mETCarOwner.getText().toString();
		mCarInfoAltering.alter(new CarInfoAlteringHandler() {
			protected void onAltered() {
				super.onAltered();
				
				mBTNCarInfoAltering.setEnabled(true);
				
				CarInfoAlteringDialog.this.onAltered(mCarID, mCarNum, mCarOwner);
			}

			protected void onException(Exception ex) {
				super.onException(ex);
				
				// An exception with no message gets a generic failure text before it is logged and
				// shown.
				String eDes = ex.getMessage();
				if(null == eDes
						|| eDes.length() <= 0){
					eDes = "修改车辆信息失败";
				}
				Log.e("CarInfoAlteringDialog", eDes);
				
				mBTNCarInfoAltering.setEnabled(true);
				
				if(null != mToast){
					mToast.setText(eDes);
				}
				else{
					mToast = Toast.makeText(mContext, eDes, Toast.LENGTH_LONG);
				}
				mToast.show();
				
				// The subclass hook runs after the local toast, so an override adds to that
				// message and does not replace it.
				CarInfoAlteringDialog.this.onException(ex);
			}
		}, mCarID, mCarNum, mCarOwner);
	}
	
	/**
	 * 修改车辆信息接口，在修改车辆信息成功（车牌号和车主姓名都修改成功）的时候被调用
	 * 
	 * @param carid ：修改信息的车辆编号
	 * @param carnum ：修改后的车牌号
	 * @param carowner ：修改后的车主姓名
	 */
	protected void onAltered(String carid, String carnum, String carowner){};
	/**
	 * 对象车辆信息状态的错误接口，在修改车辆信息过程中出现错误的时候被调用
	 * 
	 * @param ex ：修改车辆信息过程中出现的错误，错误详情持有在Exception中
	 */
	protected void onException(Exception ex){};
	
	/**
	 * 初始化页面展示
	 * 
	 * @param carid ：车辆的编号
	 * @param carnum ：车牌号
	 * @param carowner ：车主姓名
	 */
	public void initial(String carid, String carnum, String carowner){
		// Reloads the dialog for another vehicle. The views are null until onCreateViews runs, so
		// each one is checked first, and onCreateViews later picks up the stored values.
		initialAltering();
		
		mCarID = carid;

		mCarNum = carnum;
		if(null != mETCarNum){
			mETCarNum.setText(mCarNum);
		}
		
		mCarOwner = carowner;
		if(null != mETCarOwner){
			mETCarOwner.setText(mCarOwner);
		}
		
		if(null != mETCarNum){
			mETCarNum.requestFocus();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.telnevio.cwt.gis.EditingDialog#dismiss()
	 */
	public void dismiss(){
		// The null checks cover a dismiss that comes before the worker or any toast was created.
		if(null != mCarInfoAltering){
			mCarInfoAltering.quit();
		}
		
		if(null != mToast){
			mToast.cancel();
		}
		
		super.dismiss();
	}
}
