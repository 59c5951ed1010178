package com.telnevio.cwt.gis;

import com.starnetgps.gis.android.web.WebClient;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 功能描述：车辆服务客户端，专为客户端和平台车辆服务而设，目前支持的方法包括：根据经纬度坐标获取对应位置
 * 的地址信息。
 *
 */
public class CarsClient {
  protected String       mServiceURL = null; //车辆服务URL（不含服务函数URI）
  protected WebClient    mWebClient  = null; //Web服务客户端
  /**
   * 构造方法：初始化车辆服务客户端
   * @param serviceUrl              车辆服务URL
   * @param connectionTimeout       连接超时参数
   * @param soTimeout               传输超时参数
   */
  public CarsClient(String serviceUrl, int connectionTimeout, int soTimeout) {
    mServiceURL = serviceUrl;
  	mWebClient = new WebClient(mServiceURL, connectionTimeout, soTimeout);
  }
  /**
   * 根据传递经纬度坐标，查询获取该位置对应的地址信息，该方法设计调用方将其在一个子线程中进行，以避免和服务端交互阻
   * 塞UI响应线程。
   * @param longitude        经度坐标
   * @param latitude         纬度坐标
   * @return                 方法返回指向对应该经纬度坐标的地址字符串
   * @throw Exception        如果在执行查询过程中出现异常则将其抛出。
   */
  public String getAddress(double longitude, double latitude) throws Exception{
  	//构建获取经纬度坐标对应地址请求URL
  	String addressRequestingUrl = String.format(Locale.US, "%s/%f/%f", mServiceURL, longitude, latitude);
  	mWebClient.setServiceURI(addressRequestingUrl);
  	JSONObject addressJsonObj =  mWebClient.getByJson();
  	if (addressJsonObj == null) {
  		throw new NullPointerException("地址JSON对象无效");
    }
  	return addressJsonObj.getString("Address");
  }
}
