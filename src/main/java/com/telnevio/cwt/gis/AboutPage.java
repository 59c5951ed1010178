/*
 * Shows an about screen with the installed version name formatted into a string resource, and
 * reports each resume and pause to a statistics service.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

/**
 * 关于页面
 */
public class AboutPage extends Activity {
	private static final String TAG = "AboutPage";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_page);

		// Shown in place of the version name when the package lookup fails.
		String versionName = "未知版本";
		try {
			versionName = getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "找不到包名：" + e.getMessage());
		}

		TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvVersion.setText(getString(R.string.version_caption, versionName));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This call and the one in onPause bracket each period the page is in the foreground.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
