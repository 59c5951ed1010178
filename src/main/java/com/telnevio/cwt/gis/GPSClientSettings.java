/*
 * Wraps one private SharedPreferences file, named after the app's package, with typed getters and
 * setters. These cover the server address, login details, place, startup coordinates, update mode,
 * track playback speed, notification time and remembered version info. The constructor opens the
 * file and creates one editor that all setters share. Each setter puts a single key and commits at
 * once, so the value is persisted when it returns. Getters return a fixed default when a key has
 * never been written.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.content.SharedPreferences;

import com.starnetgps.gis.android.updating.UpdatingMode;

/**
 * GPS客户端SharedPreferences辅助类
 *
 */
public class GPSClientSettings {
	
	/* 上下文 */
	protected Context mContext = null;

	/* SharedPreferences */
	protected SharedPreferences mSettings = null;
	
	/**
	 * One editor is reused for every write. Since each setter commits right after its put, no edit
	 * is left pending between calls.
	 */
	protected SharedPreferences.Editor mSettingsEditor = null;
	
	/* 构造函数 */
	public GPSClientSettings(Context context) {
	    if (context == null) {
	        throw new NullPointerException("Context无效");
        }
	    
	    mContext = context;
	    
	    // MODE_PRIVATE limits the file to this app. Using the package name as the file name means
	    // every instance of this class in the app reads and writes the same data.
	    mSettings = mContext.getSharedPreferences(mContext.getPackageName(),
			Context.MODE_PRIVATE);
	    
	    mSettingsEditor = mSettings.edit();
	}
	
	/**
     * 获取服务器IP，或者服务器的网址（如GPS服务器域名地址）。格式：ip:port或url:port
     * 
     * @return 服务器IP，或者服务器的网址（如GPS服务器域名地址）
     *            
     * @throws NullPointerException
     */
	public String getServerIP() {
	    if (mSettings == null) {
	        throw new NullPointerException("SharedPreferences无效");
	    }
	    
	    // The stored format is host:port, where the host is an IP or a domain name. When nothing
	    // has been saved, the fixed address on the next line is returned.
	    return mSettings.getString("ServerIP", 
	        "203.0.113.10:81");
	}
	
	/**
     * 设置服务器IP，或者服务器的网址（如GPS服务器域名地址）。格式：ip:port或url:port
     * 
     * @param serverIp
     *            服务器IP，或者服务器的网址（如GPS服务器域名地址）
     *            
     * @throws NullPointerException
     */
	public void setServerIP(String serverIp) {
	    if (mSettingsEditor == null) {
	        throw new NullPointerException("SharedPreferences.Editor无效");
	    }
	    
	    mSettingsEditor.putString("ServerIP", serverIp);
        // commit writes to disk synchronously, so each setter blocks the calling thread until the
        // write finishes.
        mSettingsEditor.commit();
	}
	
	/**
	 * Stored under TrackPlaySpeed, which getTrackPlaySpeed reads back with a default of 100 when
	 * nothing has been stored.
	 */
	public void setTrackSpeed(int speed){
		if (mSettingsEditor == null) {
            throw new NullPointerException("");
        }
		mSettingsEditor.putInt("TrackPlaySpeed", speed);
		mSettingsEditor.commit();
	}
	
	public int getTrackPlaySpeed(){//轨迹回放速度
		if (mSettings == null) {
	        throw new NullPointerException("SharedPreferences无效");
	    }
	    
		return mSettings.getInt("TrackPlaySpeed", 100);
	}
	
	public void setLoginPwd(String pwd) {
        if (mSettingsEditor == null) {
            throw new NullPointerException("");
        }

        mSettingsEditor.putString("LoginPwd", pwd);
        mSettingsEditor.commit();
    }
	
	public String getLoginPwd() {
        if (mSettings == null) {
            throw new NullPointerException("SharedPreferences无效");
        }

        // Returns null when no password has been saved, and the login name getter below behaves
        // the same way, so callers must handle the missing case.
        return mSettings.getString("LoginPwd", null);
    }
    
    public void setLoginName(String name) {
        if (mSettingsEditor == null) {
            throw new NullPointerException("");
        }
        
        mSettingsEditor.putString("LoginName", name);
        mSettingsEditor.commit();
    }
    
    public String getLoginName() {
        if (mSettings == null) {
            throw new NullPointerException("SharedPreferences无效");
        }
        
        return mSettings.getString("LoginName", null);
    }
    
    public void setLoginAuto(boolean loginAuto) {
        if (mSettingsEditor == null) {
            throw new NullPointerException("");
        }
        
        mSettingsEditor.putBoolean("LoginAuto", loginAuto);
        mSettingsEditor.commit();
    }
    
    public boolean getLoginAuto() {
        if (mSettings == null) {
            throw new NullPointerException("SharedPreferences无效");
        }
        
        // Both login flags default to false, so auto-login and password remembering stay off until
        // they are set.
        return mSettings.getBoolean("LoginAuto", false);
    }
    
    public void setRememberPwd(boolean rememberPwd) {
        if (mSettingsEditor == null) {
            throw new NullPointerException("");
        }
        
        mSettingsEditor.putBoolean("RememberPwd", rememberPwd);
        mSettingsEditor.commit();
    }
    
    public boolean getRememberPwd() {
        if (mSettings == null) {
            throw new NullPointerException("SharedPreferences无效");
        }
        
        return mSettings.getBoolean("RememberPwd", false);
    }
    
    public void setIsFirstUse(boolean isFirstUse) {
        if (mSettingsEditor == null) {
            throw new NullPointerException("");
        }
        
        mSettingsEditor.putBoolean("IsFirstUse", isFirstUse);
        mSettingsEditor.commit();
    }
    
    public boolean getIsFirstUse() {
        if (mSettings == null) {
            throw new NullPointerException("SharedPreferences无效");
        }
        
        // Defaults to true, so a fresh install reports first use until setIsFirstUse(false) is
        // called.
        return mSettings.getBoolean("IsFirstUse", true);
    }
    
    public UpdatingMode getUpdatingMode() {
        if (mSettings == null) {
            throw new NullPointerException("SharedPreferences无效");
        }
        
        // The mode is persisted as its enum ordinal, so reordering or inserting UpdatingMode
        // constants changes what values already stored mean. A stored number outside the range of
        // values() throws ArrayIndexOutOfBoundsException here.
        int updatingMode = mSettings.getInt("UpdatingMode", UpdatingMode.HAS_NOT_NEW.ordinal());
        return UpdatingMode.values()[updatingMode];
    }
    
    public void setUpdatingMode(UpdatingMode updatingMode) {
        if (mSettingsEditor == null) {
            throw new NullPointerException("SharedPreferences.Editor无效");
        }
        
        mSettingsEditor.putInt("UpdatingMode", updatingMode.ordinal());
        mSettingsEditor.commit();
    }

	public String getPlaceCode() {
		if (mSettings == null) {
	        throw new NullPointerException("SharedPreferences无效");
	    }
	    
	    // Place code and place name default to null and are kept under separate keys, so setting
	    // one leaves the other unchanged.
	    return mSettings.getString("PlaceCode", null);
	}

	public void setPlaceCode(String placeCode) {
		if (mSettingsEditor == null) {
            throw new NullPointerException("SharedPreferences.Editor无效");
        }
        
        mSettingsEditor.putString("PlaceCode", placeCode);
        mSettingsEditor.commit();
	}

	public String getPlaceName() {
		if (mSettings == null) {
	        throw new NullPointerException("SharedPreferences无效");
	    }
	    
	    return mSettings.getString("PlaceName", null);
	}

	public void setPlaceName(String placeName) {
        if (mSettingsEditor == null) {
            throw new NullPointerException("SharedPreferences.Editor无效");
        }
        
        mSettingsEditor.putString("PlaceName", placeName);
        mSettingsEditor.commit();
	}

    public double getStartupLongitude() {
        if (mSettings == null) {
            throw new NullPointerException("SharedPreferences无效");
        }

        // NaN marks an unset coordinate and widens to a double NaN. Since NaN never equals itself,
        // callers must test with Double.isNaN.
        return mSettings.getFloat("StartupLongitude", Float.NaN);
    }

    public void setStartupLongitude(double startupLongitude) {
        if (mSettingsEditor == null) {
            throw new NullPointerException("SharedPreferences.Editor无效");
        }

        // SharedPreferences has no double type, so the value is narrowed to float, which keeps
        // about seven significant digits: 116.397128 reads back as roughly 116.39713. Latitude
        // below is narrowed the same way.
        mSettingsEditor.putFloat("StartupLongitude", (float) startupLongitude);
        mSettingsEditor.commit();
    }

    public double getStartupLatitude() {
        if (mSettings == null) {
            throw new NullPointerException("SharedPreferences无效");
        }

        return mSettings.getFloat("StartupLatitude", Float.NaN);
    }
    public void setStartupLatitude(double startupLatitude) {
        if (mSettingsEditor == null) {
            throw new NullPointerException("SharedPreferences.Editor无效");
        }

        mSettingsEditor.putFloat("StartupLatitude", (float) startupLatitude);
        mSettingsEditor.commit();
    }
    
    public void setHasOffLineAlert(boolean flag){
    	if (mSettingsEditor == null) {
        	throw new NullPointerException("");
        }

        // The setter and the getter both use the key OffLineAlerted, which differs from the method
        // names. Renaming the key on either side would leave the stored values unreachable.
        mSettingsEditor.putBoolean("OffLineAlerted", flag);
        mSettingsEditor.commit();
    }
    
    public boolean getHasOffLineAlert(){
    	if (mSettings == null) {
            throw new NullPointerException("SharedPreferences无效");
        }

        return mSettings.getBoolean("OffLineAlerted", false);
    }
    
    public int getNotifyTime() {
        if (mSettings == null) {
            throw new NullPointerException("SharedPreferences无效");
        }

        // Defaults to 10 when unset. The value is stored and returned unchanged, with no range
        // check.
        return mSettings.getInt("NotifyTime", 10);
    }

    public void setNotifyTime(int time) {
        if (mSettingsEditor == null) {
            throw new NullPointerException("");
        }

        mSettingsEditor.putInt("NotifyTime", time);
        mSettingsEditor.commit();
    }
    public String getOldVersion() {
        if (mSettings == null) {
            throw new NullPointerException("SharedPreferences无效");
        }

        // Returns an empty string rather than null when no version has been stored, unlike the
        // login and place getters.
        return mSettings.getString("OldVersion","");
    }

    public void setOldVersion(String oldVersion) {
        if (mSettingsEditor == null) {
            throw new NullPointerException("");
        }

        mSettingsEditor.putString("OldVersion", oldVersion);
        mSettingsEditor.commit();
    }
    public int getOldVersionCode() {
        if (mSettings == null) {
            throw new NullPointerException("SharedPreferences无效");
        }

        // Defaults to 0 when no version code has been saved.
        return mSettings.getInt("OldVersionCode", 0);
    }

    public void setOldVersionCode(int versionCode) {
        if (mSettingsEditor == null) {
            throw new NullPointerException("");
        }

        mSettingsEditor.putInt("OldVersionCode", versionCode);
        mSettingsEditor.commit();
    }
}
