/*
 * A dialog that lets the user pick one entry from a fixed, grouped list of places, or tap a
 * separate text view. onCreate inflates the layout, builds a two-level map of group title to keyed
 * Place objects through initialPlaces, and passes that map to a ContentGroupsView, which renders
 * group titles and items. A click on an item whose data is a Place goes to onPlaceSet. Any other
 * item data shows a toast. A tap on the text view goes to onLocating. Both hooks are empty here,
 * so subclasses override them to act on the choice; the dialog never dismisses itself.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.starnetgps.gis.android.ui.ContentGroupsView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PlaceSettingDialog extends GPSClientDialog
{
	/**
	 * Stored by every constructor so that the toast in onCreate can be built later from the same
	 * context.
	 */
	protected Context mContext = null;
	
	protected TextView        mTVLocating  = null;
	
	/**
	 * Group title mapped to an inner map of key to item data; filled by initialPlaces and read by
	 * mCGVPlaces.
	 */
	protected Map<String, Map<String, Object>>  mPlaces    = null;
	protected ContentGroupsView                 mCGVPlaces = null;
	
	/**
	 * Created lazily on the first invalid click and then reused, so later clicks only change its
	 * text.
	 */
	protected Toast  mToast = null;
	
	public PlaceSettingDialog(Context context)
	{
		super(context);
		mContext = context;
	}
	
	public PlaceSettingDialog(Context context, int theme)
	{
		super(context, theme);
		mContext = context;
	}
	
	public PlaceSettingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		mContext = context;
	}
	
	/**
	 * The order matters: setContentView must come before any findViewById, and initialPlaces must
	 * run before setData, or the view receives a null map.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setTitle("请选择城市");
		
		setContentView(R.layout.place_setting_view);
		
		// Null if the inflated layout has no such id, in which case the listener call below
		// throws.
		mTVLocating = (TextView)findViewById(R.id.tvLocating);
		mTVLocating.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onLocating();
					}
				}
		);
		
		initialPlaces();
		
		mCGVPlaces = (ContentGroupsView)findViewById(R.id.cgvPlaces);
		mCGVPlaces.setGroupTitleViewID(R.layout.place_group_title);
		mCGVPlaces.setGroupTitleCaptionViewID(R.id.tvPlaceGroup);
		mCGVPlaces.setDataItemViewID(R.layout.place_item);
		mCGVPlaces.setDataItemCaptionViewID(R.id.tvPlace);
		mCGVPlaces.setData(mPlaces);
		mCGVPlaces.addOnItemClickListener(
				new ContentGroupsView.OnItemClickListener()
				{
					@Override
					public void onItemClick(View itemView, String key, Object data)
					{
						// Anything that is not a Place, including null, falls through to the toast
						// branch.
						if (data != null  &&  data instanceof Place)
						{
							onPlaceSet((Place)data);
						}
						else
						{
							// Reusing the existing Toast updates its text instead of making
							// another Toast object for each invalid tap.
							if (mToast != null)
							{
								mToast.setText("请选中有效的城市");
							}
							else
							{
								mToast = Toast.makeText(mContext, "请选中有效的城市", Toast.LENGTH_LONG);
							}
							mToast.show();
						}
					}
				}
		);
		
		// The window is sized after the content view is set: full width, height fitted to the
		// content, centred on screen.
		Window window = getWindow();
        window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
	}
	
	protected void initialPlaces()
	{
		// The outer HashMap defines no order for the groups. Each inner TreeMap orders its items
		// by key string. All keys here have the same length, so string order matches numeric
		// order, e.g. "101230110" sorts after "101230108".
		mPlaces = new HashMap<String, Map<String, Object>>();
		Map<String, Object> places = null;
		
		//福州
		places = new TreeMap<String, Object>();
		// Each Place is built from two strings, the second always equal to the key it is stored
		// under. Extending the list means keeping that pairing and the matching key.
		places.put("101230101", new Place("福州", "101230101"));
		places.put("101230102", new Place("闽清", "101230102"));
		places.put("101230103", new Place("闽侯", "101230103"));
		places.put("101230104", new Place("罗源", "101230104"));
		places.put("101230105", new Place("连江", "101230105"));
		places.put("101230107", new Place("永泰", "101230107"));
		places.put("101230108", new Place("平潭", "101230108"));
		places.put("101230110", new Place("长乐", "101230110"));
		places.put("101230111", new Place("福清", "101230111"));
		// The group title is the outer key that the view shows through the group title caption
		// view.
		mPlaces.put("福州地区", places);
		
		//厦门
		places = new TreeMap<String, Object>();
		places.put("101230201", new Place("厦门", "101230201"));
		places.put("101230202", new Place("同安", "101230202"));
		mPlaces.put("厦门地区", places);
		
		//宁德
		places = new TreeMap<String, Object>();
		places.put("101230301", new Place("宁德", "101230301"));
		places.put("101230302", new Place("古田", "101230302"));
		places.put("101230303", new Place("霞浦", "101230303"));
		places.put("101230304", new Place("寿宁", "101230304"));
		places.put("101230305", new Place("周宁", "101230305"));
		places.put("101230306", new Place("福安", "101230306"));
		places.put("101230307", new Place("柘荣", "101230307"));
		places.put("101230308", new Place("福鼎", "101230308"));
		places.put("101230309", new Place("屏南", "101230309"));
		mPlaces.put("宁德地区", places);
		
		//莆田
		places = new TreeMap<String, Object>();
		places.put("101230401", new Place("莆田", "101230401"));
		places.put("101230402", new Place("仙游", "101230402"));
		places.put("101230403", new Place("秀屿港", "101230403"));
		places.put("101230404", new Place("涵江", "101230404"));
		places.put("101230405", new Place("秀屿", "101230405"));
		places.put("101230406", new Place("荔城", "101230406"));
		places.put("101230407", new Place("城厢", "101230407"));
		mPlaces.put("莆田地区", places);
		
		//泉州
		places = new TreeMap<String, Object>();
		places.put("101230501", new Place("泉州", "101230501"));
		places.put("101230502", new Place("安溪", "101230502"));
		places.put("101230503", new Place("九仙山", "101230503"));
		places.put("101230504", new Place("永春", "101230504"));
		places.put("101230505", new Place("德化", "101230505"));
		places.put("101230506", new Place("南安", "101230506"));
		places.put("101230507", new Place("崇武", "101230507"));
		places.put("101230508", new Place("惠安", "101230508"));
		places.put("101230509", new Place("晋江", "101230509"));
		places.put("101230510", new Place("石狮", "101230510"));
		mPlaces.put("泉州地区", places);
		
		//漳州
		places = new TreeMap<String, Object>();
		places.put("101230601", new Place("漳州", "101230601"));
		places.put("101230602", new Place("长泰", "101230602"));
		places.put("101230603", new Place("南靖", "101230603"));
		places.put("101230604", new Place("平和", "101230604"));
		places.put("101230605", new Place("龙海", "101230605"));
		places.put("101230606", new Place("漳浦", "101230606"));
		places.put("101230607", new Place("诏安", "101230607"));
		places.put("101230608", new Place("东山", "101230608"));
		places.put("101230609", new Place("云霄", "101230609"));
		places.put("101230610", new Place("华安", "101230610"));
		mPlaces.put("漳州地区", places);
		
		//龙岩
		places = new TreeMap<String, Object>();
		places.put("101230701", new Place("龙岩", "101230701"));
		places.put("101230702", new Place("长汀", "101230702"));
		places.put("101230703", new Place("连城", "101230703"));
		places.put("101230704", new Place("武平", "101230704"));
		places.put("101230705", new Place("上杭", "101230705"));
		places.put("101230706", new Place("永定", "101230706"));
		places.put("101230707", new Place("漳平", "101230707"));
		mPlaces.put("龙岩地区", places);
		
		//三明
		places = new TreeMap<String, Object>();
		places.put("101230801", new Place("三明", "101230801"));
		places.put("101230802", new Place("宁化", "101230802"));
		places.put("101230803", new Place("清流", "101230803"));
		places.put("101230804", new Place("泰宁", "101230804"));
		places.put("101230805", new Place("将乐", "101230805"));
		places.put("101230806", new Place("建宁", "101230806"));
		places.put("101230807", new Place("明溪", "101230807"));
		places.put("101230808", new Place("沙县", "101230808"));
		places.put("101230809", new Place("尤溪", "101230809"));
		places.put("101230810", new Place("永安", "101230810"));
		places.put("101230811", new Place("大田", "101230811"));
		mPlaces.put("三明地区", places);
		
		//南平
		places = new TreeMap<String, Object>();
		places.put("101230901", new Place("南平", "101230901"));
		places.put("101230902", new Place("顺昌", "101230902"));
		places.put("101230903", new Place("光泽", "101230903"));
		places.put("101230904", new Place("邵武", "101230904"));
		places.put("101230905", new Place("武夷山", "101230905"));
		places.put("101230906", new Place("浦城", "101230906"));
		places.put("101230907", new Place("建阳", "101230907"));
		places.put("101230908", new Place("松溪", "101230908"));
		places.put("101230909", new Place("政和", "101230909"));
		places.put("101230910", new Place("建瓯", "101230910"));
		// Each call to initialPlaces replaces mPlaces with a new map. A view already given the old
		// map keeps it until setData is called again.
		mPlaces.put("南平地区", places);
	}
	
	/**
	 * Called from the click listener on mTVLocating. Empty here, so subclasses override it to
	 * supply the behaviour.
	 */
	protected void onLocating()
	{
		//do nothing
	}
	
	/**
	 * Receives the Place attached to the clicked item. The dialog neither closes nor stores the
	 * choice, so an override must do both if they are needed.
	 */
	protected void onPlaceSet(Place place)
	{
		//do nothing
	}
}
