/*
 * Lets the user view and change the server address stored in GPSClientSettings. The current value
 * is shown in a text row. Tapping the setting item opens a dialog with an input field that is
 * created once and reused. Confirming a non-blank value saves it, refreshes the row and records a
 * statistics event, while a blank value only shows a toast. Statistics sessions follow onResume
 * and onPause.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

public class SettingsActivity extends Activity {
    private static final String TAG = "SettingsActivity";
    
    private TextView mSetServerUrl;
    private TextView mServerUrl;

    private EditText mETValue = null;
    private GPSClientSettings mSettings = null;
    private Context mContext = null;
    private int mWinWidth;
    private int mWinHeight;

    private AlertDialog mDlgServerSetting = null;

    protected Toast mToast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings_activity);
        // initView only needs the window size and the title bar, so it can run before mSettings
        // exists.
        initView();
        
        mSettings = new GPSClientSettings(this);

        mSetServerUrl = (TextView) findViewById(R.id.set_server_url);
        mServerUrl = (TextView) findViewById(R.id.server_url);
        
        // The row is filled from the saved settings, so it always reflects the value read back
        // from GPSClientSettings rather than the typed text.
        mServerUrl.setText(mSettings.getServerIP());
        
        handleListener();
    }

    /**
     * Reads the display size and passes it to the title bar, hides its track button and sets the
     * title.
     */
    private void initView() {
        Display display = getWindowManager().getDefaultDisplay();
        mWinWidth = display.getWidth();
        mWinHeight = display.getHeight();
        
        Log.i(TAG, "mWinWidth:" + mWinWidth + " mWinHeight:" + mWinHeight);
        
        GpsTitleBar titleBar = (GpsTitleBar) findViewById(R.id.settings_activity_title_bar);
        
        titleBar.setBarTrackBtnVisible(View.INVISIBLE);
        titleBar.setWidthAndHeight(mWinWidth, mWinHeight);
        titleBar.setBarTitle("设置");
    }

    private void handleListener() {
        TableLayout setServerItem = (TableLayout) findViewById(R.id.set_server_item);
        setServerItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and its EditText are built on the first tap only. Later taps reshow
                // the same dialog, so the field keeps whatever text was left in it instead of
                // being reloaded from settings.
                if (SettingsActivity.this.mDlgServerSetting == null) {
                    AlertDialog.Builder dlgItemSetting = new AlertDialog.Builder(SettingsActivity.this);
                    dlgItemSetting.setTitle("服务器地址");
                    SettingsActivity.this.mETValue = new EditText(SettingsActivity.this);
                    SettingsActivity.this.mETValue.setInputType(InputType.TYPE_CLASS_TEXT);
                    SettingsActivity.this.mETValue.setText(mSettings.getServerIP());
                    dlgItemSetting.setView(SettingsActivity.this.mETValue);
                    dlgItemSetting.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newValue = SettingsActivity.this.mETValue.getText().toString();
                            if (newValue != null && newValue.length() > 0 && newValue.trim().length() > 0) {
                                mSettings.setServerIP(newValue);
                                mServerUrl.setText(mSettings.getServerIP());
                                StatService.onEvent(SettingsActivity.this, SettingsActivity.this.getString(R.string.setting_statistic_event), newValue);
                            } else {
                                // A single Toast is reused so repeated empty confirmations replace
                                // the message instead of queueing several toasts.
                                if (SettingsActivity.this.mToast != null) {
                                    SettingsActivity.this.mToast.setText("服务端IP和端口不能为空，请重新设置");
                                } else {
                                    SettingsActivity.this.mToast = Toast.makeText(SettingsActivity.this, "服务端IP和端口不能为空，请重新设置", Toast.LENGTH_LONG);
                                }
                                SettingsActivity.this.mToast.show();
                            }
                        }
                    });
                    // With a null listener the cancel button just closes the dialog.
                    dlgItemSetting.setNegativeButton("取消", null);
                    SettingsActivity.this.mDlgServerSetting = dlgItemSetting.show();
                } else {
                    SettingsActivity.this.mDlgServerSetting.show();
                }
            }
        });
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
        
        // Cancels a pending toast so it does not stay on screen after the activity is gone.
        if (mToast != null) {
            mToast.cancel();
        }
    }
}
