/*
 * Shows one level of an area hierarchy as a single list of sub-areas followed by vehicles, built
 * from JSON fetched from the URL in the launching intent, or from the area list for code "-1" when
 * none is given. onResume starts the fetch on a worker thread, which fills mAreaInfo, mCarInfo and
 * the shared items list and then posts messages to mHandler. The handler closes the progress
 * dialog and installs a new MyListAdapter on the main thread. Every checkbox reads and writes the
 * selected flag (1 or 0) held on the shared AreaInfo and CarInfo objects, so the select-all box,
 * the row boxes and getSelectedCarItems all see one state. Tapping an area opens another instance
 * of this activity for that area, and tapping a vehicle opens a popup that starts
 * TracksPlayActivity.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.web.WebClient;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaAndCarList extends Activity 
{
	private Context mContext = null;
	private static final String TAG = "-----" + AreaAndCarList.class.getSimpleName() + "-----";
	/**
	 * Used as the heading whenever the downloaded root area name is null or blank.
	 */
	private String mCurGroup; //地区的名称
	/**
	 * Request URL for this level's data, taken from the intent extra "url_append" or built in
	 * onCreate when that extra is absent.
	 */
	private String mUrlAppend;
	private String mUserName = "test"; //由登录名称传来的用户名称
	
	private GpsTitleBar mTitleBar;
	private TextView mGroupTitle;
	private ListView mExpandList;
	private CheckBox mAllSelectedBtn;
	private MyListAdapter mAdapter;
	
	private int mWinWidth;
	private int mWinHeight;
	/**
	 * Backing list for MyListAdapter, read live by getCount and getView; download and restore both
	 * append all areas before any cars, so areas always come first.
	 */
	private ArrayList<Child> items = new ArrayList<Child>();
	
	ProgressDialog mCarListPro;
	/**
	 * Non-null once this instance has started a download; onResume checks it so a second resume
	 * during a download only re-shows the dialog and does not start another fetch.
	 */
	Thread thread ;
	
	String mLoginTimeout = "";
	private GPSClientSettings mSettings = null;
	/**
	 * Set from the intent extra "is_selected", which is 1 when the parent area's row was checked;
	 * copied onto every downloaded row and onto the select-all box in onResume.
	 */
	private boolean mGroupSelected = false; //地区是否全选
	
	private String mRootAreaName; //根地区名称
	private JSONArray mAreasJsonArray; //JSON中传来的地区数组
	private JSONArray mCarsJsonArray;  //JSON中传来的车辆数组
	private ArrayList<AreaInfo> mAreaInfo = new ArrayList<AreaInfo>();
	private ArrayList<CarInfo> mCarInfo = new ArrayList<CarInfo>();
	
	/**
	 * Stays true until FINISH_CAR_LIST_MSG is handled, and goes through the saved Bundle so a
	 * recreated activity with finished data skips the fetch.
	 */
	private boolean mNeedDownload = true;  //下载车辆区域数据
	/**
	 * Set only on network errors; a JSON error leaves it null, so the generic no-area-data text is
	 * shown instead.
	 */
	private String mDownloadError = null;  //下载失败的提示
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		
		mContext = this;
		mSettings = new GPSClientSettings(this);
		mLoginTimeout = mContext.getResources().getString(R.string.login_timeout);
		
		setContentView(R.layout.gps_manager_main);
		mUserName = mSettings.getLoginName();
		// Must follow setContentView because it looks up views, and it also starts the thread that
		// fetches the vehicle limit.
		findViews();
		
		// Reads the level's display name, data URL and the parent's selection state from the
		// extras.
		mCurGroup = getIntent().getExtras().getString("group_name");
		mUrlAppend = getIntent().getExtras().getString("url_append");
		mGroupSelected = (getIntent().getExtras().getInt("is_selected") == 1)? true : false;
		if (mUrlAppend == null || mUrlAppend.equals("")) 
		{
			ConstantTool consTool = new ConstantTool();
			// The code "-1" is passed to the same URL builder that the area rows use with a real
			// area code.
			mUrlAppend = consTool.getCarAreaUrl(mContext, "-1");
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) 
	{
		super.onRestoreInstanceState(inState);
		//恢复数据
		mNeedDownload = inState.getBoolean("need_down");
		// Restoring runs after onCreate and before onResume, so the heading and rows rebuilt here
		// are kept only when the saved flag says the download had finished.
		mRootAreaName = inState.getString("root_name");
		if(mRootAreaName == null || mRootAreaName.trim().equals(""))
		{
			mGroupTitle.setText(mCurGroup);
		}
		else
		{
			mGroupTitle.setText(mRootAreaName);
		}
		// These are the lists written by onSaveInstanceState; rebuilding items from them keeps the
		// areas-then-cars order the adapter expects.
		mAreaInfo = inState.getParcelableArrayList("areas");
		mCarInfo = inState.getParcelableArrayList("cars");
		
		for(int i = 0; i < mAreaInfo.size(); i++)
		{
			items.add(new Child(ConstantTool.AREA_ITEM_TYPE, mAreaInfo.get(i)));
		}
		for(int j = 0; j < mCarInfo.size(); j++)
		{
			items.add(new Child(ConstantTool.CAR_ITEM_TYPE, mCarInfo.get(j)));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		//保存地区，车辆和是否下载数据的状态
		outState.putBoolean("need_down", mNeedDownload);
		outState.putString("root_name", mRootAreaName);
		outState.putParcelableArrayList("areas", mAreaInfo);
		outState.putParcelableArrayList("cars", mCarInfo);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.i(TAG, "onResume");
		
		if(mGroupSelected)
		{
			// CompoundButton fires its listener only when the state actually changes, and the
			// select-all listener then rewrites every row's flag to match.
			mAllSelectedBtn.setChecked(true);
		}
		else
		{
			mAllSelectedBtn.setChecked(false);
		}
		
		if(mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
		
		if(mExpandList != null)
		{
			mExpandList.invalidate();
		}
		
		// Three cases: no fetch started yet, so show the dialog and start one; fetch still
		// running, so show only the dialog; data already loaded, so attach a fresh adapter.
		if(mNeedDownload && thread == null)
		{
			Message proMsg = new Message();
			proMsg.what = ConstantTool.SET_CAR_PRO_MSG;
			mHandler.sendMessage(proMsg);
			
			// Empties the lists in place so the worker appends to empty lists rather than to
			// restored rows.
			clearData(); //恢复的可能是下载未完时保存的部分数据
			thread = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					getAreasAndCars(mUrlAppend);
				}
			});
			thread.start();
		}
		else if(mNeedDownload)
		{
			//下载还未结束：重新显示进度框，下载结束后再显示列表
			Message proMsg = new Message();
			proMsg.what = ConstantTool.SET_CAR_PRO_MSG;
			mHandler.sendMessage(proMsg);
		}
		else
		{
			mAdapter = new MyListAdapter(mContext);
			mExpandList.setAdapter(mAdapter);
		}
		
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// The dialog belongs to this window, so it is dismissed here; onResume shows a new one if
		// the download is still pending.
		if(mNeedDownload && mCarListPro!= null)
		{
			mCarListPro.dismiss();
			mCarListPro = null;
		}
	}

	
	/**
	 * 从网络获取根地区，地区，车辆信息
	 */
	private void getAreasAndCars(String appendUrl)
	{
		// Runs on the worker thread started in onResume, and every result reaches the views only
		// through mHandler messages.
		Log.i("GPS_URL", "url:" + appendUrl);
		WebClient client = new WebClient(appendUrl);
		try 
		{
			JSONObject jsonObject = client.getByJson();
			Log.i(TAG, "names:" + jsonObject.names());
			
			// The value is not used, but getBoolean throws JSONException when the key is missing
			// or not boolean, which skips all parsing below.
			jsonObject.getBoolean("isSuccess"); // 成功标志
			String cmdError = jsonObject.getString("CmdError"); // 错误标识
			// A timeout reply only posts a toast; parsing continues with whatever keys the reply
			// holds.
			if (cmdError.equals(mLoginTimeout)) 
			{
				Message msg = new Message();
				msg.what = ConstantTool.LOGIN_TIMEOUT;
				mHandler.sendMessage(msg);
			}
			
			//获取根地区名称
			mRootAreaName = jsonObject.getString("rootAreaName"); // 总地区名
			
			//获取部分地区数组信息
			mAreasJsonArray = jsonObject.getJSONArray("Areas"); // 地区
			// Each area becomes one AreaInfo that is added to both mAreaInfo and items, so a
			// checkbox change made through items also shows up in the saved list.
			for(int i = 0; i < mAreasJsonArray.length(); i++)
			{
				JSONObject jsonItem = (JSONObject)mAreasJsonArray.opt(i);
				AreaInfo areaInfo = new AreaInfo(jsonItem.getString("AreaId"), 
						                         jsonItem.getString("AreaCode"), 
						                         jsonItem.getString("AreaName"));
				// A checked parent makes every child row start checked; for example, opening a
				// checked area with 3 sub-areas and 5 vehicles gives 8 checked rows.
				areaInfo.setSelected((mGroupSelected)? 1 : 0);
				mAreaInfo.add(areaInfo);
				
				items.add(new Child(ConstantTool.AREA_ITEM_TYPE, areaInfo));
			}
			
			//车辆ID,车辆名称,车辆型号,SIM卡号码,所属地区ID,车辆类型
			mCarsJsonArray = jsonObject.getJSONArray("Cars"); // 车辆
			// Vehicles are appended after all areas, and every field is required, so a missing key
			// throws and drops the remaining rows.
			for(int j = 0; j < mCarsJsonArray.length(); j++)
			{
				JSONObject jsonItem = (JSONObject)mCarsJsonArray.opt(j);
				CarInfo carInfo = new CarInfo(jsonItem.getString("CarId"), 
											  jsonItem.getString("CarNum"), 
											  jsonItem.getString("CarType"), 
											  jsonItem.getString("SimNum"), 
											  jsonItem.getString("AreaCode"), 
											  jsonItem.getInt("IconType"));
				carInfo.setSelected((mGroupSelected)? 1 : 0);
				mCarInfo.add(carInfo);
				
				items.add(new Child(ConstantTool.CAR_ITEM_TYPE,carInfo));
			}
			
			Log.i(TAG, "root names:" + mRootAreaName + " area:" 
					+ mAreasJsonArray + " cars:" + mCarsJsonArray);
			
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
			mDownloadError = "访问服务器失败";
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			mDownloadError = "访问服务器失败";
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
    	// Sent on success and on every caught failure, so the dialog is always closed and the
    	// heading always set.
    	Message proMsg = new Message();
		proMsg.what = ConstantTool.FINISH_CAR_LIST_MSG;
		mHandler.sendMessage(proMsg);
	}
	
	/**
	 * Created as a field of the activity, so it is bound to the main thread's looper and may
	 * update views, which the worker threads do not touch directly.
	 */
	private Handler mHandler = new Handler() 
	{
		public void handleMessage(android.os.Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
			//Toast提示
			case ConstantTool.LOGIN_TIMEOUT:
				Toast.makeText(mContext, 
						       mContext.getResources().getString(R.string.login_timeout_again), 
						       Toast.LENGTH_LONG).show();
				break;
				
			// 显示下载进度框
			case ConstantTool.SET_CAR_PRO_MSG:	
				// A new dialog is built on each request and replaces the field, which onPause and
				// REFRESH_CAR_LIST later dismiss and clear.
				mCarListPro = new ProgressDialog(mContext);
				mCarListPro.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mCarListPro.setIcon(0);
				mCarListPro.setTitle(mContext.getResources().getString(R.string.download_car_area_data));
				mCarListPro.show();
				break;
				
			// 下载结束，更新标题并检查数据是否为空
			case ConstantTool.FINISH_CAR_LIST_MSG:
				// Once set, onResume and saved state no longer trigger a download.
				mNeedDownload = false;
				
				if(mRootAreaName == null || mRootAreaName.trim().equals(""))
				{
				    mGroupTitle.setText(mCurGroup);
				}
				else
				{
					mGroupTitle.setText(mRootAreaName);
				}
				
				// With no rows at all the activity shows the stored error or the no-data text and
				// closes itself; the refresh message below is still queued.
				if(items == null || items.size() == 0)
				{
					Toast.makeText(mContext, (mDownloadError != null)? mDownloadError : getResources().getString(R.string.no_area_data), 
							       Toast.LENGTH_LONG).show();
					mNeedDownload = false;
					finish();
				}
				
				// The dialog close and adapter setup are posted as a separate message, so they run
				// after this handler call returns.
				Message refreshMsg = new Message();
				refreshMsg.what = ConstantTool.REFRESH_CAR_LIST;
				mHandler.sendMessage(refreshMsg);
				break;
				
			// 关闭进度框并刷新列表
			case ConstantTool.REFRESH_CAR_LIST:
				if(mCarListPro != null)
				{
					mCarListPro.dismiss();
					mCarListPro = null;
				}
				// A new adapter reads items directly, so it shows whatever the worker appended.
				mAdapter = new MyListAdapter(mContext);
				mExpandList.setAdapter(mAdapter);
				break;
				
			// 显示最多选中车辆数
			case 119:
				((TextView)findViewById(R.id.car_selected_count)).setText("友情提醒：最多可以实时显示" + msg.arg1 + "辆车！");
				break;
				
			default:
				break;
			}
		};
	};
	
	/**
	 * 清除所有数据
	 */
	private void clearData()
	{
		// Clears the lists in place and keeps the same list objects, so the items, mAreaInfo and
		// mCarInfo references held elsewhere stay valid.
		if(mRootAreaName != null)
		{
			mRootAreaName = null;
		}
		
		if(mAreaInfo != null && mAreaInfo.size() != 0)
		{
			mAreaInfo.clear();
		}
		
		if(mCarInfo != null && mCarInfo.size() != 0)
		{
			mCarInfo.clear();
		}
		
		if(items != null && items.size() != 0)
		{
			items.clear();
		}
	}
	
	/**
	 * 得到选中的车辆和地区列表
	 */
	
	ArrayList<CarInfo> mSelectedCarItems = new ArrayList<CarInfo>();
	ArrayList<AreaInfo> mSelectedAreaItems = new ArrayList<AreaInfo>();
	/**
	 * Rebuilds both selected lists from scratch by scanning items for rows whose flag is 1; it
	 * runs on the thread started by the title bar button.
	 */
	private void getSelectedCarItems()
	{
		if(mSelectedAreaItems != null)
		{
			mSelectedAreaItems.clear();
		}
		if(mSelectedCarItems != null)
		{
			mSelectedCarItems.clear();
		}
		
		for(int i = 0; i < items.size(); i ++)
		{
			if(items.get(i).getChildType() == ConstantTool.AREA_ITEM_TYPE)
			{
				if(((AreaInfo)(items.get(i).getChildInfo())).getSelected() == 1)
				{
					mSelectedAreaItems.add((AreaInfo)(items.get(i).getChildInfo()));
				}
			}
			else if(items.get(i).getChildType() == ConstantTool.CAR_ITEM_TYPE)
			{
				if(((CarInfo)(items.get(i).getChildInfo())).getSelected() == 1)
				{
					mSelectedCarItems.add((CarInfo)(items.get(i).getChildInfo()));
				}
			}
		}
	}
	
	private void findViews() 
	{
		// The screen size is handed to the title bar for its layout.
		Display display = getWindowManager().getDefaultDisplay();
		mWinWidth = display.getWidth();
		mWinHeight = display.getHeight();
		if(mUserName == null || mUserName.equals(""))
		{
			// When no login name is stored, the user name shown in the title comes from a string
			// resource formatted with a fixed argument.
			mUserName = getResources().getString(R.string.car_master, "Marry");
		}
		mTitleBar = (GpsTitleBar)findViewById(R.id.car_lists_title_bar);
		mTitleBar.setBarTitle(mContext.getResources().getString(R.string.title_bar_car_lists, mUserName));
		mTitleBar.setBarTrackBtnVisible(View.VISIBLE);
		mTitleBar.setWidthAndHeight(mWinWidth, mWinHeight);
		
		Button trackBtn = (Button)mTitleBar.findViewById(R.id.track_play_and_set);
		mTitleBar.setBarTrackBtnText("实时显示");
		//实时显示选中的地区和车辆
		if(trackBtn != null)
		{
			// Each tap collects the checked areas and vehicles on a new thread, then opens
			// TracksPlayActivity in real-time mode with the download flag set.
			trackBtn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					new Thread(new Runnable() 
					{
						public void run() 
						{
							getSelectedCarItems();
							Intent intent = new Intent();
							intent.setClass(AreaAndCarList.this, TracksPlayActivity.class);
							Bundle bundle = new Bundle();
							bundle.putParcelableArrayList("SelectedAreaItems", mSelectedAreaItems);
							bundle.putParcelableArrayList("SelectedCarItems", mSelectedCarItems);
							bundle.putBoolean("real_time_show_car", true);
							bundle.putBoolean("download", true);
							intent.putExtras(bundle);
							startActivity(intent);										
						}
					}).start();
				}
			});
		}
		
		mGroupTitle = (TextView)findViewById(R.id.group_title);
		mExpandList = (ListView)findViewById(R.id.expand_list);
		
		//最多选中车辆数从网络获取，不能在主线程中访问网络
		new Thread(new Runnable() 
		{
			public void run() 
			{
				Message countMsg = new Message();
				countMsg.what = 119;
				countMsg.arg1 = getMaxCarCountSelected();
				mHandler.sendMessage(countMsg);
			}
		}).start();
		
		mAllSelectedBtn = (CheckBox)findViewById(R.id.selected_more_btn);
		// Sets every row's flag to the box state and then redraws. Before the first adapter exists
		// mAdapter is null, so the redraw call throws and is logged, but the flags are already
		// updated and a later adapter will show them.
		mAllSelectedBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				try
				{
					for(int i = 0; i < items.size(); i++)
					{
						if(items.get(i).getChildType() == ConstantTool.AREA_ITEM_TYPE)
						{
							AreaInfo areaInfo = (AreaInfo)(items.get(i).getChildInfo());
							areaInfo.setSelected(isChecked ? 1 : 0);
						}
						else if(items.get(i).getChildType() == ConstantTool.CAR_ITEM_TYPE)
						{
							CarInfo carInfo = (CarInfo)(items.get(i).getChildInfo());
							carInfo.setSelected(isChecked ? 1 : 0);
						}
					}
					mAdapter.notifyDataSetChanged();
					mExpandList.invalidate();
				}
				catch(Exception e)
				{
					Log.i("AreaAndCarList", "Exception:" + e.toString());
				}
			}
		});
	}
	
	/**
	 * Blocking request for the highest number of vehicles that can be shown at once; any failure
	 * during the request or parsing leaves the value at 1000.
	 */
	private int getMaxCarCountSelected()
	{
		int maxCarCount = 1000;
		
		ConstantTool consTool = new ConstantTool();
		String maxCarCountSelectedUrl = consTool.getMaxCarCountSelectedUrl(mContext, ConstantTool.OS_ANDROID);
		WebClient client = new WebClient(maxCarCountSelectedUrl); //地址
		try
		{
			JSONObject jsonObject = client.getByJson();
			Log.i(TAG, "max car count names:" + jsonObject.names());
			maxCarCount = jsonObject.getInt("MaxCarCountSelected");	
		}
		catch(Exception e)
		{
			maxCarCount = 1000; //最大选中车辆数
		}
		
		return maxCarCount;
	}
	
	/**
	 * 得到车辆和地区列表集合
	 */
	public class MyListAdapter extends BaseAdapter implements ViewTreeObserver.OnPreDrawListener
	{
		private LayoutInflater mInflater;
		/**
		 * Shared across getView calls; each call points it at the holder of the row being bound
		 * before using it.
		 */
		private ViewHolder mHolder;
		PopupWindow popupWindow = null;
		private Bitmap bitmap;
		private String name;

		public MyListAdapter(Context context) 
		{
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() 
		{
			return items.size();
		}

		public Object getItem(int position) 
		{
			return items.get(position);
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final int curPos = position;
			
			// Inflates a row and caches its child views only when there is no recycled view;
			// otherwise it reuses the views cached in the tag.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.car_list_item, null);
				mHolder = new ViewHolder();
				mHolder.itemIconType = (ImageView) convertView.findViewById(R.id.child_icon_type);
				mHolder.itemName = (TextView) convertView.findViewById(R.id.child_name);
				mHolder.itemSelected = (CheckBox) convertView.findViewById(R.id.child_selected);
				convertView.setTag(mHolder);
			} 
			else 
			{
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			// The listener is replaced before setChecked is called below, so the state change on a
			// recycled view updates this row's object and not the row the view showed before.
			mHolder.itemSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					if(items.get(curPos).getChildType() == ConstantTool.AREA_ITEM_TYPE)
					{								
						AreaInfo areaInfo = (AreaInfo)(items.get(curPos).getChildInfo());
						areaInfo.setSelected((isChecked == true)? 1 : 0);
					}
					else if(items.get(curPos).getChildType() == ConstantTool.CAR_ITEM_TYPE)
					{
						CarInfo carInfo = (CarInfo)(items.get(curPos).getChildInfo());
						carInfo.setSelected((isChecked == true)? 1 : 0);
					}
				}
			});
			
			// An area row shows the area icon and its name, and a vehicle row shows the car icon
			// and its number; the checkbox mirrors the object's flag.
			if(items.get(position).getChildType() == ConstantTool.AREA_ITEM_TYPE)
			{
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.area_type_1);
				name = ((AreaInfo)(items.get(position).getChildInfo())).getAreaName();
				AreaInfo areaInfo = (AreaInfo)(items.get(curPos).getChildInfo());
				areaInfo.setSelected(areaInfo.getSelected());
				mHolder.itemSelected.setChecked((areaInfo.getSelected() == 1));
			}
			else if(items.get(position).getChildType() == ConstantTool.CAR_ITEM_TYPE)
			{
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car_type);
				name = ((CarInfo)(items.get(position).getChildInfo())).getCarNum();
				CarInfo carInfo = (CarInfo)(items.get(curPos).getChildInfo());
				carInfo.setSelected(carInfo.getSelected());
				mHolder.itemSelected.setChecked((carInfo.getSelected() == 1)? true : false);
			}
			mHolder.itemIconType.setImageBitmap(bitmap);
			mHolder.itemName.setText(name);
			
			//显示下级地区或车辆信息
			mHolder.itemName.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if(items.get(curPos).getChildType() == ConstantTool.AREA_ITEM_TYPE)
					{
						ConstantTool consTool = new ConstantTool();
						String urlAppend = consTool.getCarAreaUrl(mContext, 
								((AreaInfo)(items.get(curPos).getChildInfo())).getAreaCode());	
						
						Intent intent = new Intent();
						intent.setClass(mContext, AreaAndCarList.class);
						Bundle bundle =new Bundle();
						bundle.putString("url_append", urlAppend);
						bundle.putString("group_name", ((AreaInfo)(items.get(curPos).getChildInfo())).getAreaName());
						bundle.putInt("is_selected", ((AreaInfo)(items.get(curPos).getChildInfo())).getSelected());
						intent.putExtras(bundle);	
						startActivity(intent);										
				
					}
					else if(items.get(curPos).getChildType() == ConstantTool.CAR_ITEM_TYPE)
					{
						showCarInfoPopWin(((CarInfo)(items.get(curPos).getChildInfo())));
					}
				}
			});

			return convertView;
		}
		
		/**
		 * Returning false from a pre-draw listener cancels the drawing pass it is called for.
		 */
		@Override
		public boolean onPreDraw() 
		{
			return false;
		}

		/**
		 * Holds the three child views of a row so that findViewById runs only when a row is
		 * inflated.
		 */
		class ViewHolder 
		{
			ImageView itemIconType;
		    CheckBox itemSelected;
		    TextView itemName;
		}
		
		/**
		 * 弹出菜单，显示车辆实时位置和轨迹
		 * @param carInfo 车辆信息
		 */
		private void showCarInfoPopWin(final CarInfo carInfo)
		{
			View contentView = LayoutInflater.from(AreaAndCarList.this).inflate(R.layout.car_info_menu, null, false);
			// The popup is focusable, and the background drawable together with outside-touchable
			// lets a touch outside the popup close it; it is centered over the list's root layout.
			popupWindow = new PopupWindow(findViewById(R.id.car_list_main), 
					                      ViewGroup.LayoutParams.FILL_PARENT, 
					                      ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupWindow.setContentView(contentView);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAtLocation((TableLayout)findViewById(R.id.car_list_main), 
					                   Gravity.CENTER, 
					                   0, 0);
			
			((TextView)contentView.findViewById(R.id.car_info_title)).setText(carInfo.getCarNum());
			((TextView)contentView.findViewById(R.id.show_car_position)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					//实时监控车辆位置
					Intent intent = new Intent();
					// Real-time view of this one vehicle: the shared vehicle list is replaced by
					// this car alone, and the area list sent is whatever the last
					// getSelectedCarItems run left in it.
					intent.setClass(mContext, TracksPlayActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("real_time_show_car", true);
					bundle.putParcelableArrayList("SelectedAreaItems", mSelectedAreaItems);
					mSelectedCarItems.clear();
					mSelectedCarItems.add(carInfo);
					bundle.putParcelableArrayList("SelectedCarItems", mSelectedCarItems);
					bundle.putBoolean("download", true);
					intent.putExtras(bundle);
					startActivity(intent);											
				}
			});
			
			((TextView)contentView.findViewById(R.id.play_track_menu)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					//轨迹回放
					Intent intent = new Intent();
					// Track playback of this one vehicle, sending only this car, with the
					// real-time flag false.
					intent.setClass(mContext, TracksPlayActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("real_time_show_car", false);
					mSelectedCarItems.clear();
					mSelectedCarItems.add(carInfo);
					bundle.putParcelableArrayList("SelectedCarItems", mSelectedCarItems);
					bundle.putBoolean("download", true);
					intent.putExtras(bundle);
					startActivity(intent);											
				}
			});
		}
	}
}
