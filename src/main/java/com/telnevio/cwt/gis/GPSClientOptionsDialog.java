/*
 * Builds a dialog that shows a vertical list of tappable text options separated by horizontal
 * divider images, and vibrates briefly each time it is shown. initial creates the empty table from
 * the constructor, and addOptions then appends entries, so options appear in the order they were
 * added.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

public class GPSClientOptionsDialog extends GPSClientDialog {
	
	/* 上下文 */
	protected Context mContext = null;
	
	/* 选项列表 */
	protected TableLayout mTLOptions = null;
	
	/* 构造函数 */
	public GPSClientOptionsDialog(Context context) {
		super(context);
		if (context == null) {
			throw new NullPointerException("Context无效");
		}
		
		mContext = context;
		initial();
	}
	
	/**
     * 添加选项
     * 
     * @param option
     *            选项文本
     * @param onClickListener
     *            选项点击事件监听器
     *            
     * @throws NullPointerException
     */
	public void addOptions(String option, View.OnClickListener onClickListener) {
	    // The leading divider is added only for the first option. With the trailing divider added
	    // after every option, two options give five children: divider, option, divider, option,
	    // divider.
	    if (mTLOptions.getChildCount() <= 0) {
	        // 添加水平分隔线
            ImageView ivDivider = new ImageView(mContext);
            ivDivider.setImageResource(android.R.drawable.divider_horizontal_bright);
            mTLOptions.addView(ivDivider);
	    }
	    
		TextView tvOption = new TextView(mContext);
		
		TableLayout.LayoutParams tvLP = new TableLayout.LayoutParams(
		    LayoutParams.FILL_PARENT,
		    LayoutParams.FILL_PARENT, 1.0f);
		tvOption.setLayoutParams(tvLP);
		
		tvOption.setText(option);
		tvOption.setTextSize(20.0f);
		tvOption.setTextColor(Color.BLACK);
		// Fake bold makes the paint draw the glyphs thicker instead of switching to a bold
		// typeface.
		tvOption.getPaint().setFakeBoldText(true);
		// The system list selector background gives each option a pressed and focused highlight.
		tvOption.setBackgroundResource(android.R.drawable.list_selector_background);
		tvOption.setOnClickListener(onClickListener);
		tvOption.setPadding(20, 20, 20, 20);
		
		mTLOptions.addView(tvOption);
	    
        // 添加水平分隔线
        ImageView ivDivider = new ImageView(mContext);
        ivDivider.setImageResource(android.R.drawable.divider_horizontal_bright);
        mTLOptions.addView(ivDivider);
	}
	
	/**
     * 初始化
     * 
     * @throws NullPointerException
     */
	protected void initial() {
	    // 选项视图
	    mTLOptions = new TableLayout(mContext);
        
        TableLayout.LayoutParams tlLP = new TableLayout.LayoutParams(
            LayoutParams.FILL_PARENT,
            LayoutParams.FILL_PARENT, 1.0f);
        mTLOptions.setLayoutParams(tlLP);
        mTLOptions.setPadding(0, 15, 0, 0);
        mTLOptions.setStretchAllColumns(true);
        
        setContentView(mTLOptions);
	}
	@Override
	public void show() {
		super.show();
		// The vibration comes after super.show(), so it follows the request to display the dialog.
		// The app manifest must grant the vibrate permission for this call.
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(50);
	}
}
