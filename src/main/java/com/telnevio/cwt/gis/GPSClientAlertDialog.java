/*
 * Builds a simple alert dialog whose content is one table holding a multi-line black message above
 * a single positive button. The constructor stores the context and calls initialize, which creates
 * both widgets, so setMessage and setPositiveButton can be called at any time after construction
 * to fill in the text and the click handler.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

public class GPSClientAlertDialog extends GPSClientDialog {
	
	/* 上下文 */
	protected Context mContext = null;
	
	/* 消息提示视图 */
	protected TextView mTVMessage = null;
	
	/* 肯定按钮 */
	protected Button mBTNPositive = null;
	
	/* 构造函数 */
	public GPSClientAlertDialog(Context context) {
		// Java requires the parent constructor to run first, so this null check only runs after
		// GPSClientDialog has already received the context.
		super(context);
		if (context == null) {
			throw new NullPointerException("Context无效");
		}
		
		mContext = context;
		// Because initialize runs from the constructor, a subclass override of it runs before that
		// subclass's own field initializers.
		initialize();
	}
	
	/**
     * 设置提示消息
     * 
     * @param msg
     *            消息内容
     *            
     * @throws NullPointerException
     */
    public void setMessage(String msg) {
		mTVMessage.setText(msg);
	}
	
	/**
     * 设置肯定按钮
     * 
     * @param text
     *            文本
     * @param onClickListener
     *            点击事件监听器            
     *            
     * @throws NullPointerException
     */
    public void setPositiveButton(String text, View.OnClickListener onClickListener) {
		// Each call replaces any earlier text and listener; passing a null listener leaves the
		// button with no click handler.
		mBTNPositive.setText(text);
		mBTNPositive.setOnClickListener(onClickListener);
	}
	
    /**
     * 初始化
     * 
     * @throws NullPointerException
     */
	protected void initialize() {
		// 提示对话框视图
        TableLayout view = new TableLayout(mContext);
        TableLayout.LayoutParams tlLP = new TableLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT, 1.0f);
        view.setLayoutParams(tlLP);
        view.setPadding(0, 15, 0, 0);
        view.setStretchAllColumns(true);
        
        // 创建消息提示视图
        mTVMessage = new TextView(mContext);
        
        TableLayout.LayoutParams msgLP = new TableLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        msgLP.gravity = Gravity.CENTER;
        msgLP.setMargins(15, 0, 15, 0);
        mTVMessage.setLayoutParams(msgLP);
        mTVMessage.setSingleLine(false);
        mTVMessage.setTextSize(16.0f);
        mTVMessage.setTextColor(Color.BLACK);
        
        // 创建肯定按钮
        mBTNPositive = new Button(mContext);
        
        TableLayout.LayoutParams btnPosLP = new TableLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,             // 宽度
            LayoutParams.WRAP_CONTENT);            // 高度
        btnPosLP.gravity = Gravity.FILL;
        btnPosLP.setMargins(0, 15, 0, 0);
        mBTNPositive.setLayoutParams(btnPosLP);
        
        // 将消息视图和肯定按钮添加到TableLayout
        view.addView(mTVMessage);
        // The message and the button are added straight to the table rather than into TableRows,
        // so each one spans the full width of the dialog, and the stretch setting above has no
        // columns to act on.
        view.addView(mBTNPositive);
        
        setContentView(view);
	}

}
