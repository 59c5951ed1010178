/*
 * Runs the pre-registration screen as a chain of stages: it loads the district data, wires the
 * city button, starts the registering worker and only then enables the register button. Each
 * background stage reports back through a LoopHandler. onException shows the error panel and makes
 * the retry text re-run that same stage. onLooped moves to the next stage. Three panels (loading,
 * error, form) are switched by the show methods so that exactly one is visible. A successful
 * registration returns RESULT_OK to the caller and closes the activity.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.starnetgps.gis.android.asynchrony.LoopHandler;

/**
 * 预注册页
 * 
 */
public class RegisterPage extends Activity {
    /** 查询城市集合对象 */
    protected DistrictsGetting mDistrictsGetting = null;

    /** 预注册对象 */
    protected Registering mRegistering = null;

    /** 加载页对象 */
    protected RelativeLayout mRLLoading = null;

    /** 异常页对象 */
    protected TableLayout mTLException = null;

    /** 预注册页对象 */
    protected TableLayout mTLRegistering = null;

    /** 异常页文本对象 */
    protected TextView mTVRetrying = null;

    /** 用户姓名对象 */
    protected EditText mETUser = null;

    /** 用户电话对象 */
    protected EditText mETTel = null;

    /** 所在城市对象 */
    protected Button mBTNCity = null;

    /** 预注册按钮对象 */
    protected Button mBTNRegistering = null;

    /** 行政区选择对话框 */
    protected DistrictSelectingDialog mDlgDistrictSelecting = null;

    /** 消息提示 */
    protected Toast mToast = null;

    /** 用户名 */
    protected String mUserName = null;

    /** 电话号码 */
    protected String mTelNumber = null;

    /** 所在城市 */
    protected Place mCity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_page);
        // initial looks views up in register_page, so it must run after setContentView or
        // findViewById would return null.
        initial();
    }

    protected void initial() {
        mRLLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        mTLException = (TableLayout) findViewById(R.id.tlException);
        mTLRegistering = (TableLayout) findViewById(R.id.tlRegistering);
        mTVRetrying = (TextView) findViewById(R.id.tvExCheckingAndRetrying);
        mETUser = (EditText) findViewById(R.id.etUser);
        mETTel = (EditText) findViewById(R.id.etTel);
        mBTNCity = (Button) findViewById(R.id.btnCity);
        mBTNRegistering = (Button) findViewById(R.id.btnRegistering);

        // The views are bound before the district stage starts because that stage immediately
        // calls showLoading and may later call showException, both of which touch the panel
        // fields.
        initialDistrictsGetting();
    }

    /**
     * Stage one shows the loading panel and starts a DistrictsGetting worker. Its LoopHandler
     * decides whether the page moves on to the city and registering stages or stops on the error
     * panel.
     */
    protected void initialDistrictsGetting() {
        this.showLoading();

        mDistrictsGetting = new DistrictsGetting(this, new LoopHandler() {
            @Override
            protected void onException(Exception e) {
                super.onException(e);

                RegisterPage.this.showException();
                // The retry listener calls this method again, which builds and starts a new
                // DistrictsGetting and returns to the loading panel.
                RegisterPage.this.mTVRetrying.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RegisterPage.this.initialDistrictsGetting();
                    }
                });
            }

            @Override
            protected void onLooped() {
                super.onLooped();

                // The city button is only wired once district data is ready, because the selection
                // dialog is built from mDistrictsGetting.
                RegisterPage.this.initialCityAndRegistering();
            }
        });
        mDistrictsGetting.start();
    }

    /**
     * Gives the city button a lazily created selection dialog, then continues to the registering
     * stage.
     */
    protected void initialCityAndRegistering() {
        mBTNCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created on first click and cached, so later clicks reuse it; a
                // null field means a fresh dialog is built.
                if (RegisterPage.this.mDlgDistrictSelecting == null) {
                    RegisterPage.this.mDlgDistrictSelecting = new DistrictSelectingDialog(RegisterPage.this, RegisterPage.this.mDistrictsGetting) {
                        @Override
                        protected void onRegionSelected(Place district) {
                            super.onRegionSelected(district);

                            // The chosen Place is kept as the button's tag; the register click
                            // reads it back from there, so an untouched button has no Place tag
                            // and blocks registration.
                            RegisterPage.this.mBTNCity.setTag(district);
                            RegisterPage.this.mBTNCity.setText(district.getName());

                            RegisterPage.this.mDlgDistrictSelecting.dismiss();
                        }

                        @Override
                        public void dismiss() {
                            super.dismiss();

                            // When the dialog's mLoaded flag is false at dismissal, the cached
                            // reference is dropped so the next click builds a new dialog instead
                            // of reusing one that did not finish loading.
                            if (!mLoaded) {
                                RegisterPage.this.mDlgDistrictSelecting = null;
                            }
                        }
                    };
                    RegisterPage.this.mDlgDistrictSelecting.setTitle("请选择所在的城市");
                }
                RegisterPage.this.mDlgDistrictSelecting.show();
            }
        });

        this.initialRegistering();
    }

    /**
     * Stage two shows the loading panel again and starts the Registering worker; the form is only
     * revealed once that worker reports it is running.
     */
    protected void initialRegistering() {
        this.showLoading();

        mRegistering = new Registering(this, new LoopHandler() {
            @Override
            protected void onException(Exception e) {
                super.onException(e);

                RegisterPage.this.showException();
                RegisterPage.this.mTVRetrying.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RegisterPage.this.initialRegistering();
                    }
                });
            }

            @Override
            protected void onLooped() {
                super.onLooped();

                // Only after the worker is ready is the register button wired, so a click can
                // never reach mRegistering before it can accept requests.
                RegisterPage.this.initialRegisteringAction();
            }
        });
        mRegistering.start();
    }

    /**
     * Wires the register button and then reveals the form panel; this is the last stage of the
     * setup chain.
     */
    protected void initialRegisteringAction() {
        mBTNRegistering.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are checked in order: name, phone, then city. The first missing one
                // produces its prompt and stops the click, so a filled name with an empty phone
                // shows only the phone prompt.
                mUserName = mETUser.getText().toString();
                if (mUserName == null || mUserName.length() <= 0) {
                    RegisterPage.this.prompt("请输入用户名！");
                    return;
                }
                mTelNumber = mETTel.getText().toString();
                if (mTelNumber == null || mTelNumber.length() <= 0) {
                    RegisterPage.this.prompt("请输入手机号码！");
                    return;
                }
                Object cityObj = mBTNCity.getTag();
                // A tag that is missing or not a Place, for example before any city was picked, is
                // rejected here.
                if (cityObj == null || !(cityObj instanceof Place)) {
                    RegisterPage.this.prompt("请选择所在城市！");
                    return;
                }
                mCity = (Place) cityObj;

                // The button is disabled while the request is pending so repeated taps cannot
                // queue duplicate registrations; the failure path re-enables it.
                RegisterPage.this.showInRegistering();
                // The city is sent by its code, not its name. The handler is created on the UI
                // thread, so its callbacks run there and may update views.
                mRegistering.register(mUserName, mTelNumber, mCity.getCode(), new RegisteringHandler() {
                    @Override
                    protected void onException(Exception e) {
                        super.onException(e);
                        RegisterPage.this.showToRegistering();
                        RegisterPage.this.prompt("预注册失败：" + e.getMessage());
                    }

                    @Override
                    protected void onRegistered() {
                        super.onRegistered();
                        // The result is set before finish so the launching activity receives
                        // RESULT_OK.
                        RegisterPage.this.setResult(RESULT_OK);
                        RegisterPage.this.finish();
                        // The statistics event uses the phone number captured at click time as its
                        // label.
                        StatService.onEvent(RegisterPage.this, getString(R.string.user_order_register), mTelNumber);
                    }
                });
            }
        });

        this.showRegistering();
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current one rather than
     * stacking another toast.
     */
    protected void prompt(String message) {
        if (mToast != null) {
            mToast.setText(message);
        } else {
            mToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        }
        mToast.show();
    }

    /**
     * The three show methods each set one panel VISIBLE and the other two GONE.
     */
    protected void showLoading() {
        mRLLoading.setVisibility(View.VISIBLE);
        mTLException.setVisibility(View.GONE);
        mTLRegistering.setVisibility(View.GONE);
    }

    protected void showException() {
        mRLLoading.setVisibility(View.GONE);
        mTLException.setVisibility(View.VISIBLE);
        mTLRegistering.setVisibility(View.GONE);
    }

    protected void showRegistering() {
        mRLLoading.setVisibility(View.GONE);
        mTLException.setVisibility(View.GONE);
        mTLRegistering.setVisibility(View.VISIBLE);
    }

    /**
     * Only changes the button's state and label; the form panel stays visible while the request
     * runs.
     */
    protected void showInRegistering() {
        mBTNRegistering.setEnabled(false);
        mBTNRegistering.setText("正在预注册，请稍候...");
    }

    protected void showToRegistering() {
        mBTNRegistering.setEnabled(true);
        mBTNRegistering.setText("预注册");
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

        // Both workers are told to quit and any visible toast is cancelled so nothing outlives the
        // activity; each is checked for null because a stage may never have started.
        if (mDistrictsGetting != null) {
            mDistrictsGetting.quit();
        }
        if (mRegistering != null) {
            mRegistering.quit();
        }
        if (mToast != null) {
            mToast.cancel();
        }
    }
}
