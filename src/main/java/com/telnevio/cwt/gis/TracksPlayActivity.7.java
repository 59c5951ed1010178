/*
 * Drives a map screen with two modes: a real-time view with a weather bar, and a track replay view
 * with play, pause, stop and settings buttons plus a seek bar. setLayoutParams picks the mode from
 * mRealTimeShowCar and wires the title-bar button; in replay mode it calls handleTrackButton to
 * attach the player listeners. Those listeners share flags and positions with background threads,
 * and map changes are requested by posting numbered messages to mHandler rather than by touching
 * views from the threads. locateCar fetches one car position and posts either the parsed result or
 * a failure code to the same handler.
 */
package com.telnevio.cwt.gis;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.stargis.android.gps.GPSMap;
import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.web.WebClient;
import java.util.ArrayList;
import org.json.JSONObject;
import org.mapsforge.android.maps.MapActivity;

public class TracksPlayActivity extends MapActivity {
	private Context mContext;

	private FrameLayout mFLMain;
	private GPSMap mGpsMap;
	private TextView mTVEndTime;
	private TextView mTVCurTime;
	private SeekBar mTracksProgress;
	private TableLayout mControlLayout;

	private Button mTrackBtn;

	private GpsTitleBar mTitleBar;
	private MenuItem mMenuSpeed;

	private int mWinWidth;
	private int mWinHeight;
	private boolean mRealTimeShowCar;
	private String mUserName;

	protected ImageView mIVDivider = null;
	protected TableLayout mTLSettings = null;
	protected Button mBTNSettingsClosing = null;

	private Button mSettingTrackBtn;
	private Button mPlayTrackBtn;
	private Button mPauseTrackBtn;
	private Button mStopTrackBtn;

	private String mTrackStartTime = null;
	private String mTrackStopTime = null;
	private CarInfo mCurChild;

	/**
	 * Set true by the forward-seek thread when it asks for a segment to be drawn; it is separate
	 * from mIsShowTrack, which the play, pause, stop and seek listeners toggle.
	 */
	boolean isShowTrack = false;

	private int mCurProgress = 0;
	private boolean mIsShowTrack = false;

	/**
	 * Seek bar progress when the user's touch begins; compared with mStopTouchPosition to tell a
	 * backward seek from a forward one.
	 */
	private int mStartTouchPosition = 0;
	private int mStopTouchPosition = 0;

	/**
	 * If any of mIsStopPlay, mIsPlayOver or mIsOver is set, the next Play press clears the map and
	 * restarts from progress 0; mIsOver follows the seek bar reaching its maximum.
	 */
	private boolean mIsStopPlay = false;
	private boolean mIsPausePlay = false;
	private boolean mIsOver = false;

	private Message proMsg = null;
	protected Tracks mTracksList = null;

	/**
	 * Compared with mTracksList.size() to tell whether more points can still arrive: a forward
	 * seek waits only while the list is shorter than both the target position and this count.
	 */
	private int mRecordCount = 0;

	/**
	 * Next point index the forward-seek thread will draw from; that loop runs only while mAddTrack
	 * stays true.
	 */
	private int mDownJ = 0;
	private boolean mAddTrack = false;

	private boolean mIsPlayOver = false;

	/**
	 * Null while the car list is still loading, which the real-time title button reports with a
	 * toast instead of opening the list.
	 */
	private ArrayList<CarInfo> mSelectedItems = null;

	/**
	 * One Toast is reused: later messages call setText on it, and every player button cancels it,
	 * so messages replace each other instead of queuing up.
	 */
	protected Toast mToast;

	protected TableLayout mTLWeatherStatus;

	Handler mHandler;

	private void setLayoutParams() {
		String s;

		if (mRealTimeShowCar) {
			mTitleBar.setBarTitle(mContext.getResources().getString(R.string.title_bar_display_real_time, mUserName));
			mTitleBar.setBarTrackBtnVisible(View.VISIBLE);
			mTitleBar.setWidthAndHeight(mWinWidth, mWinHeight);
			mTrackBtn = (Button) mTitleBar
					.findViewById(R.id.track_play_and_set);
			mTrackBtn.setEnabled(true);
			mTitleBar.setBarTrackBtnText("\u8f66\u8f86");
			if (mTrackBtn != null) {
				mTrackBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Null means the list is not loaded yet and empty means it is loaded
							// with nothing to choose; only a non-empty list opens the selection.
							if (mSelectedItems == null) {
								if (mToast != null) {
									mToast.setText("\u8f66\u8f86\u6b63\u5728\u52a0\u8f7d\uff0c\u8bf7\u7a0d\u7b49.");
								} else {
									mToast = Toast.makeText(
											TracksPlayActivity.this,
											"\u8f66\u8f86\u6b63\u5728\u52a0\u8f7d\uff0c\u8bf7\u7a0d\u7b49.",
											Toast.LENGTH_LONG);
								}
								mToast.show();
								return;
							}

							if (mSelectedItems.size() > 0) {
								showSelectedCarsList();
							} else {
								if (mToast != null) {
									mToast.setText("\u6ca1\u6709\u53ef\u9009\u8f66\u8f86\uff01");
								} else {
									mToast = Toast.makeText(
											TracksPlayActivity.this,
											"\u6ca1\u6709\u53ef\u9009\u8f66\u8f86\uff01",
											Toast.LENGTH_LONG);
								}
								mToast.show();
							}
						} catch (Exception e) {
						}

					}
				});
			}

			TableLayout.LayoutParams linearParams;
			linearParams = (TableLayout.LayoutParams) (mFLMain
					.getLayoutParams());
			// The map frame gets weight 1 in both modes, so it fills the space left by whichever
			// of the control row or weather row is hidden.
			linearParams.weight = 1.0f;
			mFLMain.setLayoutParams(linearParams);

			mControlLayout.setVisibility(View.GONE);
			mTLWeatherStatus.setVisibility(View.VISIBLE);

			initialWeatherViews();

			if (mMenuSpeed != null) {
				mMenuSpeed.setVisible(false);
			}
		} else {
			mTitleBar.setBarTitle(mContext.getResources().getString(R.string.title_bar_track_play, mUserName));
			mTitleBar.setBarTrackBtnVisible(View.INVISIBLE);
			mTitleBar
					.setBarTrackBtnText(mContext
							.getResources().getString(R.string.play_real_time));
			mTitleBar.setWidthAndHeight(mWinWidth, mWinHeight);
			mTrackBtn = (Button) mTitleBar
					.findViewById(R.id.track_play_and_set);
			if (mTrackBtn != null) {
				mTrackBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Switching to real time reruns this method with the flag set, so the
							// title, button and panels are rebuilt for that mode before
							// ShowCarOrTrack runs.
							mRealTimeShowCar = true;
							setLayoutParams();
							ShowCarOrTrack();
						} catch (Exception e) {
						}
					}
				});
			}

			// Stored times use "$" for the space and "!" for the colon, so "a$b!c" is shown as "a
			// b:c". Both mTrackStopTime and mTrackStartTime must be set before this branch runs,
			// because replace is called on them directly.
			s = mTrackStopTime.replace("$", " ").replace("!", ":");
			String curTime = mTrackStartTime.replace("$", " ").replace("!",
					":");
			mTVEndTime.setText(s);
			mTVCurTime.setText(curTime);

			TableLayout.LayoutParams linearParams;
			linearParams = (TableLayout.LayoutParams) (mFLMain
					.getLayoutParams());
			linearParams.weight = 1.0f;
			mFLMain.setLayoutParams(linearParams);

			mControlLayout.setVisibility(View.VISIBLE);
			mTLWeatherStatus.setVisibility(View.GONE);

			((TextView) findViewById(R.id.show_car_prompt))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.show_car_prompt))
					.setText("\u6b63\u5728\u5b9a\u4f4d\u8f66\u8f86\u5b9e\u65f6\u4f4d\u7f6e\uff0c\u8bf7\u7a0d\u5019...");

			// 初始化
			handleTrackButton();
			if (mMenuSpeed != null) {
				mMenuSpeed.setVisible(true);
			}
		}
	}

	/**
	 * Attaches every replay control listener; all five player buttons, the seek bar and the
	 * settings closing button must already be non-null, since none of them is checked.
	 */
	private void handleTrackButton() {

		mSettingTrackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mToast != null) {
					mToast.cancel();
				}
				resetTimeAndPlayTracks();
			}
		});

		mPlayTrackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					if (mToast != null) {
						mToast.cancel();
					}

					// A stopped or finished replay is reset here (cars removed, map flags cleared,
					// progress 0), so the next play starts from the first point.
					if (mIsStopPlay || mIsPlayOver || mIsOver) {
						if (mGpsMap != null) {
							mGpsMap.deleteAllCar();
							clearMapFlags();
						}
						if (mTracksProgress != null) {
							mTracksProgress.setProgress(0);
							mCurProgress = 0;
						}
						mIsStopPlay = false;
						mIsPlayOver = false;
						mIsOver = false;
					}

					// Message 126 is posted before playback starts, and mIsShowTrack is set so
					// that startPlayTracks runs with playback marked active.
					proMsg = mHandler.obtainMessage(126);
					mHandler.sendMessage(proMsg);

					mIsShowTrack = true;
					startPlayTracks();

				} catch (OutOfMemoryError e) {
					Log.e("TracksPlayActivity", "----- OutOfMemoryError ----- ");
				}
			}

		});

		mPauseTrackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					if (mToast != null) {
						mToast.cancel();
					}
					// Pause sets none of the stop or finished flags, so the next Play press
					// continues without clearing the map or the progress.
					mIsShowTrack = false;
					mIsPausePlay = true;
					setBtnEnable(mPlayTrackBtn, true);
					setBtnEnable(mPauseTrackBtn, false);
					setBtnEnable(mStopTrackBtn, true);
					setBtnEnable(mSettingTrackBtn, true);
					setBtnEnable(mTrackBtn, true);

				} catch (OutOfMemoryError e) {
					Log.e("TracksPlayActivity", "----- OutOfMemoryError ----- ");
				}
			}

		});

		mStopTrackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (mToast != null) {
						mToast.cancel();
					}
					// Setting mIsStopPlay makes the next Play press clear the cars and map flags
					// and restart at 0.
					mIsStopPlay = true;
					mIsShowTrack = false;

					setBtnEnable(mPlayTrackBtn, true);
					setBtnEnable(mPauseTrackBtn, true);
					setBtnEnable(mStopTrackBtn, false);
					setBtnEnable(mSettingTrackBtn, true);
					setBtnEnable(mTrackBtn, true);
				} catch (OutOfMemoryError e) {
					Log.e("TracksPlayActivity", "----- OutOfMemoryError ----- ");
				}
			}

		});

		mTracksProgress
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekbar, int progress,
							boolean fromUser) {
						// Reaching the maximum marks the replay over; any lower position,
						// including a drag back from the end, clears both finished flags, so Play
						// then continues instead of restarting.
						if (progress >= seekbar.getMax()) {
							try {
								mIsOver = true;
							} catch (OutOfMemoryError e) {
								Log.e("TracksPlayActivity", "----- OutOfMemoryError ----- ");
							}
						} else {
							mIsOver = false;
							mIsPlayOver = false;
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						if (mToast != null) {
							mToast.cancel();
						}
						// Dragging halts playback by clearing mIsShowTrack and records where the
						// drag began; Pause and Stop stay disabled until Play is pressed.
						mIsShowTrack = false;
						mStartTouchPosition = mTracksProgress.getProgress();
						Log.i("TracksPlayActivity", "begin to touch position:"
								+ mStartTouchPosition);
						setBtnEnable(mPlayTrackBtn, true);
						setBtnEnable(mPauseTrackBtn, false);
						setBtnEnable(mStopTrackBtn, false);
						setBtnEnable(mSettingTrackBtn, true);
						setBtnEnable(mTrackBtn, true);
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {

						if (mToast != null) {
							mToast.cancel();
						}

						mIsPausePlay = true;
						mStopTouchPosition = seekBar.getProgress();
						Log.i("TracksPlayActivity", "end to  touch position:"
								+ mStopTouchPosition);

						// Backward seek: a thread posts message 23 with the new position in arg1,
						// or message 36 when the bar was dragged to 0, and the handler redraws
						// from that.
						if (mStopTouchPosition < mStartTouchPosition) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										proMsg = mHandler.obtainMessage();

										if (mStopTouchPosition > 0) {
											proMsg.what = 23;
											proMsg.arg1 = mStopTouchPosition;

											mHandler.sendMessage(proMsg);
										} else {
											proMsg.what = 36;
											mHandler.sendMessage(proMsg);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();

						} else {
							mAddTrack = true;
							// 补画轨迹
							new Thread(new Runnable() {

								@Override
								public void run() {
									// Trace with start 10, stop 40 and mRecordCount 100: with 50
									// points loaded, message 9 and then message 24 with arg1 11
									// and arg2 40 are posted, mDownJ becomes 41 and the loop ends.
									// With only 20 loaded, message 7 is posted and the thread
									// polls every 100 ms until 40 points exist, then draws.
									mDownJ = mStartTouchPosition + 1;
									while (mDownJ <= mStopTouchPosition
											&& mAddTrack) {
										// A segment is drawn once its first point is loaded and
										// either its end point is loaded or the whole recording is
										// (size at least mRecordCount).
										if ((mDownJ <= mTracksList.size())
												&& ((mStopTouchPosition <= mTracksList
														.size())
														|| (mTracksList.size() >= mRecordCount))) {
											proMsg = mHandler.obtainMessage(9);
											mHandler.sendMessage(proMsg);

											if (mGpsMap != null
													&& mTracksList != null
													&& mTracksList.size() > 0) {
												try {

													isShowTrack = true;
													// arg2 is the stop position capped at the list size,
													// so a seek past the last loaded point draws only up
													// to the end of the list.
													proMsg = mHandler
															.obtainMessage(
																	24,
																	mDownJ,
																	mStopTouchPosition > mTracksList
																			.size() ? (int) mTracksList
																			.size()
																			: mStopTouchPosition);
													mHandler.sendMessage(proMsg);
												} catch (NullPointerException nure) {
													Log.i("TracksPlayActivity", "e:"
															+ nure.toString());
												} catch (Exception e) {

													Log.i("TracksPlayActivity", "e:"
															+ e.toString());
												}

											}
											// Moving mDownJ past the stop position ends the loop
											// after one pass; the whole range goes out in a single
											// message.
											mDownJ = mStopTouchPosition + 1;
											continue;
										}

										proMsg = mHandler.obtainMessage();

										// A start point beyond mRecordCount posts message 37
										// instead of waiting for more points.
										if (mDownJ > mRecordCount) {
											proMsg.what = 37;
											mHandler.sendMessage(proMsg);
										} else if (mTracksList.size() < mStopTouchPosition
												&& (mStopTouchPosition <= mRecordCount)
												|| (mStopTouchPosition > mRecordCount && mTracksList
														.size() < mRecordCount)) {
											proMsg.what = 7;
											mHandler.sendMessage(proMsg);
											// wait until enough track points have been loaded
											do {
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											} while ((mTracksList.size() < mStopTouchPosition && (mStopTouchPosition <= mRecordCount))
													|| ((mStopTouchPosition > mRecordCount) && (mTracksList
															.size() < mRecordCount)));

										}
									}

									// Progress follows the drop position only when the loop
									// actually passed it and that position lies within the
									// recording plus one.
									if (mDownJ > mStopTouchPosition
											&& mRecordCount + 1 >= mStopTouchPosition) {
										mCurProgress = mStopTouchPosition;
									}

									// Starting past the recording pins progress at mRecordCount
									// and posts message 37.
									if (mDownJ > mRecordCount) {
										mCurProgress = mRecordCount;
										proMsg = mHandler.obtainMessage(37);
										mHandler.sendMessage(proMsg);
									}
								}
							}).start();
						}

						// The UI thread sets progress to the drop position immediately, without
						// waiting for the background thread to finish drawing.
						mCurProgress = mStopTouchPosition;
						seekBar.setProgress(mCurProgress);

					}
				});

		// gone the settings bar.
		mBTNSettingsClosing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mToast != null) {
					mToast.cancel();
				}
				mIVDivider.setVisibility(View.GONE);
				mTLSettings.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Fetches the car's current position and posts it to the handler.
	 */
	private void locateCar() {
		// The URL is built from the current car's id and 0; mCurChild must be set before this
		// runs.
		ConstantTool consTool = new ConstantTool();
		String carInforUrl = consTool.getCarCurPosition(mContext, mCurChild
				.getCarId(), 0);
		WebClient client = new WebClient(carInforUrl);

		try {
			JSONObject jsonObject = client.getByJson();
			// A null response posts nothing, so the handler receives neither 225 nor 226.
			if (jsonObject != null) {
				Log.i("TracksPlayActivity", "names:" + jsonObject.names());
				boolean isSuccess = jsonObject.getBoolean("isSuccess");
				// If the CmdError key is missing, this throws, the catch logs it and no message is
				// posted.
				jsonObject.getString("CmdError");

				if (isSuccess) {
					CarCurPositionInfo carCurPosInfo = new CarCurPositionInfo();
					carCurPosInfo.setMileage(jsonObject
							.getLong("DistanceDiff"));
					carCurPosInfo.setAddress(jsonObject.getString("Address"));
					carCurPosInfo.setCarNum(jsonObject.getString("CarNum"));
					carCurPosInfo.setDirect(jsonObject.getInt("Direct"));
					carCurPosInfo.setAccOn(jsonObject.getBoolean("IsAcc"));
					carCurPosInfo.setGpsSignal(jsonObject
							.getBoolean("HasGpsSignal"));
					carCurPosInfo.setGpsTime(jsonObject.getString("GpsTime"));
					carCurPosInfo.setLatitude(jsonObject.getDouble("Latitude"));
					carCurPosInfo.setLongitude(jsonObject.getDouble("Longitude"));
					carCurPosInfo.setSpeed(jsonObject.getInt("Speed"));
					carCurPosInfo.setTranSport(jsonObject.getBoolean("IsTranSport"));

					// Message 225 carries the parsed position as its obj; message 226 reports a
					// response whose isSuccess flag is false.
					Message msg = mHandler.obtainMessage(225, carCurPosInfo);
					mHandler.sendMessage(msg);
				} else {
					Message msg = mHandler.obtainMessage(226);
					mHandler.sendMessage(msg);
				}
			}

		} catch (Exception e) {
			Log.i("TracksPlayActivity", "Exception:" + e.toString());
		}

	}

	/**
	 * Expects a non-null button; the listeners also pass mTrackBtn, which setLayoutParams assigns
	 * from the title bar.
	 */
	private void setBtnEnable(Button btn, boolean isAble) {
		btn.setEnabled(isAble);
	}

}
