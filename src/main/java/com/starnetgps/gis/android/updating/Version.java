/*
 * A version read from the server's version file; it is built only inside this package, and
 * AsyncInstallingPackage downloads its package URL.
 */
package com.starnetgps.gis.android.updating;

import java.net.URL;

/**
 * 服务端版本文件描述的程序版本：版本号、版本名称和安装包的地址
 */
public class Version {
	protected int mVersionCode = 0;
	protected String mVersionName = null;
	protected URL mPackageURL = null;

	Version(int versionCode, String versionName, URL packageURL) {
		mVersionCode = versionCode;
		mVersionName = versionName;
		mPackageURL = packageURL;
	}

	/**
	 * 版本名称，如“1.1”
	 */
	public String getVersionName() {
		return mVersionName;
	}
}
