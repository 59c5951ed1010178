/*
 * Shows the current positions of the cars passed in the launching Intent on a map. onCreate builds
 * the GPSMap inside the layout and sets up the title bar, whose track button opens PlayCarTracks.
 * Every onResume starts a background thread that fetches each selected car's current position once
 * and draws the cars it gets. onDestroy removes the drawn cars and releases the map.
 */
package com.telnevio.cwt.gis;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.stargis.android.gps.GPSMap;
import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.web.WebClient;

import java.util.ArrayList;

import org.json.JSONObject;
import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapViewMode;

public class ShowCarPosition extends MapActivity {
	private GPSMap mGpsMap;

	private TableLayout mGpsMainLayout;
	private Button mTrackBtn;
	private GPSClientSettings mSettings = null;
	
	private ArrayList<CarInfo> mCarInfos = new ArrayList<CarInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_car_position);
		// The list comes from the "SelectedItems" extra and replaces the empty default; it is null
		// if the extra is missing, which onResume guards against.
		mCarInfos = this.getIntent().getParcelableArrayListExtra("SelectedItems");

		try {
			// The map is created with a fixed view mode and fixed starting values. If creation
			// fails, the error is only logged, initView does not run and mGpsMap may stay null.
			mGpsMap = new GPSMap(this,
					MapViewMode.GOOGLEMAPS_TILE_DOWNLOAD, 119.300000, 26.030000, 13);
			
			mGpsMainLayout = (TableLayout) findViewById(R.id.car_pos_gps_main);
			mGpsMainLayout.addView(mGpsMap);
			
			initView();
			
		} catch (OutOfMemoryError e) {
			Log.e("ShowCarPosition", "OutOfMemoryError");
		} catch (Exception e) {
			Log.e("ShowCarPosition", "Failed Create Gps Map: " + e.toString());
		}
	}
	
	private void initView() {
	    mSettings = new GPSClientSettings(this);
	    
        Display display = getWindowManager().getDefaultDisplay();
        int winWidth = display.getWidth();
        int winHeight = display.getHeight();
        
        GpsTitleBar titleBar = (GpsTitleBar) findViewById(R.id.car_pos_bar_title);
        
        // The title includes the saved login name so the user can see which account the cars
        // belong to.
        titleBar.setBarTitle("实时显示" + "(" + mSettings.getLoginName() + ")");
        titleBar.setBarTrackBtnVisible(View.VISIBLE);
        titleBar.setWidthAndHeight(winWidth, winHeight);

        mTrackBtn = (Button) titleBar.findViewById(R.id.track_play_and_set);
        titleBar.setBarTrackBtnText("轨迹播放");

        // The track button opens PlayCarTracks without extras; the lookup result is checked
        // because the title bar may not contain that view.
        if (mTrackBtn != null) {
            mTrackBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(ShowCarPosition.this, PlayCarTracks.class);
                    startActivity(intent);
                }
            });
        }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // A new fetch thread is started on every resume, so returning to the screen refreshes the
	    // positions once more.
	    if (mCarInfos != null && mCarInfos.size() > 0) {
	        showCarInRealTime();
	    }
	}
	
    private void showCarInRealTime() {
        new Thread(new Runnable() {
            public void run() {
                ConstantTool consTool = new ConstantTool();

                // Cars are handled one after another. An exception for one car is logged and the
                // loop continues, so with two cars where the first request throws, the second is
                // still drawn.
                for (int i = 0; i < mCarInfos.size(); ++i) {
                    CarInfo carInfo = mCarInfos.get(i);
                    String carInfoUrl = consTool.getCarCurPositionUrl(ShowCarPosition.this, carInfo.getCarId(), ConstantTool.GOOGLE_MAP);

                    WebClient client = new WebClient(carInfoUrl);
                    try {
                        JSONObject jsonObject = client.getByJson();
                        if (jsonObject != null) {
                            // 判断是否查询成功
                            boolean isSuccess = jsonObject.getBoolean("isSuccess");
                            jsonObject.getString("CmdError");

                            // 查询成功
                            if (isSuccess == true) {
                                // 获取车辆信息
                                CarCurPositionInfo carCurPosInfo = new CarCurPositionInfo();
                                carCurPosInfo.setMileage(jsonObject.getLong("DistanceDiff"));
                                carCurPosInfo.setAddress(jsonObject.getString("Address"));
                                carCurPosInfo.setCarNum(jsonObject.getString("CarNum"));
                                carCurPosInfo.setDirect(jsonObject.getInt("Direct"));
                                carCurPosInfo.setAccOn(jsonObject.getBoolean("IsAcc"));
                                carCurPosInfo.setGpsSignal(jsonObject.getBoolean("HasGpsSignal"));
                                carCurPosInfo.setGpsTime(jsonObject.getString("GpsTime"));
                                carCurPosInfo.setLatitude(jsonObject.getDouble("Latitude"));
                                carCurPosInfo.setLongitude(jsonObject.getDouble("Longitude"));
                                carCurPosInfo.setSpeed(jsonObject.getInt("Speed"));
                                carCurPosInfo.setTranSport(jsonObject.getBoolean("IsTranSport"));

                                // The map may be null when its creation failed in onCreate;
                                // positions are then fetched but not drawn.
                                if (mGpsMap != null) {
                                    mGpsMap.showCar(carCurPosInfo.getCarNum(), carCurPosInfo.getLongitude(), carCurPosInfo.getLatitude(), carCurPosInfo
                                            .getDirect(), 1, true, "", 1, 1, true, carCurPosInfo.getAccOn(), carCurPosInfo.getGpsSignal(), carInfo.getCarId());
                                }

                            }
                        }
                    } catch (Exception e) {
                        Log.i("", "Exception:"+ e.toString());
                    }
                }
            }
        }).start();
    }
  
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cars are removed before the map is released, and both are skipped if the map was never
		// created.
		if (mGpsMap != null) {
		    mGpsMap.deleteAllCar();
		    mGpsMap.release();
		}
	}
}
