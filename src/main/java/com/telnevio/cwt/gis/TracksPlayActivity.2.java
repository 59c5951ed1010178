/*
 * Plays back a vehicle's downloaded GPS track on a map and shows the car's last or live position.
 * All widget and map updates go through mHandler, a main-thread Handler that switches on msg.what;
 * other code posts messages to it with arg1/arg2/obj payloads, and some cases post follow-up
 * messages to it. Track points are read from mTracksList with 0-based indices, while several
 * messages carry 1-based indices that are decremented before use. Button states are set in groups
 * by cases 125 (idle), 126 (playing), 127 (all off) and 123 (nothing to play). Device location
 * fixes arrive separately through mLocationHandler as Bundle doubles.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.stargis.android.gps.GPSMap;
import com.starnetgps.gis.android.location.SimpleLocator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import org.mapsforge.android.maps.MapActivity;

/**
 * Extends the mapsforge MapActivity so the GPSMap view can live in this screen; the instance
 * fields below are shared between the two handlers and the dialog key listeners.
 */
public class TracksPlayActivity extends MapActivity {
	private Context mContext;
	/**
	 * Start and stop times are kept with '$' in place of a space and '!' in place of a colon;
	 * cases 113, 36 and 37 undo this with replace, so "a$b!c" is shown as "a b:c".
	 */
	private String mTrackStartTime = null;
	private String mTrackStopTime = null;
	private GPSClientProgressDialog mDownloadProgress;
	/**
	 * Playback position mirrored onto the seek bar; case 114 resets it to 0, and backing out of
	 * the generating dialog sets it to mDownJ.
	 */
	private int mCurProgress = 0;
	private GPSClientWaitingDialog mProgressDialog = null;
	private GPSClientWaitingDialog mDownDialog = null;
	/**
	 * Reused holder for messages this activity posts back to its own mHandler.
	 */
	private Message proMsg = null;
	/**
	 * Case 114 chooses between the "finished" toast (count > 0) and the "no tracks to play" toast
	 * (count 0 or less) using this value.
	 */
	private int mRecordCount = 0;
	private int mDownJ = 0;
	private GPSMap mGpsMap;
	private CarInfo mCurChild;
	private TextView mTVEndTime;
	private TextView mTVCurTime;
	private boolean mRealTimeShowCar;
	private Button mTrackBtn;
	private Button mPlayTrackBtn;
	private Button mPauseTrackBtn;
	private Button mStopTrackBtn;
	private Button mSettingTrackBtn;
	private SeekBar mTracksProgress;
	/**
	 * Cleared when the user presses back on the track-generation dialog opened by case 11.
	 */
	private boolean mAddTrack = false;
	/**
	 * Passed as the show-track flag to GPSMap.showTrack by cases 21 and 24; case 112 passes true
	 * regardless.
	 */
	boolean isShowTrack = false;
	protected Tracks mTracksList = null;
	private boolean mIsPlayOver = false;

	/**
	 * Cleared when the user presses back on the download progress dialog opened by case 221.
	 */
	private boolean mBeginDownload = false;
	/**
	 * Source rows for the selected-car list rebuilt by case 233; null yields an empty list.
	 */
	private ArrayList<CarInfo> mSelectedItems = null;
	/**
	 * Set false when a download starts (case 7) or by case 25, and true by case 27.
	 */
	private boolean mIsShowCarOver = false;

	/**
	 * Inflated lazily, once, by case 233 and then kept for the life of the activity.
	 */
	private View mCarlistContentView;

	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the activity,
	 * and every case below may touch views directly.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Shows the car at its reported position with a hint text of longitude and latitude,
			// each passed through parseDecimalDouble with 3; any exception is logged so one bad
			// message does not stop the handler.
			case 225:
				CarCurPositionInfo carCurPositionInfo = (CarCurPositionInfo) msg.obj;
				try {
					if (mGpsMap != null) {
						String hintTextValue = "经度:"
								+ parseDecimalDouble(
										carCurPositionInfo.getLongitude(), 3)
								+ "\n纬度:"
								+ parseDecimalDouble(
										carCurPositionInfo.getLatitude(), 3);
						mGpsMap.showCar(
								carCurPositionInfo.getCarNum(),
								carCurPositionInfo.getLongitude(),
								carCurPositionInfo.getLatitude(),
								carCurPositionInfo.getDirect(),
								carCurPositionInfo.getIconType(), false,
								hintTextValue, carCurPositionInfo.getHasWarning() ? 1 : 2, 1, true,
								carCurPositionInfo
										.getAccOn(), carCurPositionInfo.getGpsSignal(), mCurChild
										.getCarId());
					}
				} catch (Exception e) {
					Log.i("TracksPlayActivity", "e:" + e.toString());
				}
				break;
			// A single mToast is reused: when it exists only its text is replaced, so repeated
			// messages update one toast instead of queueing several.
			case 226: // 提示定位失败
				if (mToast != null) {
					mToast.setText("定位失败");
				} else {
					mToast = Toast.makeText(TracksPlayActivity.this, "定位失败",
							Toast.LENGTH_LONG);
				}
				mToast.show();
				break;
			// Opens a waiting dialog while the track is being generated; the key listener lets the
			// back key cancel it.
			case 11:
				mProgressDialog = new GPSClientWaitingDialog(mContext);
				mProgressDialog.setTitle("车辆轨迹");
				mProgressDialog.setMessage(mContext.getResources().getString(
						R.string.generate_tracks));
				mProgressDialog.show();
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							mAddTrack = false;
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
							// Rolls the seek bar back to mDownJ; returning false leaves the
							// dialog's own back handling in place as well.
							mCurProgress = mDownJ;
							mTracksProgress.setProgress(mCurProgress);
						}
						return false;
					}
				});
				break;
			// Closes the generation dialog and pushes the current playback position onto the seek
			// bar.
			case 13:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mTracksProgress.setProgress(mCurProgress);
				break;
			// End of playback: the "finished" toast appears only when the seek bar has reached its
			// maximum and there were records, otherwise the "no tracks" toast; either way the
			// buttons are returned to idle.
			case 114:
				mIsPlayOver = true;
				mIsShowTrack = false;
				mCurProgress = 0;
				if (mRecordCount > 0) {
					if (mTracksProgress.getProgress() >= mTracksProgress
							.getMax()) {
						mTVCurTime.setText(mTVEndTime.getText());
						if (mToast != null) {
							mToast.setText(mContext.getResources().getString(
									R.string.finish_playing_tracks));
						} else {
							mToast = Toast.makeText(mContext, mContext
									.getResources().getString(
											R.string.finish_playing_tracks),
									Toast.LENGTH_SHORT);
						}
						mToast.show();
					}
				} else {
					if (mToast != null) {
						mToast.setText(mContext.getResources().getString(
								R.string.no_tracks_to_play));
					} else {
						mToast = Toast.makeText(mContext, mContext
								.getResources().getString(
										R.string.no_tracks_to_play),
								Toast.LENGTH_LONG);
					}
					mToast.show();
				}
				// Posting 125 instead of calling setBtnEnable here queues the idle button reset
				// after this message is done.
				proMsg = mHandler.obtainMessage(125);
				mHandler.sendMessage(proMsg);
				break;
			case 105:
				if (mToast != null) {
					mToast.setText(mContext.getResources().getString(
							R.string.login_timeout_again));
				} else {
					mToast = Toast.makeText(mContext, mContext.getResources()
							.getString(R.string.login_timeout_again),
							Toast.LENGTH_LONG);
				}
				mToast.show();
				break;
			// arg1 is the seek bar maximum and arg2 its starting value; the labels show the stop
			// and start times, then 126 switches the buttons to the playing state.
			case 113:
				mTracksProgress.setMax(msg.arg1);
				mTracksProgress.setProgress(msg.arg2);
				String stopTimeStr = mTrackStopTime;
				// Converts the stored time form back to display form, '$' to a space and '!' to a
				// colon.
				stopTimeStr = stopTimeStr.replace("$", " ");
				stopTimeStr = stopTimeStr.replace("!", ":");
				String startTimeStr = mTrackStartTime;
				startTimeStr = startTimeStr.replace("$", " ");
				startTimeStr = startTimeStr.replace("!", ":");
				mTVEndTime.setText(stopTimeStr);
				mTVCurTime.setText(startTimeStr);
				Log.i("TracksPlayActivity", "Progress Is Showwing");
				proMsg = mHandler
						.obtainMessage(126);
				mHandler.sendMessage(proMsg);
				break;
			// Rewinds the drawn track to its first point (index 0) with that point's attributes;
			// failures, such as an empty list, are only printed.
			case 36:
				try {
					mGpsMap.clearTrackTo(mCurChild.getCarId(), 0, 0, 0,
							mTracksList.get(0L).getCarNum(),
							mTracksList.get(0L).getAcc(), mTracksList.get(0L)
									.getHasWarning() ? 1 : 2, mTracksList.get(0L)
									.getGpsSignal(), mTracksList.get(0L)
									.getTranSport(), Double.NaN, mTracksList
									.get(0L).getGpsTime());
					mTVCurTime.setText(mTracksList.get(0L).getGpsTime());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The current-time label ends up showing the requested start time, replacing the
				// first point's GPS time set just above.
				String startTimeStr1 = mTrackStartTime;
				startTimeStr1 = startTimeStr1.replace("$", " ");
				startTimeStr1 = startTimeStr1.replace("!", ":");
				mTVCurTime.setText(startTimeStr1);
				break;
			// Shows the requested stop time in the current-time label.
			case 37:
				String endTimeStr1 = mTrackStopTime;
				endTimeStr1 = endTimeStr1.replace("$", " ");
				endTimeStr1 = endTimeStr1.replace("!", ":");
				mTVCurTime.setText(endTimeStr1);
				break;
			// Playing state: only pause and stop stay enabled, so settings and a new track request
			// are blocked until 125.
			case 126:
				setBtnEnable(mPlayTrackBtn, false);
				setBtnEnable(mPauseTrackBtn, true);
				setBtnEnable(mStopTrackBtn, true);
				setBtnEnable(mSettingTrackBtn, false);
				setBtnEnable(mTrackBtn, false);
				break;
			// Idle state: play, settings and track request enabled; pause and stop disabled.
			case 125:
				setBtnEnable(mPlayTrackBtn, true);
				setBtnEnable(mPauseTrackBtn, false);
				setBtnEnable(mStopTrackBtn, false);
				setBtnEnable(mSettingTrackBtn, true);
				setBtnEnable(mTrackBtn, true);
				break;
			// Values of 0 or less are ignored; e.g. arg1 = 5 becomes index 4, and the track is
			// cleared back to the fifth point with that point's time shown.
			case 23:
				// arg1 is a 1-based track index
				int index = msg.arg1;
				if (index > 0) {
					try {
						index--;
						mGpsMap.clearTrackTo(mCurChild.getCarId(), index,
								0.0, 0.0, mTracksList.get(index).getCarNum(),
								mTracksList.get(index).getAcc(), mTracksList.get(
										index).getHasWarning() ? 1 : 2,
								mTracksList.get(index).getGpsSignal(), mTracksList
										.get(index).getTranSport(),
								Double.NaN, mTracksList.get(index)
										.getGpsTime());
						mTVCurTime.setText(mTracksList.get(index).getGpsTime());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// Draws a single point with its hint text; e.g. with 10 points, arg1 = 10 becomes
			// index 9, the last point, while arg1 = 11 fails the size check and draws nothing.
			case 21:
				// arg1 is a 1-based track index
				int tmpIndex = msg.arg1;
				if (mGpsMap != null) {
					try {
						if (tmpIndex <= mTracksList.size()) {
							tmpIndex--;
							mGpsMap
									.showTrack(
											mCurChild.getCarNum(),
											new double[] { mTracksList
													.get(tmpIndex).getLongitude() },
											new double[] { mTracksList
													.get(tmpIndex).getLatitude() },
											Double.NaN,
											mTracksList.get(tmpIndex).getIconType(),
											true,
											getHintText(tmpIndex, 2),
											mTracksList.get(tmpIndex).getHasWarning() ? 1 : 2,
											1,
											mTracksList.get(tmpIndex).getTranSport(),
											mTracksList.get(tmpIndex).getAcc(),
											mTracksList.get(tmpIndex).getGpsSignal(),
											isShowTrack, mCurChild.getCarId());
							mTVCurTime.setText(mTracksList.get(tmpIndex)
									.getGpsTime());
						}
					} catch (NullPointerException e) {
						Log.i("TracksPlayActivity", "e:" + e.toString());
					} catch (Exception e) {
						Log.i("TracksPlayActivity", "e:" + e.toString());
					}
				}
				break;
			// arg1 and arg2 form a 1-based inclusive range that must satisfy 0 < arg1 < arg2 <=
			// size; anything else draws nothing.
			case 24:
				int minIndex = msg.arg1;
				int maxIndex = msg.arg2;
				if (minIndex > 0 && maxIndex <= mTracksList.size()
						&& maxIndex > minIndex) {
					minIndex--;
					maxIndex--;
					// E.g. arg1 = 3 and arg2 = 7 become indices 2 and 6, giving showCount = 5
					// points drawn in one call.
					int showCount = maxIndex - minIndex + 1;
					if (showCount > 0) {
						double[] lons = new double[showCount];
						double[] lats = new double[showCount];
						int[] iconTypes = new int[showCount];
						String[] hintTexts = new String[showCount];
						int[] hasWarnings = new int[showCount];
						boolean[] isFill = new boolean[showCount];
						boolean[] accOn = new boolean[showCount];
						boolean[] gpsSignal = new boolean[showCount];

						// Builds parallel arrays with one slot per point; the hint text for each
						// point is its GPS time.
						for (int i = 0; i < showCount; i++) {
							lons[i] = mTracksList.get(minIndex + i)
									.getLongitude();
							lats[i] = mTracksList.get(minIndex + i)
									.getLatitude();
							iconTypes[i] = mTracksList.get(minIndex + i)
									.getIconType();
							hintTexts[i] = mTracksList.get(minIndex + i)
									.getGpsTime();
							hasWarnings[i] = mTracksList.get(minIndex + i)
									.getHasWarning() ? 1 : 2;
							isFill[i] = mTracksList.get(minIndex + i)
									.getTranSport();
							accOn[i] = mTracksList.get(minIndex + i).getAcc();
							gpsSignal[i] = mTracksList.get(minIndex + i)
									.getGpsSignal();
						}
						mGpsMap.showTrack(mCurChild.getCarNum(), lons, lats,
								null, iconTypes, true, hintTexts, hasWarnings,
								null, isFill, accOn, gpsSignal, isShowTrack,
								mCurChild.getCarId());
						// The label shows the time of the last point in the range.
						mTVCurTime.setText(mTracksList.get(maxIndex)
								.getGpsTime());
					}
				}
				break;
			// arg1 is the 0-based step of playback; the seek bar is set one higher so it counts
			// points shown, e.g. arg1 = 0 gives progress 1.
			case 112:
				int refreshingCurProgress = msg.arg1;
				mTracksProgress.setProgress(refreshingCurProgress + 1);
				int addedCurProgress = refreshingCurProgress;
				if (addedCurProgress < mTracksList.size()) {
					TrackInfo curTrackInfo = mTracksList.get(addedCurProgress);
					mTVCurTime.setText(curTrackInfo.getGpsTime());
				}
				try {
					// A point whose longitude or latitude is exactly 0 or 1 is not drawn, although
					// the seek bar and time label above were already updated for it.
					if ((refreshingCurProgress < mTracksList.size()
							&& mGpsMap != null
							&& refreshingCurProgress < mTracksList.size()
							&& mTracksList.get(refreshingCurProgress)
									.getLongitude() != 0
							&& mTracksList.get(refreshingCurProgress)
									.getLongitude() != 1
							&& mTracksList.get(refreshingCurProgress)
									.getLatitude() != 0 && mTracksList.get(
							refreshingCurProgress).getLatitude() != 1)) {
						mGpsMap
								.showTrack(
										mCurChild.getCarNum(),
										new double[] { mTracksList.get(
												refreshingCurProgress)
												.getLongitude() },
										new double[] { mTracksList.get(
												refreshingCurProgress)
												.getLatitude() },
										Double.NaN,
										mTracksList.get(refreshingCurProgress)
												.getIconType(),
										true,
										getHintText(refreshingCurProgress, 2),
										mTracksList.get(refreshingCurProgress)
												.getHasWarning() ? 1 : 2,
												1,
												mTracksList.get(
														refreshingCurProgress)
														.getTranSport(),
														mTracksList.get(
																refreshingCurProgress)
																.getAcc(), mTracksList
																.get(
																		refreshingCurProgress)
																.getGpsSignal(),
																true, mCurChild
																.getCarId());
					}
				} catch (OutOfMemoryError e) {
					Log.i("TracksPlayActivity", "e:" + e.toString());
				} catch (NullPointerException e) {
					Log.i("TracksPlayActivity", "e:" + e.toString());
				} catch (Exception e) {
					Log.i("TracksPlayActivity", "e:" + e.toString());
				}
				break;
			// Live position update, used only while mRealTimeShowCar is set; obj is a map holding
			// the position under "CarCurPosInfo", and positions with a null or empty GPS time are
			// skipped.
			case 29:
				if (mRealTimeShowCar) {
					Map<String, Object> carPosMap = (HashMap<String, Object>) msg.obj;
					CarCurPositionInfo carCurPosInfo = (CarCurPositionInfo)carPosMap.get("CarCurPosInfo");
					if (carCurPosInfo != null) {
						String gpsTime = carCurPosInfo
								.getGpsTime();
						if (gpsTime != null && gpsTime.length() > 0) {
							try {
								String hintTextValue = carCurPosInfo
										.getGpsTime();
								mGpsMap.showCar(
										carCurPosInfo.getCarNum(),
										carCurPosInfo.getLongitude(),
										carCurPosInfo.getLatitude(),
										carCurPosInfo.getDirect(),
										carCurPosInfo.getIconType(), false,
										hintTextValue, carCurPosInfo.getHasWarning() ? 1 : 2, 1,
										carCurPosInfo.getTranSport(),
										carCurPosInfo.getAccOn(),
										carCurPosInfo.getGpsSignal(),
										carCurPosInfo
												.getCarId());
							} catch (Exception e) {
								Log.i("TracksPlayActivity", "e:" + e.toString());
							}
						}
					}
				}
				break;
			// Places a named flag from a GpsMapFlags payload; a failure is logged and an
			// OutOfMemoryError is dropped silently.
			case 35:
				try {
					GpsMapFlags mapFlag = (GpsMapFlags) msg.obj;
					mGpsMap
							.showFlag(mapFlag.getFlagName(), mapFlag
									.getAreaName(), mapFlag.getOffsetLongitude(),
									mapFlag.getOffsetLatitude(), null);
				} catch (Exception e) {
					Log.i("TracksPlayActivity", "e:" + e.toString());
				} catch (OutOfMemoryError e) {
				}
				break;
			// While POIs load, the track button is disabled and a prompt is shown; case 33
			// re-enables the button and hides the prompt.
			case 31:
				if (mTrackBtn != null) {
					mTrackBtn.setEnabled(false);
				}
				((TextView) findViewById(R.id.show_car_prompt))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.show_car_prompt))
						.setText("正在加载POI...");
				break;
			case 33:
				if (mTrackBtn != null) {
					mTrackBtn.setEnabled(true);
				}
				((TextView) findViewById(R.id.show_car_prompt))
						.setVisibility(View.GONE);
				break;
			// Starts the download wait: the dialog is built once and reused, and it is not shown
			// when the activity is finishing, since a dialog cannot be attached to a closing
			// window.
			case 7:
				mIsShowCarOver = false;
				if (!isFinishing()) {
					if (mDownDialog == null) {
						mDownDialog = new GPSClientWaitingDialog(mContext);
						mDownDialog.setTitle(mContext.getResources().getString(
								R.string.download_tracks_title));
						mDownDialog.setMessage(mContext.getResources()
								.getString(R.string.download_tracks));
					}
					mDownDialog.show();
				}
				break;
			// Dismissing and nulling the dialog makes the next case 7 build a fresh one.
			case 9:
				if (mDownDialog != null) {
					mDownDialog.dismiss();
					mDownDialog = null;
				}
				break;
			// obj must be the String to show.
			case 17:
				if (mToast != null) {
					mToast.setText((String) msg.obj);
				} else {
					mToast = Toast.makeText(TracksPlayActivity.this, (String) msg.obj,
							Toast.LENGTH_LONG);
				}
				mToast.show();
				break;
			// Cases 25 and 27 only toggle mIsShowCarOver.
			case 25:
				mIsShowCarOver = false;
				break;
			case 27:
				mIsShowCarOver = true;
				break;
			// obj must be a Map with keys minLon, minLat, maxLon and maxLat; a missing key makes
			// doubleValue throw, which is caught and logged.
			case 28:
				// 将地图范围设置为消息中给出的经纬度范围
				try {
					if (msg != null && msg.obj != null && msg.obj instanceof Map) {
						Map<String, Double> extent = (Map<String, Double>) msg.obj;
						if (extent != null) {
							mGpsMap.setExtent(extent.get("minLon").doubleValue(),
									extent.get("minLat").doubleValue(),
									extent.get("maxLon").doubleValue(),
									extent.get("maxLat").doubleValue());
						}
					}
				} catch (Exception e) {
					Log.e("TracksPlayActivity", "设置车辆为地图中心点失败："
							+ e.getMessage());
				}
				break;
			// Closes the wait dialog opened by case 227, then shows the car and centres the map on
			// it; an empty GPS time produces a toast naming the car instead.
			case 228:
				// 显示车辆末次位置
				if ( mDownDialog != null ) {
					mDownDialog.dismiss();
					mDownDialog = null;
				}
				if ( (msg.obj != null) && (msg.obj instanceof CarCurPositionInfo) ) {
					CarCurPositionInfo lastCarCurPosInfo = (CarCurPositionInfo)msg.obj;
					String lastLocGPSTime = lastCarCurPosInfo
							.getGpsTime();
					if (lastLocGPSTime != null && lastLocGPSTime.length() > 0) {
						try {
							mGpsMap.showCar(
									lastCarCurPosInfo.getCarNum(),
									lastCarCurPosInfo.getLongitude(),
									lastCarCurPosInfo.getLatitude(),
									lastCarCurPosInfo.getDirect(),
									lastCarCurPosInfo.getIconType(), false, true,
									lastCarCurPosInfo.getGpsTime(),
									lastCarCurPosInfo.getHasWarning() ? 1 : 2, 1,
									lastCarCurPosInfo.getTranSport(),
									lastCarCurPosInfo.getAccOn(),
									lastCarCurPosInfo.getGpsSignal(),
									lastCarCurPosInfo.getCarId());
							mGpsMap.setCenter(lastCarCurPosInfo
									.getLongitude(), lastCarCurPosInfo
									.getLatitude());
						} catch (Exception e) {
							if (mToast != null) {
								mToast.setText("加载末次位置失败");
							} else {
								mToast = Toast.makeText(
										TracksPlayActivity.this, "加载末次位置失败",
										Toast.LENGTH_LONG);
							}
							mToast.show();
						}
					} else {
						if (mToast != null) {
							mToast.setText(String.format("%s无末次位置信息", lastCarCurPosInfo.getCarNum()));
						} else {
							mToast = Toast.makeText(
									TracksPlayActivity.this, String.format("%s无末次位置信息", lastCarCurPosInfo.getCarNum()),
									Toast.LENGTH_LONG);
						}
						mToast.show();
					}
				} else {
					if (mToast != null) {
						mToast.setText("无末次位置信息");
					} else {
						mToast = Toast.makeText(
								TracksPlayActivity.this, "无末次位置信息",
								Toast.LENGTH_LONG);
					}
					mToast.show();
				}
				break;
			// Last-position lookup failed: closes the wait dialog and shows a toast with the
			// reason when obj is a String, otherwise with nothing after the colon.
			case 229:
				if ( mDownDialog != null ) {
					mDownDialog.dismiss();
					mDownDialog = null;
				}
				if ( mToast != null ) {
					mToast.setText("无末次位置信息：" + ((msg.obj!=null && msg.obj instanceof String) ? (String)msg.obj : "") );
				} else {
					mToast = Toast.makeText(
							TracksPlayActivity.this, "无末次位置信息：" + ((msg.obj!=null && msg.obj instanceof String) ? (String)msg.obj : ""),
							Toast.LENGTH_LONG);
				}
				mToast.show();
				break;
			// No track data: shows a toast, then returns the buttons to idle through case 125.
			case 119:
				if (mToast != null) {
					mToast.setText(mContext.getResources().getString(
							R.string.no_tracks_info));
				} else {
					mToast = Toast.makeText(mContext, mContext.getResources()
							.getString(R.string.no_tracks_info),
							Toast.LENGTH_LONG);
				}
				mToast.show();
				proMsg = mHandler.obtainMessage(125);
				mHandler.sendMessage(proMsg);
				break;
			// The resource error text is extended with a full-width colon and obj's text only when
			// obj is a non-empty String.
			case 120:
				String des = mContext.getResources().getString(
						R.string.tracks_downloading_error);
				if (msg != null && msg.obj != null && msg.obj instanceof String) {
					String errorDes = (String) msg.obj;
					if (errorDes.length() > 0) {
						des = des + "：" + errorDes;
					}
				}
				if (mToast != null) {
					mToast.setText(des);
				} else {
					mToast = Toast.makeText(mContext, des, Toast.LENGTH_LONG);
				}
				mToast.show();
				break;
			// Expects the download dialog created by case 221 to still be open.
			case 121:
				mDownloadProgress.setMax(msg.arg1);
				break;
			// Nothing to play: only settings and track request stay enabled, and the download
			// dialog is closed.
			case 123:
				setBtnEnable(mPlayTrackBtn, false);
				setBtnEnable(mPauseTrackBtn, false);
				setBtnEnable(mStopTrackBtn, false);
				setBtnEnable(mSettingTrackBtn, true);
				setBtnEnable(mTrackBtn, true);
				if (mToast != null) {
					mToast.setText(mContext.getResources().getString(
							R.string.no_tracks_to_play));
				} else {
					mToast = Toast.makeText(mContext, mContext.getResources()
							.getString(R.string.no_tracks_to_play),
							Toast.LENGTH_LONG);
				}
				mToast.show();
				if (mDownloadProgress != null) {
					mDownloadProgress.dismiss();
					mDownloadProgress = null;
				}
				break;
			// All controls off, posted by case 221 so nothing can be pressed while downloading.
			case 127:
				setBtnEnable(mPlayTrackBtn, false);
				setBtnEnable(mPauseTrackBtn, false);
				setBtnEnable(mStopTrackBtn, false);
				setBtnEnable(mSettingTrackBtn, false);
				setBtnEnable(mTrackBtn, false);
				break;
			// Jumps to the end: progress equals maximum and the current time copies the end time
			// label.
			case 129:
				mTracksProgress.setMax(msg.arg1);
				mTracksProgress.setProgress(msg.arg1);
				mTVCurTime.setText(mTVEndTime.getText());
				break;
			// arg1 is the total used as the dialog maximum; the back key aborts the download,
			// leaves only settings and track request enabled and disables the seek bar, and
			// returns true to consume the key.
			case 221:
				// 开始下载轨迹：显示下载进度框
				mTracksProgress.setEnabled(true);
				mDownloadProgress = new GPSClientProgressDialog(mContext);
				mDownloadProgress.setTitle("正在下载");
				mDownloadProgress.setMessage(mContext.getResources().getString(
						R.string.download_note, mCurChild.getCarNum()));
				mDownloadProgress.setMax(msg.arg1);
				mDownloadProgress.setProgress(0);
				mDownloadProgress.show();
				mDownloadProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						boolean handled = true;
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							mBeginDownload = false;
							if (mDownloadProgress != null) {
								mDownloadProgress.dismiss();
								mDownloadProgress = null;
							}
							setBtnEnable(mPlayTrackBtn, false);
							setBtnEnable(mPauseTrackBtn, false);
							setBtnEnable(mStopTrackBtn, false);
							setBtnEnable(mSettingTrackBtn, true);
							setBtnEnable(mTrackBtn, true);
							mTracksProgress.setEnabled(false);
						} else {
							handled = false;
						}
						return handled;
					}
				});
				proMsg = mHandler.obtainMessage(127);
				mHandler.sendMessage(proMsg);
				break;
			// The null check covers the dialog having been dismissed by the back key or by case
			// 224.
			case 223:
				int curProgress = msg.arg1;
				if (mDownloadProgress != null) {
					mDownloadProgress.setProgress(curProgress);
				}
				break;
			// Download finished: cancels any toast and closes the progress dialog.
			case 224:
				if (mToast != null) {
					mToast.cancel();
				}
				if (mDownloadProgress != null) {
					mDownloadProgress.dismiss();
					mDownloadProgress = null;
				}
				break;
			// Built only when no wait dialog is open, so repeated requests do not stack dialogs;
			// cases 228 and 229 close it.
			case 227:
				if (mDownDialog == null) {
					mDownDialog = new GPSClientWaitingDialog(mContext);
					mDownDialog.setTitle("末次位置");
					mDownDialog.setMessage("正在加载末次位置，请稍后...");
					mDownDialog.show();
				}
				break;
			// Partial-failure toast appears only while the download thread reports that it is
			// still running.
			case 230:
				if (_downLocktrackThread != null
						&& _downLocktrackThread.getRunningFlag()) {
					if (mToast != null) {
						mToast.setText(mContext.getResources().getString(
								R.string.part_tracks_downloading_failed));
					} else {
						mToast = Toast.makeText(mContext, mContext.getResources()
								.getString(R.string.part_tracks_downloading_failed),
								Toast.LENGTH_SHORT);
					}
					mToast.show();
				}
				break;
			// One alert dialog is reused for offline notices; obj supplies the message through
			// toString.
			case 231:
				if (!isFinishing()) {
					if (mDlgAlert == null) {
						mDlgAlert = new GPSClientAlertDialog(TracksPlayActivity.this);
					}
					mDlgAlert.setTitle("车辆离线");
					mDlgAlert.setMessage(msg.obj.toString());
					mDlgAlert.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDlgAlert.dismiss();
						}
					});
					mDlgAlert.show();
				}
				break;
			// obj must be a Map with Double "lon" and "lat" and Integer "zoom"; any other types
			// are skipped without an error.
			case 232:
				// 按消息中的经纬度和缩放级别定位地图
				try {
					if (msg != null && msg.obj != null && msg.obj instanceof Map) {
						Map<String, Object> loc = (Map<String, Object>) msg.obj;
						if (loc != null) {
							Object lonObj = loc.get("lon");
							Object latObj = loc.get("lat");
							Object zoomObj = loc.get("zoom");
							if (lonObj != null && lonObj instanceof Double
									&& latObj != null && latObj instanceof Double
									&& zoomObj != null && zoomObj instanceof Integer) {
								mGpsMap.setCenterAndZoom((Double) lonObj,
										(Double) latObj, (Integer) zoomObj);
							}
						}
					}
				} catch (Exception e) {
					Log.e("TracksPlayActivity", "设置地图范围失败："
							+ e.getMessage());
				}
				break;
				// The list is cleared and refilled in place so the adapter, which holds this same
				// list, sees the new rows.
				case 233:
					if(list==null){
						list = new ArrayList<Map<String,Object>>();
					}else{
						list.clear();
					}
					if ( mSelectedItems != null ) {
						Map<String, Object> map;
						for (int i=0; i<mSelectedItems.size(); i++) {
							map = new HashMap<String, Object>();
							map.put("CarNum", mSelectedItems.get(i).getCarNum());
							map.put("CarInfo", mSelectedItems.get(i));
							list.add(map);
						}
					}
					// The first call creates the adapter and binds it to the list view in the
					// lazily inflated content view; later calls only notify it of the change.
					if ( adapter == null ) {
						adapter = new SimpleAdapter(TracksPlayActivity.this, 
								list, R.layout.selected_car_item, 
								new String[] { "CarNum" }, 
								new int[]{ R.id.selected_cars_num});
						if ( mCarlistContentView == null ) {
							mCarlistContentView = LayoutInflater.from(TracksPlayActivity.this).inflate(R.layout.show_selected_cars, null, false);
						}
						ListView carList = (ListView) mCarlistContentView.findViewById(R.id.selected_cars_list);
				        carList.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Background download thread; case 230 reads its running flag.
	 */
	DownLoadTrackThread _downLocktrackThread = null;
	DownLoadTrackHandler _downLoadTrackHandler = null;
	/**
	 * Cleared when playback ends in case 114.
	 */
	private boolean mIsShowTrack = false;

	public TracksPlayActivity() {
		mDlgAlert = null;
	}

	/**
	 * Shared integer constants; none is read by the handler cases here.
	 */
	protected final int UPDATING = 1;
	protected final int CAR_INFO_ALTERING = 2;
	protected final int WEATHER_DETAIL = 3;

	/*******************************************************************************
	 * 所有组件通用属性
	 ******************************************************************************/
	protected boolean mMapUsed = false;
	protected Toast mToast = null;
	protected GPSClientAlertDialog mDlgAlert = null;
	protected CarInfoAlteringDialog mDlgCarInfoAltering = null;
	protected CarPwdAlteringDialog mDlgCarPwdAltering = null;

	/*******************************************************************************
	 * 天气状况通用属性
	 ******************************************************************************/
	protected TableLayout mTLWeatherStatus = null;
	protected ArrayList<Weather> mWeathers = null;
	protected WeatherIconImageIDs mWeatherIconImageIDs = null;

	protected TableLayout mTLWeather = null;
	protected ImageView mIVWeather = null;
	protected TextView mTVPlace = null;
	protected TextView mTVWeather = null;
	protected TextView mTVTemperature = null;
	protected ImageButton mImgBTNWeatherRefreshing = null;

	protected TableLayout mTLWeatherLoading = null;

	protected TableLayout mTLWeatherLoadingFailed = null;

	protected TextView mTVWeatherLoadingFailed = null;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before widening to long.
	 */
	protected final long DAY_MILLI_SECONDS = 1000 * 60 * 60 * 24;// 天毫秒数

	/*******************************************************************************
	 * 启动时显示的地图中心点经纬度通用属性
	 ******************************************************************************/
	protected final double DEFAULT_STARTUP_LON = 107.564942;
	protected final double DEFAULT_STARTUP_LAT = 34.885931;
	/**
	 * Zoom 3 goes with the fallback centre above; zoom 13 is applied by mLocationHandler on the
	 * first location fix.
	 */
	protected final int DEFAULT_STARTUP_ZOOM_LEVEL = 3;
	protected final int LOCATED_STARTUP_ZOOM_LEVEL = 13;
	/*******************************************************************************
	 * 启动时显示的地图区域通用属性
	 ******************************************************************************/
	protected double mStartupMinLon = Double.NaN;
	/**
	 * NaN marks each startup bound as not yet set.
	 */
	protected double mStartupMinLat = Double.NaN;
	protected double mStartupMaxLon = Double.NaN;
	protected double mStartupMaxLat = Double.NaN;
	/*******************************************************************************
	 * GPS定位时间轮询通用定义
	 ******************************************************************************/

	protected SimpleLocator mLocator = null;
	/**
	 * Lets only the first fix centre and zoom the map, so later fixes move the flag without
	 * pulling the view away.
	 */
	protected boolean isFirstLocation = true;
	private TimerTask mLocationTask = null;
	private boolean mIsUserLeaveHint = false;
	/**
	 * Reads startupLon and startupLat from the message Bundle; when the map is unused or live
	 * display is on, it replaces all flags with a single highlighted location flag.
	 */
	private Handler mLocationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			double startupLon = bundle.getDouble("startupLon");
			double startupLat = bundle.getDouble("startupLat");
			if (!mMapUsed || mRealTimeShowCar) {
				mGpsMap.clearAllFlag();
				mGpsMap.showHighlightFlag("我的位置", "", startupLon, startupLat,
						"symbols/locationFlag/location_flag.png");

				if (isFirstLocation) {
					mGpsMap.setCenterAndZoom(startupLon, startupLat, 
							LOCATED_STARTUP_ZOOM_LEVEL);
					isFirstLocation = false;
				}

			}
		}
	};

	protected View mCarView = null;

	/**
	 * Backing list shared with adapter; case 233 rebuilds it.
	 */
	private List<Map<String, Object>> list = null;
	private SimpleAdapter adapter = null;
	private String mMatchingCarNum = null;

}
