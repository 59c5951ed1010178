/*
 * Shows a map activity for track playback. onCreate inflates the layout, creates a GPSMap, adds it
 * to a TableLayout and then sets up the title bar through initView. initView titles the bar with
 * the login name from GPSClientSettings and wires the bar's track button to open ShowCarPosition.
 * onDestroy clears cars from the map and releases it when one was created.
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

import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapViewMode;

public class PlayCarTracks extends MapActivity {

    private Button mTrackBtn;
    
    private GPSMap mGpsMap;

    private TableLayout mGpsMainLayout;

    private GPSClientSettings mSettings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_car_tracks);

        // Any OutOfMemoryError or Exception here is only logged. The activity stays open without a
        // map, and initView is skipped, so the title and button listener are never set.
        try {
            mGpsMap = new GPSMap (this, MapViewMode.GOOGLEMAPS_TILE_DOWNLOAD, 119.3, 26.03, 13);
            mGpsMainLayout = (TableLayout)findViewById(R.id.car_tracks_gps_main);
            mGpsMainLayout.addView(mGpsMap);
            
            initView();
        } catch(OutOfMemoryError e) {
            Log.e("PlayCarTracks", "OutOfMemoryError");
        } catch(Exception e) {
            Log.e("PlayCarTracks", "Failed Create Gps Map: " + e.toString());
        }
    }

    private void initView() {
        mSettings = new GPSClientSettings(this);

        Display display = getWindowManager().getDefaultDisplay();
        int winWidth = display.getWidth();
        int winHeight = display.getHeight();

        GpsTitleBar titleBar = (GpsTitleBar)findViewById(R.id.car_tracks_bar_title);
        titleBar.setBarTitle("轨迹播放" + "("+mSettings.getLoginName() + ")");
        titleBar.setBarTrackBtnVisible(View.VISIBLE);
        titleBar.setWidthAndHeight(winWidth, winHeight);
        mTrackBtn = (Button)titleBar.findViewById(R.id.track_play_and_set);
        titleBar.setBarTrackBtnText("实时显示");
        if (mTrackBtn != null) {
            mTrackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(PlayCarTracks.this, ShowCarPosition.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // mGpsMap is null when its constructor failed, so cleanup is skipped then; cars are
        // removed before the map is released.
        if (mGpsMap != null) {
            mGpsMap.deleteAllCar();
            mGpsMap.release();
        }
    }
}
