/*
 * Turns messages posted by the forecasting task into callbacks on the thread whose looper the
 * handler is bound to. It checks each message's code and payload type, then calls onException,
 * onUnChanged or onForecasted. All three do nothing here, so a subclass overrides the ones it
 * needs. A bad payload becomes an IllegalArgumentException passed to onException.
 */
package com.telnevio.cwt.gis;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

//天气预报监听器
public class WeatherForecastingHandler extends Handler{
	//出错
	public static final int EXCEPTION = 0;
	//天气预报未改变，保持原状
	public static final int UNCHANGED = 1;
	//已查询到新的天气预报结果
	public static final int FORECASTED = 2;
	
	public void handleMessage(Message msg){
		super.handleMessage(msg);
		// A null message is reported through onException instead of throwing.
		if(msg == null){
			onException(new NullPointerException("Message无效"));
		}else{
			// A code other than the three constants matches no case, and no callback runs.
			switch(msg.what){
			case EXCEPTION:
				//出错
				if(msg.obj != null && msg.obj instanceof Exception)
					onException((Exception)msg.obj);
				else
					onException(new IllegalArgumentException("异常信息无效"));
				break;
			case UNCHANGED:
				//天气预报未改变，保持原状
				onUnChanged();
				break;
			case FORECASTED:
				//天气预报已改变
				if(msg.obj != null && msg.obj instanceof ArrayList){
					try{
						@SuppressWarnings("unchecked")
						ArrayList<Weather> weathers = (ArrayList<Weather>) msg.obj;
						onForecasted(weathers);
					}catch(Exception e){
						onException(e);
					}
				}else{
					onException(new IllegalArgumentException("Weather无效"));
				}
				break;
			}
		}
	}
	
	//当天气预报的状态出现异常时回调
	protected void onException(Exception e){
		// Defaults do nothing, so an unoverridden callback silently drops the event.
		return;
	}
	
	//当天气预报的状态没有改变时回调
	protected void onUnChanged(){
		return;
	}
	
	//当天气预报已更新时回调
	protected void onForecasted(ArrayList<Weather> weathers){
		return;
	}
}
