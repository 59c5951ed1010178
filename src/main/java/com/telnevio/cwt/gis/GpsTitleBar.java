/*
 * Builds a title bar by inflating the title_bar layout into this LinearLayout and keeping
 * references to its title text, divider image and track button. Callers set the title, the button
 * text and the shared visibility of divider and button through setters, or take the button itself
 * to attach their own handling. Each setter checks its view for null, so a layout lacking one of
 * those ids does not cause a crash.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GpsTitleBar extends LinearLayout {
	private static final String TAG = "GpsTitleBar"; 
	private int mWinWidth;
	private int mWinHeight;
	private Context mContext;
	private TextView mBarTitle;
	private Button mTrackBtn;
	private ImageView mTitleDivider = null;
	private Animation anim;
	private View mRootView; // 最外层父view
	private String mCurUserChild;
	
	public GpsTitleBar(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public GpsTitleBar(Context context, int nAppType) {
		super(context);
		mContext = context;
		initView();
	}

	public GpsTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context; // 必须先赋值
		initView();
	}

	/**
	 * Needs mContext to be set first, which is why every constructor assigns it before calling
	 * here. The inflated root is added as a child of this view before its children are looked up.
	 */
	private void initView() {
		// 旋转动画
		anim = AnimationUtils.loadAnimation(mContext, R.anim.welcome_rotate);
		mRootView = View.inflate(mContext, R.layout.title_bar, null); 
		addView(mRootView);
		// 根据父view器找到textView
		mBarTitle = (TextView) mRootView.findViewById(R.id.bar_title);
		mTitleDivider = (ImageView) mRootView.findViewById(R.id.ivDivider);
		mTrackBtn = (Button) mRootView.findViewById(R.id.track_play_and_set);
	}

	public Button getTrackButton() {
		return mTrackBtn;
	}
	

	public void setWidthAndHeight(int nWinWidth, int nWinHeight) {
		mWinWidth = nWinWidth;
		mWinHeight = nWinHeight;

		Log.i(TAG, " mWinWidth:" + mWinWidth + "  mWinHeight:" + mWinHeight);

	}

	private void handleListener() {
		if (null != mTrackBtn) {
			mTrackBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) { 

					Intent intent = new Intent();
					intent.setClass(mContext, DateSettings.class);
					intent.putExtra("cur_child", mCurUserChild); 
					mContext.startActivity(intent);
				}
			});
		}
	}

	public void setUserCar(String userCar) {
		mCurUserChild = userCar;
	}

	public void setBarTitle(String title) {
		if (null != mBarTitle) {
			mBarTitle.setText(title);
		}
	}

	/**
	 * Takes a View visibility constant and applies it to both the divider and the button, so the
	 * two always appear or disappear together.
	 */
	public void setBarTrackBtnVisible(int visibility) {
		if (null != mTitleDivider) {
			mTitleDivider.setVisibility(visibility);
		}

		if (null != mTrackBtn) {
			mTrackBtn.setVisibility(visibility);
		}
	}

	public void setBarTrackBtnText(String text) {
		if (null != mTrackBtn) {
			mTrackBtn.setText(text);
		}
	} 

}
