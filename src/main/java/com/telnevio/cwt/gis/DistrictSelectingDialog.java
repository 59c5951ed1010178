/*
 * Lets the user drill down through administrative regions. The root list is fetched with an empty
 * key, and tapping a region fetches its children through the shared DistrictsGetting worker, which
 * reports back through DistrictsGettingHandler callbacks. Each loaded level is pushed onto
 * mHistoryRegionsMaps, which drives the higher-region button and caps the depth: a tap at the
 * third level goes to onRegionSelected instead of fetching. showLoading, showException and
 * showDistricts switch which of the loading, error and list views is visible.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.starnetgps.gis.android.ui.ContentGroupsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistrictSelectingDialog extends GPSClientDialog
{
	protected Context mContext=null;	
	
	protected GPSClientSettings mSettings=null;
	
	/**
	 * Maps a group key to its region items for the list view. The root load adds its group, and
	 * each child load clears the map and puts in only the new group. The same map instance is
	 * passed to setData.
	 */
	protected Map<String,Map<String,Object>> mRegionsMap=null;
	
	protected DistrictsGetting mDistrictsGetting=null;
	
	/**
	 * An empty parent key, which requests the top-level regions.
	 */
	protected final String ROOT_KEY = "";
	
	protected String mUserID=null;
	protected String mVersion=null;
	protected final int OS_TYPE_ANDROID=1;
	
	/**
	 * Stack of displayed levels, oldest first, with one single-group map per level. Its size is
	 * the current depth: size 1 is the root and size 3 is the deepest level fetched.
	 */
	protected List<Map<String,Map<String,Object>>> mHistoryRegionsMaps=null;
	
	protected RelativeLayout mRLLoading=null;
	protected TableLayout mTLException=null;
	protected TextView mTVRetrying=null;
	protected TextView mTVHigherRegion=null;
	protected ContentGroupsView mCGVRegions=null;
	protected Toast mToast=null;
	
	protected ContentGroupsView.OnItemClickListener mRegionSelectedListener=null;
	
	protected boolean mLoaded=false;
	
	public DistrictSelectingDialog(Context context,DistrictsGetting districtsGetting,String dialogTitle)
	{
		super(context);
		
		if(context==null)
			throw new NullPointerException("Context无效");
		
		if(districtsGetting==null)
			throw new NullPointerException("DistrictsGetting无效");
		
		mContext=context;
		mDistrictsGetting=districtsGetting;
		
		// A null or empty title falls back to the default prompt title.
		if(dialogTitle!=null && dialogTitle.length()>0)
		{
			this.setTitle(dialogTitle);
		}
		else
		{
			this.setTitle("请选择行政区");
		}
	}
	
	public DistrictSelectingDialog(Context context,DistrictsGetting districtsGetting)
	{
		this(context,districtsGetting,null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		initial();
	}
	
	protected void initial()
	{
		try
		{
			mSettings=new GPSClientSettings(mContext);
			
			setContentView(R.layout.district_region_selecting_view);
			mRLLoading=(RelativeLayout)findViewById(R.id.rlLoading);
			
			mTLException=(TableLayout)findViewById(R.id.tlException);
			mTVRetrying=(TextView)findViewById(R.id.tvExCheckingAndRetrying);
			
			mTVHigherRegion=(TextView)findViewById(R.id.tvHigherRegion);
			
			mCGVRegions=(ContentGroupsView)findViewById(R.id.cgvRegions);
			mCGVRegions.setGroupTitleViewID(R.layout.place_group_title);
			mCGVRegions.setGroupTitleCaptionViewID(R.id.tvPlaceGroup);
			mCGVRegions.setDataItemViewID(R.layout.place_item);
			mCGVRegions.setDataItemCaptionViewID(R.id.tvPlace);
			mCGVRegions.setColCount(1);
			
			// A missing login name is sent as an empty user ID rather than null.
			mUserID = mSettings.getLoginName();
			
			if (mUserID == null)
				mUserID = "";
			
			// The app's own version name is sent with every request. A failed lookup, like any
			// exception during setup, lands in the catch and shows the error view.
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo("com.telnevio.cwt.gis",
					0);
			mVersion = packageInfo.versionName;
			
			mRegionsMap=new HashMap<String,Map<String,Object>>();
			mHistoryRegionsMaps=new ArrayList<Map<String,Map<String,Object>>>();
			
			// Retry reloads from the root level.
			mTVRetrying.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					getAndLoadRootDistrictRegions();
				}	
			});
			
			getAndLoadRootDistrictRegions();
		}
		catch(Exception e)
		{
			showException();
		}
	}
	
	protected void getAndLoadRootDistrictRegions()
	{
		showLoading();
		mDistrictsGetting.getDistrictRegions(ROOT_KEY, mUserID, mVersion, OS_TYPE_ANDROID, 
				new DistrictsGettingHandler(){
			@Override
			protected void onException(Exception ex) 
			{
				super.onException(ex);
				showException();
			}

			@Override
			protected void onDistrictRegionsGot(String higherKey, List<Place> districts) 
			{
				super.onDistrictRegionsGot(higherKey, districts);
				loadRootDistrictRegions(higherKey,districts);
			}	
		});
	}
	
	protected void loadRootDistrictRegions(String provincesHigherKey,List<Place> provinces)
	{
		 Map<String,Object> provinceGroup=new HashMap<String,Object>();
		
        // An empty or null result still shows one String placeholder item, which the click
        // listener ignores.
        if(provinces!=null && provinces.size()>0)
        {
        	for(Place province : provinces)
        	{
        		if(province!=null)
        			provinceGroup.put(province.getCode(), province);
        	}
        } 
        else
        {
        	provinceGroup.put("NoRegions", "请检查您的服务端配置！");
        }
        
        mRegionsMap.put(provincesHigherKey, provinceGroup);
        
        // Root loading can run again through retry, so the previous listener is removed first;
        // otherwise one tap would fire twice.
        mCGVRegions.clearOnItemClickListener();
        mCGVRegions.setData(mRegionsMap);
        mRegionSelectedListener=new ContentGroupsView.OnItemClickListener(){
			@Override
			public void onItemClick(View viewItem, String groupKey,Object dataItem) 
			{
				if(dataItem==null)
				{
					prompt("请选中有效的行政区");
				}
				else if(dataItem instanceof String)
				{
					// 提示信息项不做处理
				}
				else if (dataItem instanceof Place)
				{
					// With 1 or 2 levels in history, a tap fetches children, e.g. root (1) to
					// province (2) to city (3). At 3 levels the tap is treated as the final
					// choice.
					if(mHistoryRegionsMaps==null || mHistoryRegionsMaps.size()<3/*历史记录是最后一层时不需再获取*/)
					{
						showLoading();
						Place district=(Place)dataItem;
						mDistrictsGetting.getDistrictRegions(district.getCode(), mUserID, mVersion, OS_TYPE_ANDROID, 
								new DistrictsGettingHandler(){
							@Override
							protected void onException(Exception ex) 
							{
								super.onException(ex);
								// On failure the current level stays on screen with a toast
								// instead of switching to the error view.
								prompt("获取行政区列表失败："+ex.getMessage());
								showDistricts();
							}

							@Override
							protected void onDistrictRegionsGot(String higherKey, List<Place> districts) 
							{
								super.onDistrictRegionsGot(higherKey, districts);
								loadDistrictRegions(higherKey,districts);
							}
							
						});
					}
					else
					{
						onRegionSelected((Place)dataItem);
					}
				}
				else
				{
					prompt("请选中有效的行政区");
				}
			}	
        };
        mCGVRegions.addOnItemClickListener(mRegionSelectedListener);
       
        mTVHigherRegion.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Pops the current level and shows the one below it. At the root (size 1) the
				// button does nothing, and showDistricts keeps it hidden.
				if(mHistoryRegionsMaps!=null && mHistoryRegionsMaps.size()>1)
				{
					showLoading();
					int historyRegionMapsCount=mHistoryRegionsMaps.size();
					//remove current
					mHistoryRegionsMaps.remove(historyRegionMapsCount-1);
					//get the higher
					Map<String,Map<String,Object>> historyPlaceMap=mHistoryRegionsMaps.get(mHistoryRegionsMaps.size()-1);
					mCGVRegions.setData(historyPlaceMap);
					
					showDistricts();
				}
			}
        });
        
        
		Map<String,Map<String,Object>> historyPlaceMap=new HashMap<String,Map<String,Object>>();
		historyPlaceMap.put(provincesHigherKey, provinceGroup);
		mHistoryRegionsMaps.add(historyPlaceMap);
		
		showDistricts();
	}
	
	protected void loadDistrictRegions(String higherKey,List<Place> districts)
	{
		if(districts!=null && districts.size()>=0)
		{
			// Only the newly fetched group is shown; earlier levels survive only in the history
			// stack.
			mRegionsMap.clear();
			Map<String,Object> districtGroup=new HashMap<String,Object>();
			for(Place district : districts)
        	{
        		if(district!=null)
	        		districtGroup.put(district.getCode(), district);
        	} 
			mRegionsMap.put(higherKey, districtGroup);
			
			mCGVRegions.setData(mRegionsMap);
			
			Map<String,Map<String,Object>> historyPlaceMap=new HashMap<String,Map<String,Object>>();
			historyPlaceMap.put(higherKey, districtGroup);
			mHistoryRegionsMaps.add(historyPlaceMap);
			
			showDistricts();
		}
	}
	
	/**
	 * Hook called with the region tapped at the deepest level; it does nothing here.
	 */
	protected void onRegionSelected(Place district)
	{
		
	}
	
	protected void prompt(String prompt)
	{
		if (mToast != null)
			mToast.setText(prompt);
		else
			mToast = Toast.makeText(mContext, prompt, Toast.LENGTH_LONG);
		mToast.show();
	}
	
	protected void showLoading()
	{
		mRLLoading.setVisibility(RelativeLayout.VISIBLE);
		mTLException.setVisibility(TableLayout.GONE);
		mCGVRegions.setVisibility(ContentGroupsView.GONE);
		mTVHigherRegion.setVisibility(TextView.GONE);
	}
	
	protected void showException()
	{
		mLoaded=false;
		
		mRLLoading.setVisibility(RelativeLayout.GONE);
		mTLException.setVisibility(TableLayout.VISIBLE);
		mCGVRegions.setVisibility(ContentGroupsView.GONE);
		mTVHigherRegion.setVisibility(TextView.GONE);
	}
	
	protected void showDistricts()
	{
		mLoaded=true;
		
		mRLLoading.setVisibility(RelativeLayout.GONE);
		mTLException.setVisibility(TableLayout.GONE);
		mCGVRegions.setVisibility(ContentGroupsView.VISIBLE);
		
		// The higher-region button is shown only when there is a level to go back to.
		if(mHistoryRegionsMaps.size()<=1)
		{
			mTVHigherRegion.setVisibility(TextView.GONE);
		}
		else
		{
			mTVHigherRegion.setVisibility(TextView.VISIBLE);
		}
	}
	
	/**
	 * Also cancels any visible toast so it does not outlive the dialog.
	 */
	@Override
	public void dismiss() 
	{
		super.dismiss();
		
		if(mToast!=null)
			mToast.cancel();
	}
}
