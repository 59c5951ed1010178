/*
 * Builds a waiting dialog that shows a spinning indicator beside a message in a single table row.
 * initialize creates both views from the constructor, and setMessage updates the text afterwards.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class GPSClientWaitingDialog extends GPSClientDialog {
	
	/* 上下文 */
	protected Context mContext = null;
	
	/* 进度条 */
	protected ProgressBar mProgressView = null;

	/* 文本 */
	protected TextView mMessageView = null;
	
	/* 构造函数 */
	public GPSClientWaitingDialog(Context context) {
		super(context);
		if (context == null) {
			throw new NullPointerException("Context无效");
		}
		
		mContext = context;
		initialize();
	}
	
	/**
     * 设置提示消息
     * 
     * @param msg
     *            消息内容
     */
    public void setMessage(String msg) {
		// Unlike the other dialogs' setMessage, this one skips the update instead of throwing when
		// the message view has not been assigned.
		if (mMessageView != null) {
			mMessageView.setText(msg);
		}
	}
	
    /**
     * 初始化
     * 
     * @throws NullPointerException
     */
	protected void initialize() {
		// 进度条对话框视图
        TableLayout view = new TableLayout(mContext);
        TableLayout.LayoutParams tlLP = new TableLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT, 1.0f);
        view.setLayoutParams(tlLP);
        view.setPadding(6, 15, 6, 0);
        // Stretching column 1, which holds the message, gives spare width to the text rather than
        // to the spinner.
        view.setColumnStretchable(1, true);
        
        TableRow tr = new TableRow(mContext);
        
        // 创建进度视图
        TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        // One LayoutParams object is shared by the spinner and the message, so both get weight 1.0
        // and vertical centering. Changing it for one view changes it for both.
        lp.gravity = Gravity.CENTER_VERTICAL;
        
        mProgressView = new ProgressBar(mContext);
        mProgressView.setLayoutParams(lp);
        
        mMessageView = new TextView(mContext);
        mMessageView.setLayoutParams(lp);
        mMessageView.setGravity(Gravity.CENTER_VERTICAL);
        mMessageView.setTextColor(Color.BLACK);
        mMessageView.setTextSize(16.0f);
        
        tr.addView(mProgressView);
        tr.addView(mMessageView);
        
        view.addView(tr);
        
        setContentView(view);
	}
}
