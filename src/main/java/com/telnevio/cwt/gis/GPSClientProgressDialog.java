/*
 * Builds a progress dialog with three stacked parts: a row with a spinning indicator beside a
 * message, a horizontal bar, and a row with the progress as a percentage on the left and as a
 * progress/max count on the right. initialize creates every view from the constructor. The getters
 * and setters read and write the bar directly. setProgress and incrementProgress also refresh the
 * two labels, so progress should be changed through them to keep the labels in step with the bar.
 * setCompleted and isCompleted treat reaching max as done.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.NumberFormat;

public class GPSClientProgressDialog extends GPSClientDialog {
	
	/* 上下文 */
	protected Context mContext = null;
	
	/* 等待提示视图 */
	protected TextView mTVMessage = null;
	
	/* 进度条视图 */
	protected ProgressBar mProgressBar = null;

    /* 百分比进度视图 */
    protected TextView mTVPercentProgress = null;

    /* 计数进度视图 */
    protected TextView mTVCountProgress = null;
	
	/* 构造函数 */
	public GPSClientProgressDialog(Context context) {
		super(context);
		if (context == null) {
			throw new NullPointerException("Context无效");
		}
		
		mContext = context;
		initialize();
	}
	
	/**
     * 获取提示消息
     * 
     * @return 提示消息
     *            
     * @throws NullPointerException
     */
    public String getMessage() {
	    return mTVMessage.getText().toString();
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
     * 获取最大进度
     * 
     * @return 最大进度
     *            
     * @throws NullPointerException
     */
    public int getMax() {
	    return mProgressBar.getMax();
	}
	
	/**
     * 设置最大进度
     * 
     * @param max
     *            最大进度
     *            
     * @throws NullPointerException
     */
    public void setMax(int max) {
        // Changing the maximum does not refresh the labels; they only update on the next
        // setProgress or incrementProgress call.
        mProgressBar.setMax(max);
    }
    
    /**
     * 获取进度
     * 
     * @return 进度
     *            
     * @throws NullPointerException
     */
    public int getProgress() {
        return mProgressBar.getProgress();
    }
	
	/**
     * 设置进度
     * 
     * @param progress
     *            进度
     *            
     * @throws NullPointerException
     */
    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
        
        // The bar itself keeps its stored value within 0..max, but both labels use the argument as
        // passed. For example, with max 200 and progress 50, the default-locale percent formatter
        // renders 0.25 as 25%, rounded to a whole percent, and the count reads 50/200.
        String percentDes = NumberFormat.getPercentInstance().format((double)progress/mProgressBar.getMax()); // 百分比
        String countPgDes = String.format("%d/%d", progress, mProgressBar.getMax()); // 计数
        
        mTVPercentProgress.setText(percentDes);
        mTVCountProgress.setText(countPgDes);
    }
    
    /**
     * 递增进度
     * 
     * @param diff
     *            递增进度
     *            
     * @throws NullPointerException
     */
    public void incrementProgress(int diff) {
        // The value is read back from the bar after incrementing, so the labels show the kept
        // value. With max 100 and progress 95, incrementProgress(10) leaves the bar at 100 and the
        // labels at 100% and 100/100.
        mProgressBar.incrementProgressBy(diff);
        
        int progress = mProgressBar.getProgress();
        
        String percentDes = NumberFormat.getPercentInstance().format((double)progress/mProgressBar.getMax()); // 百分比
        String countPgDes = String.format("%d/%d", progress, mProgressBar.getMax()); // 计数
        
        mTVPercentProgress.setText(percentDes);
        mTVCountProgress.setText(countPgDes);
    }
    
    /**
     * 完成任务
     * 
     * @throws NullPointerException
     */
    public void setCompleted() {
        // This goes through setProgress so the labels also show full completion, for example 100%
        // and 100/100 with the bar's default max of 100.
        setProgress(getMax());
    }
    
    /**
     * 是否完成
     * 
     * @return 为真表示完成，否则表示未完成
     *            
     * @throws NullPointerException
     */
    public boolean isCompleted() {
        // With a max of 0 this is true at once, since the bar's progress never drops below 0.
        return mProgressBar.getProgress() >= mProgressBar.getMax();
    }
	
    /**
     * 初始化
     * 
     * @throws NullPointerException
     */
	protected void initialize() {
		TableLayout view = new TableLayout(mContext);
		TableLayout.LayoutParams tlLP = new TableLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT, 1.0f);
		view.setLayoutParams(tlLP);
		view.setPadding(13, 15, 13, 0);
		// Column 1 holds the message in the first row and the count label in the last row. Letting
		// it stretch and shrink makes long messages wrap instead of pushing the spinner column out
		// of the dialog.
		view.setColumnStretchable(1, true);
        view.setColumnShrinkable(1, true);
        view.setGravity(Gravity.CENTER);
        
        // 创建等待行
		TableRow trWaitingMsg = new TableRow(mContext);
		
		// The spinner sits in a RelativeLayout so that CENTER_IN_PARENT can center it within its
		// table cell.
		RelativeLayout rl = new RelativeLayout(mContext);
		
        ProgressBar pbWaiting = new ProgressBar(mContext);
        
        RelativeLayout.LayoutParams pbWaitingLP = new RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        pbWaitingLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        pbWaiting.setLayoutParams(pbWaitingLP);        
        rl.addView(pbWaiting);
        
        mTVMessage = new TextView(mContext);
        
        TableRow.LayoutParams tDesLP = new TableRow.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        tDesLP.gravity = Gravity.CENTER_VERTICAL;
        mTVMessage.setLayoutParams(tDesLP);
        mTVMessage.setSingleLine(false);
        mTVMessage.setTextSize(16.0f);
        mTVMessage.setTextColor(Color.BLACK);
        
        trWaitingMsg.addView(rl);
        trWaitingMsg.addView(mTVMessage);
        
        mTVMessage.setPadding(5, 5, 5, 5);
        
		// 创建进度条
		mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		
		// The horizontal style attribute makes this a bar that shows a fixed amount done, while
		// the plain constructor used for pbWaiting gives the spinning indicator.
		TableLayout.LayoutParams pbLP = new TableLayout.LayoutParams(
	    	LayoutParams.WRAP_CONTENT,             // 宽度
	    	LayoutParams.WRAP_CONTENT);            // 高度
		pbLP.gravity = Gravity.CENTER_VERTICAL;
		mProgressBar.setLayoutParams(pbLP);
		
        TableRow tr = new TableRow(mContext);
        mTVPercentProgress = new TextView(mContext);
        
        TableRow.LayoutParams percentLP = new TableRow.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        percentLP.gravity = Gravity.LEFT;
        mTVPercentProgress.setLayoutParams(percentLP);
        mTVPercentProgress.setTextColor(Color.BLACK);
        
        mTVCountProgress = new TextView(mContext);
        
        TableRow.LayoutParams countLP = new TableRow.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        countLP.gravity = Gravity.RIGHT;
        mTVCountProgress.setLayoutParams(countLP);
        mTVCountProgress.setTextColor(Color.BLACK);
        
        tr.addView(mTVPercentProgress);
        tr.addView(mTVCountProgress);
        
        view.addView(trWaitingMsg);
        // The bar is added directly to the table rather than into a row, so it spans the full
        // width between the message row and the label row.
        view.addView(mProgressBar);
        view.addView(tr);
        
        setContentView(view);
	}
}
