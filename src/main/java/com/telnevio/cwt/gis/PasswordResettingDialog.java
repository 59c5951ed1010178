/*
 * Drives a three-step password reset: the user enters a phone number and an image CAPTCHA, then a
 * code received by SMS, then a new password typed twice. Each step lives in its own table, and the
 * show methods make one of them visible while hiding the other two. Each step's button checks its
 * input, stores it in a field and moves on. A PasswordResetting worker, started in
 * initialResetting, fetches the CAPTCHA from its loop callback and runs the SMS and reset
 * requests, reporting back through handler subclasses that update the views and call the empty
 * onReset and onException hooks.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.starnetgps.gis.android.asynchrony.LoopHandler;

public class PasswordResettingDialog extends EditingDialog 
{
	
	/**
	 * Character classes for the strength check; UNKNOWN holds only until the first allowed
	 * character of the new password has been classified.
	 */
	public enum PwdCharType
	{
		UNKNOWN,
		LETTER,
		NUMBER,
		OTHER
	};
	
	/**
	 * Kept for building toasts inside the listeners and for constructing PasswordResetting.
	 */
	protected Context mContext = null;
	
	protected TableLayout mTLTelVerifying = null;
	protected TextView mTVTelVerifying = null;
	protected EditText mETTel = null;
	protected EditText mETCAPTCHA = null;
	/**
	 * The CAPTCHA methods show one of these three rows (fetching, image shown, fetch failed) and
	 * hide the other two; the tel step's Next button only proceeds when the image row is visible.
	 */
	protected TableRow mTRCAPTCHAGetting = null;
	protected TableRow mTRCAPTCHAGot = null;
	protected ImageView mIVCAPTCHA = null;
	protected Button mBTNCAPTCHAReplacing = null;
	protected TableRow mTRCAPTCHAGettingFailed = null;
	protected TextView mTVCAPTCHAGettingFailed = null;
	protected Button mBTNCAPTCHARetry = null;
	protected Button mBTNTelVerifyingNext = null;
	
	protected TableLayout mTLSMSVerifying = null;
	protected TextView mTVSMSVerifying = null;
	protected EditText mETSMSCode = null;
	protected Button mBTNSMSVerifyingNext = null;
	
	protected TableLayout mTLPWDResetting = null;
	protected TextView mTVPWDResetting = null;
	protected EditText mETNewPassword = null;
	protected EditText mETNewPasswordEnsuring = null;
	protected Button mBTNPWDResettingSubmit = null;
	
	/**
	 * Worker that performs the CAPTCHA, SMS and reset requests; initialResetting replaces it, and
	 * dismiss quits it.
	 */
	protected PasswordResetting mPWDResetting = null;
	
	/**
	 * Values collected step by step and passed to the worker: phone and CAPTCHA go to
	 * getVerifyingSMS, while phone, new password and SMS code go to resetPassword.
	 */
	protected String mTel = null;
	protected String mCAPTCHA = null;
	protected String mSMSCode = null;
	protected String mNewPWD = null;
	
	/**
	 * One toast is created lazily and then reused with setText, so a new message replaces the
	 * shown one rather than queueing a second toast; dismiss cancels it.
	 */
	protected Toast mToast = null;
	
	/**
	 * Only stores the phone number; the views do not exist until onCreateViews puts it into the
	 * phone field.
	 */
	public PasswordResettingDialog(final Context context, final String tel)
	{
		super(context);
		
		this.mContext = context;
		this.mTel = tel;
		
	}
	
	/**
	 * Binds every view, leaves only the phone/CAPTCHA table showing, starts the worker and wires
	 * the three step buttons. The view fields must be assigned before initialResetting, because
	 * its callbacks change the CAPTCHA rows.
	 */
	protected void onCreateViews()
	{
		
		this.setContentView(R.layout.pwd_resetting_views);
		
		this.mTLTelVerifying = (TableLayout)findViewById(R.id.tlTelVerifying);
		this.mTVTelVerifying = (TextView)findViewById(R.id.tvTelVerifying);
		this.mTVTelVerifying.getPaint().setFakeBoldText(true);
		this.mETTel = (EditText)findViewById(R.id.etTel);
		this.mETTel.setText(this.mTel);
		this.mETCAPTCHA = (EditText)findViewById(R.id.etCAPTCHA);
		this.mTRCAPTCHAGetting = (TableRow)findViewById(R.id.trCAPTCHAGetting);
		this.mTRCAPTCHAGot = (TableRow)findViewById(R.id.trCAPTCHAGot);
		this.mIVCAPTCHA = (ImageView)findViewById(R.id.ivCAPTCHA);
		this.mBTNCAPTCHAReplacing = (Button)findViewById(R.id.btnCAPTCHAReplacing);
		this.mTRCAPTCHAGettingFailed = (TableRow)findViewById(R.id.trCAPTCHAGettingFailed);
		this.mTVCAPTCHAGettingFailed = (TextView)findViewById(R.id.tvCAPTCHAGettingFailed);
		this.mBTNCAPTCHARetry = (Button)findViewById(R.id.btnCAPTCHARetry);
		this.mBTNTelVerifyingNext = (Button)findViewById(R.id.btnTelVerifyingNext);
		
		this.mTLSMSVerifying = (TableLayout)findViewById(R.id.tlSMSVerifying);
		// The SMS and new-password tables start hidden, so the user begins at the phone step.
		this.mTLSMSVerifying.setVisibility(View.GONE);
		this.mTVSMSVerifying = (TextView)findViewById(R.id.tvSMSVerifying);
		this.mTVSMSVerifying.getPaint().setFakeBoldText(true);
		this.mETSMSCode = (EditText)findViewById(R.id.etSMSCode);
		this.mBTNSMSVerifyingNext = (Button)findViewById(R.id.btnSMSVerifyingNext);
		
		this.mTLPWDResetting = (TableLayout)findViewById(R.id.tlPWDResetting);
		this.mTLPWDResetting.setVisibility(View.GONE);
		this.mTVPWDResetting = (TextView)findViewById(R.id.tvPwdResetting);
		this.mTVPWDResetting.getPaint().setFakeBoldText(true);		
		this.mETNewPassword = (EditText)findViewById(R.id.etNewPassword);
		this.mETNewPasswordEnsuring = (EditText)findViewById(R.id.etNewPasswordEnsuring);
		this.mBTNPWDResettingSubmit = (Button)findViewById(R.id.btnPWDResettingSubmit);
		
		// Starting the worker here leads to the first CAPTCHA fetch through the LoopHandler's
		// onLooped callback.
		this.initialResetting();
		
		this.mBTNCAPTCHAReplacing.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				reGetCAPTCHA();
			}
		});
		
		this.mBTNCAPTCHARetry.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				reGetCAPTCHA();
			}
		});
		
		this.mBTNTelVerifyingNext.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View v) {
				// Checks run in order: CAPTCHA image shown, phone not empty, CAPTCHA not empty;
				// the first one that fails shows its toast and nothing is sent.
				if(mTRCAPTCHAGot.getVisibility() != View.VISIBLE)
				{
					if(mToast != null)
						mToast.setText("请先获取验证码");
					else
						mToast = Toast.makeText(mContext, "请先获取验证码", Toast.LENGTH_LONG);
					mToast.show();
				}
				else
				{
					// The phone is read back from the field, so an edited number replaces the one
					// given to the constructor or initial.
					mTel = mETTel.getText().toString();
					if(mTel == null || mTel.length() <= 0)
					{
						if(mToast != null)
							mToast.setText("请输入手机号");
						else
							mToast = Toast.makeText(mContext, "请输入手机号", Toast.LENGTH_LONG);
						mToast.show();
					}
					else
					{
						String captcha = mETCAPTCHA.getText().toString();
						if(captcha == null || captcha.length()  <= 0)
						{
							if(mToast != null)
								mToast.setText("请输入验证码");
							else
								mToast = Toast.makeText(mContext, "请输入验证码", Toast.LENGTH_LONG);
							mToast.show();
						}
						else
						{
							// 验证码由服务端核对
							mCAPTCHA = captcha;
							// Disabled while the SMS request is in flight so a second tap cannot
							// send it twice; both handler callbacks in getVerifyingSMS enable it
							// again.
							mBTNTelVerifyingNext.setEnabled(false);
							getVerifyingSMS();
						}
					}
				}
			}
		});
		
		this.mBTNSMSVerifyingNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The SMS code is only stored here, not checked; resetPassword sends it later
				// along with the new password.
				if(mTLSMSVerifying.getVisibility() != View.VISIBLE)
				{
					if(mToast != null)
						mToast.setText("请先获取验证短信");
					else
						mToast = Toast.makeText(mContext, "请先获取验证短信", Toast.LENGTH_LONG);
					mToast.show();
				}
				else
				{
					String smsCode = mETSMSCode.getText().toString();
					if(smsCode == null || smsCode.length()  <= 0)
					{
						if(mToast != null)
							mToast.setText("请输入您通过短信获取的验证码");
						else
							mToast = Toast.makeText(mContext, "请输入您通过短信获取的验证码", Toast.LENGTH_LONG);
						mToast.show();
					}
					else
					{
						// 短信验证码由服务端在重设密码时核对
						mSMSCode = smsCode;
						showPWDResetting();
					}
				}
			}
		});
		
		this.mBTNPWDResettingSubmit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String newPWD = mETNewPassword.getText().toString();
				// Empty input, fewer than 6 characters, a forbidden character, a single character
				// class and a mismatched confirmation each show their own toast and stop; only
				// input that passes all of them reaches resetPassword.
				if(newPWD != null && newPWD.length() > 0)
				{
					if(newPWD.length() >= 6)
					{
						// the password must mix at least two of: letters, digits, other characters
						boolean passwordWeak = true; 
						// Holds the class of the last character that did not end the scan. Once a
						// character of a different class appears, the password counts as strong
						// and the scan stops at that point.
						PwdCharType curCharType = PwdCharType.UNKNOWN;
						for(int i=0, len = newPWD.length(); i<len; i++)
						{
							Character ch = newPWD.charAt(i);
							if(ch != null)
							{
								// Any character in this list shows the rejection toast and returns
								// at once, skipping the class check and the confirmation.
								switch(ch)
								{
									case '#':
									case '?':
									case '%':
									case '+':
									case '\\':
									case '|':
									case '/':
									case '\'':
									case ';':
									case ':':
									case '<':
									case '>':
									case '《':
									case '》':
									case '(':
									case ')':
									case '"':
										if(mToast != null)
											mToast.setText("新密码输入有误，密码不能包含 \"#?%+\\|/';:<>《》() 等字符，请输入有效的新密码");
										else
											mToast = Toast.makeText(mContext, "新密码输入有误，密码不能包含 \"#?%+\\|/';:<>《》() 等字符，请输入有效的新密码", Toast.LENGTH_LONG);
										mToast.show();
										return;
									default:
										// Example "abc123": 'a' sets LETTER, 'b' and 'c' leave it
										// unchanged, and '1' is not a letter, so passwordWeak
										// becomes false and the loop breaks. "123456" stays NUMBER
										// throughout and remains weak.
										switch(curCharType)
										{
											case UNKNOWN:
											{
												if(Character.isLetter(ch))
													curCharType = PwdCharType.LETTER;
												else if(Character.isDigit(ch))
													curCharType = PwdCharType.NUMBER;
												else
													curCharType = PwdCharType.OTHER;
											}
												break;
											case LETTER:
											{
												// In the LETTER state any non-letter is a second
												// class; digits and other characters only differ in
												// which state comes next.
												if(!Character.isLetter(ch))
												{
													passwordWeak = false;
													if(Character.isDigit(ch))
														curCharType = PwdCharType.NUMBER;
													else
														curCharType = PwdCharType.OTHER;
												}
											}
												break;
											case NUMBER:
											{
												if(Character.isLetter(ch))
												{
													passwordWeak = false;
													curCharType = PwdCharType.LETTER;
												}
												else if(!Character.isDigit(ch))
												{
													passwordWeak = false;
													curCharType = PwdCharType.OTHER;
												}
											}
												break;
											case OTHER:
											{
												if(Character.isLetter(ch))
												{
													passwordWeak = false;
													curCharType = PwdCharType.LETTER;
												}
												else if(Character.isDigit(ch))
												{
													passwordWeak = false;
													curCharType = PwdCharType.NUMBER;
												}
											}
												break;
										}
										break;
								}
								// Leaves the for loop, since the inner break only exits the
								// switch.
								if(!passwordWeak)
									break;	
							}
						}
						// A password of one class only, such as all digits or all letters, ends
						// here, even when it is 6 or more characters long.
						if(passwordWeak)
						{
							if(mToast != null)
								mToast.setText("密码强度太弱，应至少包含字母、数字及其它字符中的两种");
							else
								mToast = Toast.makeText(mContext, "密码强度太弱，应至少包含字母、数字及其它符号中的两种", Toast.LENGTH_LONG);
							mToast.show();
						}
						else
						{
							// The confirmation is read only after the first password passes, and
							// it must match it exactly with equals.
							String newEnsuringPWD = mETNewPasswordEnsuring.getText().toString();
							if(newEnsuringPWD != null && newEnsuringPWD.length() > 0)
							{
								if(!newEnsuringPWD.equals(newPWD))
								{
									if(mToast != null)
										mToast.setText("两次密码输入不一致，请一致输入您的新密码");
									else
										mToast = Toast.makeText(mContext, "两次密码输入不一致，请一致输入您的新密码", Toast.LENGTH_LONG);
									mToast.show();
								}
								else
								{
									mNewPWD = newPWD;
									// The password is stored in mNewPWD first because
									// resetPassword reads it from the field.
									resetPassword();
								}
							}
							else
							{
								if(mToast != null)
									mToast.setText("请再次输入新密码");
								else
									mToast = Toast.makeText(mContext, "请再次输入新密码", Toast.LENGTH_LONG);
								mToast.show();
							}
						}
					}
					else
					{
						if(mToast != null)
							mToast.setText("密码强度太弱，请输入6~32位密码");
						else
							mToast = Toast.makeText(mContext, "密码强度太弱，请输入6~32位密码", Toast.LENGTH_LONG);
						mToast.show();
					}
				}
				else
				{
					if(mToast != null)
						mToast.setText("请输入新密码");
					else
						mToast = Toast.makeText(mContext, "请输入新密码", Toast.LENGTH_LONG);
					mToast.show();
				}
			}
		});
		
		// With a phone number already filled in, focus goes straight to the CAPTCHA field.
		if(this.mTel != null && this.mTel.length() > 0)
			this.mETCAPTCHA.requestFocus();
	}
	
	/**
	 * Quits any previous worker before creating a new one so the dialog holds one at a time. The
	 * LoopHandler turns a connection failure into the failed CAPTCHA row with its retry button,
	 * and fetches a CAPTCHA from onLooped.
	 */
	protected void initialResetting()
	{
		if(this.mPWDResetting != null)
			this.mPWDResetting.quit();
		this.mPWDResetting = new PasswordResetting(this.mContext, new LoopHandler(){
			@Override
			protected void onException(Exception e) 
			{
				super.onException(e);
				Log.e("PasswordResettingDialog", "与服务端连接失败：" + e.getMessage());			
				mTRCAPTCHAGetting.setVisibility(View.GONE);
				mTRCAPTCHAGot.setVisibility(View.GONE);
				mTRCAPTCHAGettingFailed.setVisibility(View.VISIBLE);
			}
			@Override
			protected void onLooped()
			{
				super.onLooped();
				getCAPTCHA();
			}
		});
		// getCAPTCHA is reached from onLooped after start, not called directly here.
		this.mPWDResetting.start();
	}
	
	/**
	 * Sends the phone, new password and SMS code. On failure it shows the error and returns to the
	 * SMS step so the code can be typed again; on success it calls the onReset hook.
	 */
	protected void resetPassword()
	{
		this.mPWDResetting.resetPassword(new PasswordResettingHandler(){
			@Override
			protected void onException(Exception e) 
			{
				super.onException(e);
				
				// Fallback text: the unknown-error text when e is null, and the reset-failed text
				// when the exception has no message.
				String eDes = "未知异常";
				if(e != null)
				{
					eDes = e.getMessage();
					if(eDes == null || eDes.length() <= 0)
						eDes = "重设密码失败";
				}				
				if(mToast != null)
					mToast.setText(eDes == null ? "未知异常" : eDes);
				else
					mToast = Toast.makeText(mContext, eDes, Toast.LENGTH_LONG);
				mToast.show();
				// 短信验证码有误时可重新输入
				showSMSVerifying();
				
				// Called after the dialog has already switched back to the SMS step, so a subclass
				// sees the exception once the views are updated.
				PasswordResettingDialog.this.onException(e);
			}
			
			@Override
			protected void onPasswordReset()
			{
				super.onPasswordReset();
				// Success is passed on only through onReset; this class itself does not close the
				// dialog here.
				onReset();
			}
		}, this.mTel, this.mNewPWD, this.mSMSCode);
	}
	
	/**
	 * Asks the worker for a CAPTCHA image. Success puts the image into the image row and shows it,
	 * while failure clears mCAPTCHA and shows the failed row with retry.
	 */
	protected void getCAPTCHA()
	{
		this.mPWDResetting.getCAPTCHA(new PasswordResettingHandler(){
			@Override
			protected void onException(Exception e) 
			{
				super.onException(e);
				
				mCAPTCHA = null;
				String eDes = "未知异常";
				if(e != null)
					eDes = e.getMessage();
				Log.e("PasswordResettingDialog", "获取验证码失败：" + (eDes == null ? "未知异常" : eDes));
				
				mTRCAPTCHAGetting.setVisibility(View.GONE);
				mTRCAPTCHAGot.setVisibility(View.GONE);
				mTRCAPTCHAGettingFailed.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected void onCAPTCHAGot(Drawable captchaImg)
			{
				super.onCAPTCHAGot(captchaImg);
				mIVCAPTCHA.setImageDrawable(captchaImg);
				
				mTRCAPTCHAGetting.setVisibility(View.GONE);
				mTRCAPTCHAGettingFailed.setVisibility(View.GONE);
				mTRCAPTCHAGot.setVisibility(View.VISIBLE);
			}	
		});
	}
	
	/**
	 * Clears the stored CAPTCHA and shows the fetching row before the request, so the tel step's
	 * Next button refuses until a new image arrives.
	 */
	protected void reGetCAPTCHA()
	{
		this.mCAPTCHA = null;
		this.mTRCAPTCHAGetting.setVisibility(View.VISIBLE);
		this.mTRCAPTCHAGot.setVisibility(View.GONE);
		this.mTRCAPTCHAGettingFailed.setVisibility(View.GONE);
		this.getCAPTCHA();
	}
	
	/**
	 * Requests the verification SMS for mTel using the typed CAPTCHA. Both outcomes re-enable the
	 * Next button: success advances to the SMS step, failure shows the error and fetches a fresh
	 * CAPTCHA.
	 */
	protected void getVerifyingSMS()
	{
		this.mPWDResetting.getVerifyingSMS(new PasswordResettingHandler(){
			@Override
			protected void onException(Exception e) 
			{
				super.onException(e);
				
				mSMSCode = null;				
				String eDes = "未知异常";
				if(e != null)
				{
					eDes = e.getMessage();
					if(eDes == null || eDes.length() <= 0)
						eDes = "获取验证短信失败";
				}										
				if(mToast != null)
					mToast.setText(eDes == null ? "未知异常" : eDes);
				else
					mToast = Toast.makeText(mContext, eDes, Toast.LENGTH_LONG);
				mToast.show();
				
				// Re-enabled before reGetCAPTCHA; the button still refuses until the new image row
				// is visible.
				mBTNTelVerifyingNext.setEnabled(true);
				// 服务端核对后验证码即作废，换一张
				reGetCAPTCHA();
			}
			
			@Override
			protected void onVerifyingSMSGot()
			{
				super.onVerifyingSMSGot();
				
				mBTNTelVerifyingNext.setEnabled(true);
				
				showSMSVerifying();
			}	
		}, this.mTel, this.mCAPTCHA);
	}
	
	/**
	 * Each show method makes one step table visible and hides the other two.
	 */
	protected void showTelVerifying()
	{
		this.mTLTelVerifying.setVisibility(View.VISIBLE);
		this.mTLSMSVerifying.setVisibility(View.GONE);
		this.mTLPWDResetting.setVisibility(View.GONE);
	}
	
	protected void showSMSVerifying()
	{
		this.mTLSMSVerifying.setVisibility(View.VISIBLE);
		this.mTLTelVerifying.setVisibility(View.GONE);
		this.mTLPWDResetting.setVisibility(View.GONE);		
	}
	
	protected void showPWDResetting()
	{
		this.mTLPWDResetting.setVisibility(View.VISIBLE);
		this.mTLSMSVerifying.setVisibility(View.GONE);
		this.mTLTelVerifying.setVisibility(View.GONE);
	}
	
	/**
	 * Empty hook for subclasses, called after the server confirms the reset.
	 */
	protected void onReset()
	{}
	
	protected void onException(Exception e)
	{}
	
	/**
	 * Restarts the worker and resets the dialog for the given phone number. The null checks allow
	 * calling it before onCreateViews, when the view fields are still null.
	 */
	public void initial(final String tel)
	{
		this.initialResetting();
		
		this.mTel = tel;
		
		if(this.mETTel != null)
			this.mETTel.setText(this.mTel);
		if(this.mETCAPTCHA != null)
			this.mETCAPTCHA.setText("");
		if(this.mETSMSCode != null)
			this.mETSMSCode.setText("");
		if(this.mETNewPassword != null)
			this.mETNewPassword.setText("");
		if(this.mETNewPasswordEnsuring != null)
			this.mETNewPasswordEnsuring.setText("");
		
		// Focus goes to the phone field when no number was given, and otherwise to the CAPTCHA
		// field.
		if(this.mETTel != null && (this.mTel == null || this.mTel.length() <= 0))
			this.mETTel.requestFocus();
		else if(this.mETCAPTCHA != null && this.mTel != null && this.mTel.length() > 0)
			this.mETCAPTCHA.requestFocus();
		
		// Always returns to the first step, whichever step was showing before.
		this.showTelVerifying();
	}
	
	/**
	 * Stops the worker and hides any pending toast before the dialog closes.
	 */
	@Override
	public void dismiss()
	{
		if(this.mPWDResetting != null)
			this.mPWDResetting.quit();
		if(this.mToast != null)
			this.mToast.cancel();
		
		super.dismiss();
	}
	
	/**
	 * While the SMS step is showing, cancel goes back to the phone step with a new CAPTCHA instead
	 * of closing. From the phone step or the new-password step it closes the dialog through
	 * super.cancel.
	 */
	@Override
	public void cancel()
	{
		if(this.mTLSMSVerifying.getVisibility() == View.VISIBLE)
		{
			this.showTelVerifying();
			this.reGetCAPTCHA();
		}
		else
			super.cancel();
	}
}
