/*
 * Dialog that asks the alarm service for the user's preset custom regions and lists them for
 * picking. Setup reads the login name, device ID and app version, then getAndLoadCustomRegions
 * shows a loading panel while the request runs. The callback either shows an error panel, whose
 * retry text repeats the request, or fills the list. A click on a region calls onRegionSelected,
 * an empty hook for subclasses to override.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.starnetgps.gis.android.ui.ContentGroupsView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomRegionSelectingDialog extends GPSClientDialog {
	protected Context mContext = null;
	
	/**
	 * One entry per group; only ROOT_KEY is used, so the list shows a single group of regions
	 * keyed by name.
	 */
	protected Map<String, Map<String, Object>> mRegionsMap = null;
	
	protected AlarmManaging mAlarmManaging = null;
	protected String mUserID = null;
	protected String mIMEI = null;
	protected String mVersion = null;
	protected final int OS_TYPE_ANDROID = 1;
	
	protected final String ROOT_KEY = "";
	
	protected RelativeLayout mRLLoading = null;
	protected TableLayout mTLException = null;
	protected TextView mTVRetrying = null;
	protected ContentGroupsView mCGVRegions = null;
	
	protected Toast mToast = null;
	
	public CustomRegionSelectingDialog(Context context, AlarmManaging alarmManaging) {
		super(context);
		
		if (context == null)
			throw new NullPointerException("Context无效");
		if (alarmManaging == null)
			throw new NullPointerException("AlarmManaging无效");
		
		mContext = context;
		mAlarmManaging = alarmManaging;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initial();
	}
	
	/**
	 * Any failure during setup, such as the package lookup throwing NameNotFoundException,
	 * switches to the error panel instead of closing the dialog.
	 */
	protected void initial() {
		try {
			setTitle("请选择预设的自定义区域");
			
			setContentView(R.layout.custom_region_selecting_view);
			
			mRLLoading = (RelativeLayout) findViewById(R.id.rlLoading);
			mTLException = (TableLayout) findViewById(R.id.tlException);
			mTVRetrying = (TextView) findViewById(R.id.tvExCheckingAndRetrying);
			mCGVRegions = (ContentGroupsView) findViewById(R.id.cgvRegions);
			mCGVRegions.setGroupTitleViewID(R.layout.place_group_title);
			mCGVRegions.setGroupTitleCaptionViewID(R.id.tvPlaceGroup);
			mCGVRegions.setDataItemViewID(R.layout.place_item);
			mCGVRegions.setDataItemCaptionViewID(R.id.tvPlace);
			mCGVRegions.setColCount(1);
			
			SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			// Null when no login name has been saved; it is passed on as is.
			mUserID = settings.getString("LoginName", null);
			mIMEI = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			mVersion = mContext.getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
			
			mRegionsMap = new HashMap<String, Map<String, Object>>();
			mTVRetrying.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getAndLoadCustomRegions();
				}
			});
			
			getAndLoadCustomRegions();
		} catch (Exception e) {
			showException();
		}
	}
	
	protected void getAndLoadCustomRegions() {
		showLoading();
		
		// Until one of the callbacks below runs, the loading panel set just above stays visible.
		mAlarmManaging.getCustomRegions(mUserID, mIMEI, mVersion, OS_TYPE_ANDROID,
			new AlarmManagingHandler() {
				protected void onException(Exception exception) {
					super.onException(exception);
					
					showException();
				}
				
				protected void onCustomRegionsGot(List<CustomRegion> customRegions) {
					super.onCustomRegionsGot(customRegions);
					
					loadRegions(customRegions);
				};
		});
	}

	/**
	 * Builds a single group keyed by region name, so of two regions with the same name only the
	 * later one is kept, and null entries are skipped. With no regions a placeholder string is
	 * listed instead, and clicking it does nothing.
	 */
	protected void loadRegions(List<CustomRegion> customRegions) {
		Map<String, Object> customRegionGroup = new HashMap<String, Object>();
		if (customRegions != null && customRegions.size() > 0) {
			for (CustomRegion customRegion : customRegions) {
				if (customRegion == null)
					continue;
				
				customRegionGroup.put(customRegion.getName(), customRegion);
			}
		} else
			customRegionGroup.put("NoRegions", "请先预设自定义区域！");
		// Replacing the root entry on each reload keeps retries from adding extra groups.
		mRegionsMap.put(ROOT_KEY, customRegionGroup);
		
		// The old listener is cleared before the new one is added, so repeated loads don't call
		// onRegionSelected more than once per click.
		mCGVRegions.clearOnItemClickListener();
		mCGVRegions.setData(mRegionsMap);
		mRegionSelectedListener = new ContentGroupsView.OnItemClickListener() {
			@Override
			public void onItemClick(View itemView, String key, Object data) {
				if (data == null)
					prompt("请选中有效的预设自定义区域");
				else if (data instanceof String)
					;
				else if (data instanceof CustomRegion) {
					onRegionSelected((CustomRegion) data);
				} else
					prompt("请选中有效的预设自定义区域");
			}
		};
		mCGVRegions.addOnItemClickListener(mRegionSelectedListener);
		
		showCustomRegions();
	}
	
	protected ContentGroupsView.OnItemClickListener mRegionSelectedListener = null;
	protected void onRegionSelected(CustomRegion region) { }
	
	protected void prompt(String message) {
		if (mToast != null)
			mToast.setText(message);
		else
			mToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		mToast.show();
	}
	
	protected boolean mLoaded = false;
	/**
	 * The three show methods keep exactly one of the loading, error and list panels visible;
	 * mLoaded is set only by the error and list states.
	 */
	protected void showLoading() {
		mRLLoading.setVisibility(ViewGroup.VISIBLE);
		mTLException.setVisibility(ViewGroup.GONE);
		
		mCGVRegions.setVisibility(ViewGroup.GONE);
	}
	
	protected void showException() {
		mLoaded = false;
		
		mRLLoading.setVisibility(ViewGroup.GONE);
		mTLException.setVisibility(ViewGroup.VISIBLE);
		
		mCGVRegions.setVisibility(ViewGroup.GONE);
	}
	
	protected void showCustomRegions() {
		mLoaded = true;
		
		mRLLoading.setVisibility(ViewGroup.GONE);
		mTLException.setVisibility(ViewGroup.GONE);
		
		mCGVRegions.setVisibility(ViewGroup.VISIBLE);
	}
	
	@Override
	public void dismiss() {
		// Cancels the last toast so it doesn't outlive the dialog.
		super.dismiss();
		if (mToast != null)
			mToast.cancel();
	}
}
