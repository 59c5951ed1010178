package org.mapsforge.android.maps;

import android.app.Activity;

/**
 * 代替旧版 mapsforge 地图库（0.2 版接口）的 org.mapsforge.android.maps.MapActivity：
 * 放置地图视图的Activity的基类。本替代品的地图视图没有后台线程和瓦片缓存要随Activity暂停或销毁，
 * 所以生命周期全部沿用Activity
 */
public abstract class MapActivity extends Activity {
}
