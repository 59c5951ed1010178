/*
 * Turns short taps on the map into the points of a region the user draws. Nothing happens until
 * install() creates the region container; until then onTapEvent, clear and unInstall do nothing.
 * ACTION_DOWN records the time and screen position of the press. ACTION_UP counts the gesture as a
 * tap only if it was quick and barely moved, then converts the pixel to a geographic point through
 * the projection and adds it to the container's region. While the region holds fewer than four
 * points, one reused Toast asks the user for the next point.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.stargis.android.gps.Adjuster;
import com.stargis.android.gps.TouchTool;

import java.util.List;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.Overlay;
import org.mapsforge.android.maps.Projection;

/**
 * <p/>
 * 自定义区域绘制工具
 */
public class CustomRegionTool implements TouchTool
{
    /**
     * 吐丝提示对象
     */
    protected Toast mToast = null;
    /**
     * 程序上下文
     */
    private Context context = null;
    /**
     * 地图视图对象中的图层集对象
     */
    private List<Overlay> maplays = null;
    /**
     * 纠偏对象
     */
    private Adjuster adjuster = null;
    /**
     * 地址投影对象
     */
    private Projection projection = null;
    /**
     * 区域容器对象，在地图上绘制区域对象，并负责区域信息的管理
     */
    protected CustomRegionContainer mCustomRegionContainer = null;
    /**
     * 上一个MotionDown事件触发的时间戳
     */
    private long preMotionDownTime = -1;
    /**
     * 上一个MotionDown事件触发的X坐标
     */
    private double preX = Double.NaN;
    /**
     * 上一个MotionDown事件触发的Y坐标
     */
    private double preY = Double.NaN;
    /**
     * 定位经纬度坐标对象
     */
    private GeoPoint location = null;

    /**
     * 初始化自定义区域工具
     *
     * @param initContext     程序上下文
     * @param initProjection  投影对象
     * @param initMaplays     地图图层集对象
     * @param initAdjuster    纠偏对象
     */
    public CustomRegionTool(Context initContext, Projection initProjection, List<Overlay> initMaplays,
                            Adjuster initAdjuster)
    {
        // Each of the four dependencies is rejected with a NullPointerException when null, so the
        // later methods use them without checks.
        if (initContext == null)
        {
            throw new NullPointerException("程序上下文无效！");
        }
        if (initProjection == null)
        {
            throw new NullPointerException("投影无效！");
        }
        if (initMaplays == null)
        {
            throw new NullPointerException("图层集对象无效！");
        }
        if (initAdjuster == null)
        {
            throw new NullPointerException("纠偏对象无效！");
        }

        context = initContext;
        projection = initProjection;
        maplays = initMaplays;
        adjuster = initAdjuster;
    }

    @Override
    public void install()
    {
        // Each call builds a new container over the same context, overlay list and adjuster, and
        // taps are ignored until this has run.
        mCustomRegionContainer = new CustomRegionContainer(context, maplays, adjuster);
    }

    @Override
    public void onTapEvent(MotionEvent e)
    {
        if (mCustomRegionContainer != null)
        {
            // getActionMasked strips the pointer-index bits, so DOWN and UP match the constants
            // even in multi-touch events.
            final int action = e.getActionMasked();

            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    // 触笔按下时，记录按下的时间戳和屏幕坐标，供抬起时判断是否为点击
                    preMotionDownTime = e.getEventTime();

                    preX = e.getX();
                    preY = e.getY();
                    break;

                case MotionEvent.ACTION_UP:
                    // 触笔离开屏幕时，将当前点作为区域点，绘制在区域容器绘制的区域上，
                    // 若当前点不足够构成区域，提示用户需要点击下一个点
                    int moveSlop = ViewConfiguration.get(context).getScaledTouchSlop();

                    // A tap needs a recorded DOWN (the time starts at -1), a press shorter than
                    // the long-press timeout, and movement under the touch slop on both axes; e.g.
                    // with a slop of 24 px, DOWN at (100,200) and UP at (110,215) passes (10 and
                    // 15), while UP at (100,230) fails (30) and is treated as a drag.
                    if (preMotionDownTime >= 0 &&
                            (e.getEventTime() - preMotionDownTime) < ViewConfiguration.getLongPressTimeout() &&
                            Math.abs(e.getX() - preX) < moveSlop &&
                            Math.abs(e.getY() - preY) < moveSlop)
                    {
                        // 根据屏幕坐标，获取地理坐标
                        location = projection.fromPixels(Math.round(e.getX()), Math.round(e.getY()));
                        // 将地理坐标添加中自定义区域容器中的自定义区域对象中
                        mCustomRegionContainer.addRegionPoint(location);

                        CustomRegion region = mCustomRegionContainer.getRegion();

                        // Below four points the user is prompted again; from the fourth point on,
                        // no message appears.
                        if (region.getCount() < 4)
                        {
                            // The single Toast is updated and shown again instead of a new one
                            // being created for every tap.
                            if (mToast != null)
                            {
                                mToast.setText("请点击下一个点以便创建区域。");
                            }
                            else
                            {
                                mToast = Toast.makeText(context, "请点击下一个点以便创建区域。", Toast.LENGTH_SHORT);
                            }

                            mToast.show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 清除当前区域工具
     */
    @Override
    public void clear()
    {
        // Empties the container's region; before install() there is no container and nothing
        // happens.
        if (mCustomRegionContainer != null)
        {
            mCustomRegionContainer.clear();
        }
    }

    @Override
    public void unInstall()
    {
        // Releases the container's resources; before install() this does nothing.
        if (mCustomRegionContainer != null)
        {
            mCustomRegionContainer.release();
        }
    }
}
