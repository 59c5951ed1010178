/*
 * Downloads a vehicle's recorded track for a time range on a background thread and reports
 * progress to the UI through numbered messages on mHandler. run first asks the server for the
 * record count. If the reply reports failure or a login timeout, it re-authenticates with the
 * stored user name and password, then repeats the request. The count is capped at 11000, and
 * parseTrackPages fetches the points page by page into mTracksList, starting playback once the
 * progress total is reached. DownLoadTrackHandler turns exception and quit messages into
 * overridable hooks, and the quit methods stop the page loop through the running flag.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.web.WebClient;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.android.maps.MapActivity;

public class TracksPlayActivity extends MapActivity {

	// 上下文对象
	private Context mContext;

	/* 相关数据 */
	private String mTrackStartTime = null; // 开始时间
	/**
	 * Together with mTrackStartTime, this bounds both the count request and every page request.
	 */
	private String mTrackStopTime = null; // 结束时间
	/**
	 * Sent with mUserName only when a reply asks for re-authentication.
	 */
	protected String mPassword = null; // 密码
	protected Tracks mTracksList = null; // 轨迹点
	/**
	 * Set from the server's RecordCount and capped at 11000 in run. After a download of fewer than
	 * 1000 records it is replaced by the number of points actually kept.
	 */
	private int mRecordCount = 0; // 轨迹点记录数
	/**
	 * Equals mRecordCount up to a ceiling of 1000. The page loop treats reaching it as the end of
	 * the download.
	 */
	private int mTotalProgress = 0; // 进度条总数
	/**
	 * The page loop runs only while this is true, and it is cleared once every page has been
	 * requested.
	 */
	private boolean mBeginDownload = false; // 开始下载
	private CarInfo mCurChild; // 当前要回放轨迹的车辆信息
	/**
	 * Cleared after the first dialog setup message, so later downloads skip messages 9 and 221 at
	 * the start.
	 */
	private boolean mShowDownDialog = true; // 显示下载进度对话框
	private String mUserName;
	private boolean mIsShowTrack = false; // 是否显示轨迹

	private Message proMsg = null;

	Handler mHandler;

	/**
	 * Maps message codes to onException and onQuit; a null or non-Exception payload is replaced by
	 * a new exception.
	 */
	class DownLoadTrackHandler extends Handler {
		public static final int EXCEPTION = 0;
		public static final int QUIT = 1;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg == null) {
				onException(new NullPointerException("Message无效"));
				return;
			}

			final int action = msg.what;
			switch (action) {
			case EXCEPTION:
				if (msg.obj == null || !(msg.obj instanceof Exception)) {
					onException(new IllegalArgumentException("异常信息无效"));
					break;
				}
				onException((Exception) msg.obj);
				break;
			case QUIT:
				onQuit();
				break;
			}
		}

		/**
		 * Empty hook; a subclass supplies the reaction to a failed download.
		 */
		protected void onException(Exception e) {

		}

		/**
		 * Empty hook; it is called when the download thread posts QUIT or when quit is called with
		 * a handler on a thread that is not alive.
		 */
		protected void onQuit() {

		}
	}

	/**
	 * <p>
	 * 网络请求下载轨迹线程
	 * </p>
	 * 
	 */
	class DownLoadTrackThread extends Thread {

		/**
		 * Stays null unless quit(DownLoadTrackHandler) was called; run only posts QUIT when it is
		 * set.
		 */
		private DownLoadTrackHandler mDownLoadTrackHandler = null;
		/**
		 * Checked before each page and after each page request, so a cleared flag ends the loop
		 * without parsing further data.
		 */
		private Boolean _runningFlag = true;

		public DownLoadTrackThread() {

		}

		/**
		 * <p>
		 * 解析轨迹信息
		 * </p>
		 * 
		 * @param tracksJSON
		 * @throws Exception
		 */
		protected void parseTracks(JSONObject tracksJSON, int curDownProgress)
				throws Exception {
			// getJSONArray throws if TrackInfos is missing, and that exception reaches the catch
			// in the page loop.
			JSONArray trackInfos = tracksJSON.getJSONArray("TrackInfos");

			loadTrackList(trackInfos);

			// Progress message 223 is posted only for a value in 1..mTotalProgress.
			if (curDownProgress > 0
					&& curDownProgress <= mTotalProgress) {
				proMsg = mHandler.obtainMessage(223, curDownProgress, 0);
				mHandler.sendMessage(proMsg);
			}
		}

		/**
		 * <p>
		 * 解析轨迹分页
		 * </p>
		 * 
		 */
		protected void parseTrackPages(ConstantTool consTool) {
			// Messages 9 and then 123 are posted when there is nothing to download.
			if (mShowDownDialog) {
				proMsg = mHandler.obtainMessage(9);
				mHandler.sendMessage(proMsg);
			}
			if (mRecordCount <= 0) {
				proMsg = mHandler.obtainMessage(123);
				mHandler.sendMessage(proMsg);
			}

			if (mRecordCount > 0) {
				int defalutPageCount;
				int defalutCount;
				// Page size is one tenth of the progress total. For example, 250 records gives
				// total 250 and page size 25, while 1500 records gives total 1000 and page size
				// 100. Below 10 records, the whole set is one page.
				if (mRecordCount >=1000) {
					mTotalProgress = 1000;
					defalutCount = 1000 / 10;
					defalutPageCount = defalutCount;
				} else {
					mTotalProgress = mRecordCount;
					if(mTotalProgress < 10){
						defalutPageCount = mTotalProgress;
					}else{
						defalutCount = mTotalProgress / 10;
						defalutPageCount = defalutCount;
					}			
				}

				if (mShowDownDialog) {
					proMsg = mHandler.obtainMessage(221, mTotalProgress, 0);
					mHandler.sendMessage(proMsg);
					mShowDownDialog = false;
				}

				ConstantTool.getPhoneImei(mContext);
				int curDownProgress = 0;
				int curPage = 1;
				int counter = mRecordCount;
				int exePageCount;
				// Page count is rounded up. With 253 records and page size 25, there are 11 pages,
				// and the last page covers only 3 records.
				if (mRecordCount % defalutPageCount != 0) {
					exePageCount = (mRecordCount / defalutPageCount) + 1;
				} else {
					exePageCount = mRecordCount / defalutPageCount;
				}

				// Requests pages 1 through exePageCount in order while the download is still
				// wanted.
				while (curPage <= exePageCount && mBeginDownload) {
					if (!_runningFlag) {
						return;
					}

					int pageCount;
					// Full pages use the page size, and the final partial page uses what remains
					// of counter.
					if (counter / defalutPageCount > 0) {
						pageCount = defalutPageCount;
					} else {
						pageCount = counter;
					}
					// 累计下载进度
					curDownProgress += pageCount;

					ConstantTool consTool2 = new ConstantTool();
					// The request is built from the total record count, the page number and the
					// page size.
					String mTrackInfoUrl = consTool2.getTrackInfoUrl(mContext,
							mCurChild.getCarId(), 0, //
							mTrackStartTime, mTrackStopTime, //
							String.valueOf(mRecordCount), //
							curPage, //
							defalutPageCount);

					WebClient webClient = new WebClient(mTrackInfoUrl);

					try {
						JSONObject result = webClient.getByJson();
						if(!_runningFlag){
							return;
						}
						
						// A null reply posts 230 and continues without advancing curPage, so the
						// same page is requested again.
						if (result == null) {
							Message msg = mHandler.obtainMessage(230);
							mHandler.sendMessage(msg);
							continue;
						}

						boolean isSuccess = result.getBoolean("isSuccess");
						String cmdError = result.getString("CmdError");
						// Failure or a login timeout triggers re-authentication, and the page
						// request is then repeated once.
						if (!isSuccess
								|| (cmdError != null && cmdError
										.equals(mContext.getResources()
												.getString(
														R.string.login_timeout)))) {
							// The same WebClient is pointed at the service URL for authentication
							// and pointed back at the page URL afterwards.
							webClient.setServiceURI(consTool2
									.getServiceUrl(mContext));

							// 鉴权
							List<NameValuePair> authorityParams = consTool2
									.getAuthorityParams(mContext, mUserName,
											mPassword);
							result = webClient
									.executeForJsonWithGZip(authorityParams);
							if (result == null) {

								Message msg = mHandler.obtainMessage(230);
								mHandler.sendMessage(msg);
								continue;
							}

							isSuccess = result.getBoolean("isSuccess");
							cmdError = result.getString("CmdError");
							if (!isSuccess
									|| (cmdError != null && cmdError
											.equals(mContext.getResources()
													.getString(
															R.string.login_timeout)))) {

								Message msg = mHandler.obtainMessage(105);
								mHandler.sendMessage(msg);
								continue;
							}

							// After a successful login, the original page request is repeated.
							webClient.setServiceURI(mTrackInfoUrl);
							result = webClient.getByJson();
							if (result == null) {

								Message msg = mHandler.obtainMessage(230);
								mHandler.sendMessage(msg);
								continue;
							}
							isSuccess = result.getBoolean("isSuccess");
							cmdError = result.getString("CmdError");
							if (!isSuccess
									|| (cmdError != null && cmdError
											.equals(mContext.getResources()
													.getString(
															R.string.login_timeout)))) {

								Message msg = mHandler.obtainMessage(105);
								mHandler.sendMessage(msg);
								continue;
							}
						}
						// Adds this page's points and reports the accumulated progress.
						parseTracks(result, curDownProgress);
					} catch (Exception e) {
						// A parse or network exception posts 230 and reports progress as if the
						// page had been read, and the loop moves on.
						proMsg = mHandler.obtainMessage(230);
						mHandler.sendMessage(proMsg);
						proMsg = mHandler.obtainMessage(223,
								curDownProgress, 0);
						mHandler.sendMessage(proMsg);
					}

					curPage++;
					// Lowers counter by a full page even on the last page. That is harmless,
					// because the loop ends by page count.
					counter -= defalutPageCount;

					// curDownProgress reaches mTotalProgress only when the pages cover exactly the
					// progress total. With 253 records that happens after the 11th page (10 × 25 +
					// 3).
					if (curDownProgress == mTotalProgress) {
						// 轨迹数据加载完成
						proMsg = mHandler.obtainMessage(224);
						mHandler.sendMessage(proMsg);
						mIsShowTrack = true;
						// Below 1000 records, the count is replaced by the points kept after
						// loadTrackList skips coordinates equal to 0 or 1.
						if(mRecordCount < 1000){
							mRecordCount = (int) mTracksList.size();
						}
						// Plays the track if any points survived; otherwise posts 9 and then 123.
						if (mTracksList.size() > 0) {
							startPlayTracks();
						} else {
							proMsg = mHandler.obtainMessage(9);
							mHandler.sendMessage(proMsg);
							proMsg = mHandler.obtainMessage(123);
							mHandler.sendMessage(proMsg);
						}
					}
				}

				if (curPage > exePageCount) {
					mBeginDownload = false;
				}
			}
		}

		@Override
		public void run() {

			// Starts each run with an empty list, so points from an earlier range are not mixed
			// in.
			if (mTracksList != null) {
				mTracksList.clear(); // 清除轨迹记录
			}

			ConstantTool consTool = new ConstantTool();
			// Asks for the number of records in the time range before any pages are requested.
			String mTrackCountUrl = consTool.getTrackCountUrl(mContext,
					mCurChild.getCarId(), //
					mTrackStartTime, //
					mTrackStopTime);

			WebClient client = new WebClient(mTrackCountUrl);
			Log.i("GPS_URL", "url:" + mTrackCountUrl);
			try {
				JSONObject result = client.getByJson();

				// Every early exit in run posts its error code, followed by 9 and then 123.
				if (result == null) {
					Message msg = mHandler.obtainMessage(120);
					mHandler.sendMessage(msg);

					proMsg = mHandler.obtainMessage(9);
					mHandler.sendMessage(proMsg);
					proMsg = mHandler.obtainMessage(123);
					mHandler.sendMessage(proMsg);
					return;
				}

				Log.i("TracksPlayActivity", "jsonObject names:" + result.names());
				boolean isSuccess = result.getBoolean("isSuccess");
				String cmdError = result.getString("CmdError");
				result.getLong("MaxDistance");
				result.getLong("MinDistance");
				mRecordCount = result.getInt("RecordCount");

				// Mirrors the page loop: authenticate, then repeat the count request once. Message
				// 105 is posted when authentication or the repeated request still fails.
				if (!isSuccess
						|| (cmdError != null && cmdError.equals(mContext
								.getResources().getString(
										R.string.login_timeout)))) {
					client.setServiceURI(consTool.getServiceUrl(mContext));

					// 鉴权
					List<NameValuePair> authorityParams = consTool
							.getAuthorityParams(mContext, mUserName, mPassword);
					result = client.executeForJsonWithGZip(authorityParams);
					if (result == null) {

						Message msg = mHandler.obtainMessage(120);
						mHandler.sendMessage(msg);

						proMsg = mHandler.obtainMessage(9);
						mHandler.sendMessage(proMsg);
						proMsg = mHandler.obtainMessage(123);
						mHandler.sendMessage(proMsg);
						return;
					}

					isSuccess = result.getBoolean("isSuccess");
					cmdError = result.getString("CmdError");
					if (!isSuccess
							|| (cmdError != null && cmdError
									.equals(mContext.getResources().getString(
											R.string.login_timeout)))) {

						Message msg = mHandler.obtainMessage(105);
						mHandler.sendMessage(msg);

						proMsg = mHandler.obtainMessage(9);
						mHandler.sendMessage(proMsg);
						proMsg = mHandler.obtainMessage(123);
						mHandler.sendMessage(proMsg);
						return;
					}

					client.setServiceURI(mTrackCountUrl);
					result = client.getByJson();
					if (result == null) {

						Message msg = mHandler.obtainMessage(120);
						mHandler.sendMessage(msg);

						proMsg = mHandler.obtainMessage(9);
						mHandler.sendMessage(proMsg);
						proMsg = mHandler.obtainMessage(123);
						mHandler.sendMessage(proMsg);
						return;
					}
					isSuccess = result.getBoolean("isSuccess");
					cmdError = result.getString("CmdError");
					if (!isSuccess
							|| (cmdError != null && cmdError
									.equals(mContext.getResources().getString(
											R.string.login_timeout)))) {

						Message msg = mHandler.obtainMessage(105);
						mHandler.sendMessage(msg);

						proMsg = mHandler.obtainMessage(9);
						mHandler.sendMessage(proMsg);
						proMsg = mHandler.obtainMessage(123);
						mHandler.sendMessage(proMsg);
						return;
					}

					mRecordCount = result.getInt("RecordCount");
				}

				// Caps the download at 11000 records.
				if (mRecordCount > 11000) {
					mRecordCount = 11000;
				}

				// Reports the capped record count as a statistics event.
				StatService.onEvent(TracksPlayActivity.this,
						getString(R.string.track_record_count_statistic_event),
						String.valueOf(mRecordCount));

				// Runs the paged download on this same thread.
				parseTrackPages(consTool);

			} catch (Exception e) {
				// Any exception while reading the count ends the run with messages 9 and 123.
				proMsg = mHandler.obtainMessage(9);
				mHandler.sendMessage(proMsg);
				proMsg = mHandler.obtainMessage(123);
				mHandler.sendMessage(proMsg);
			}

			// Synchronized with quit, so the handler cannot change between the null check and the
			// send.
			synchronized (this) {
				if (mDownLoadTrackHandler != null) {
					mDownLoadTrackHandler
							.sendMessage(mDownLoadTrackHandler
									.obtainMessage(DownLoadTrackHandler.QUIT));
				}
			}
		}

		public void setRunningFlag(Boolean _runningFlag) {
			this._runningFlag = _runningFlag;
		}

		public Boolean getRunningFlag() {
			return this._runningFlag;
		}

		/**
		 * Stops the loop without any QUIT notification, because run finds no handler.
		 */
		public void quit() {
			synchronized (this) {
				mDownLoadTrackHandler = null;
				_runningFlag = false;
			}
		}

		/**
		 * Stops the loop and records the handler that receives QUIT. The message is sent at once
		 * if the thread is not alive; otherwise run sends it at the end.
		 */
		public void quit(DownLoadTrackHandler downloadTrackHandler) {
			synchronized (this) {
				mDownLoadTrackHandler = downloadTrackHandler;
				_runningFlag = false;

				if (this == null || !this.isAlive()) {
					mDownLoadTrackHandler.sendMessage(mDownLoadTrackHandler
							.obtainMessage(DownLoadTrackHandler.QUIT));
				}
			}
		}

		/**
		 * 加载车辆跟踪信息
		 * 
		 * @param tackJsonArray
		 */
		private void loadTrackList(JSONArray tackJsonArray) {
			// A null or empty array adds nothing.
			if (tackJsonArray != null && tackJsonArray.length() > 0) {
				final int trackCount = tackJsonArray.length();
				for (int i = 0; i < trackCount; i++) {
					try {
						JSONObject trackJsonObj = tackJsonArray
								.getJSONObject(i);
						// Points with a longitude or latitude of exactly 0 or 1 are skipped.
						if (trackJsonObj.getDouble("Longitude") == 0
								|| trackJsonObj.getDouble("Longitude") == 1
								|| trackJsonObj.getDouble("Latitude") == 0
								|| trackJsonObj.getDouble("Latitude") == 1) {
							continue;
						}

						TrackInfo trackInfo = new TrackInfo();
						// Every field is read with a strict getter, so a point missing any key is
						// dropped by the catch below.
						trackInfo
								.setSpeed((float) trackJsonObj.getDouble("Speed"));
						trackInfo.setDistanceDiff(trackJsonObj
								.getLong("DistanceDiff"));
						trackInfo.setLongitude(trackJsonObj
								.getDouble("Longitude"));
						trackInfo.setLatitude(trackJsonObj
								.getDouble("Latitude"));
						trackInfo.setAcc(trackJsonObj.getBoolean("IsAcc"));
						trackInfo.setHasWarning(trackJsonObj
								.getBoolean("HasWarning"));
						trackInfo.setWarningMessages(trackJsonObj
								.getString("WarningMessages"));
						trackInfo.setTranSport(trackJsonObj
								.getBoolean("IsTranSport"));
						trackInfo.setGpsSignal(trackJsonObj
								.getBoolean("HasGpsSignal"));
						trackInfo.setGpsTime(trackJsonObj.getString("GpsTime"));
						trackInfo.setDirect(trackJsonObj.getInt("Direct"));
						trackInfo.setIconType(trackJsonObj.getInt("IconType"));
						trackInfo.setOffsetLongitude(trackJsonObj
								.getDouble("OffsetLongitude"));
						trackInfo.setOffsetLatitude(trackJsonObj
								.getDouble("OffsetLatitude"));
						trackInfo.setCarNum(trackJsonObj.getString("CarNum"));
						trackInfo.setLineType(trackJsonObj.getInt("LineType"));
						trackInfo.setAddress(trackJsonObj.getString("Address"));

						// Appends to the shared list that startPlayTracks and the final size check
						// use.
						mTracksList.add(trackInfo);
					} catch (JSONException e) {
						// Only the failing point is lost; the rest of the page is still loaded.
						Log.e("TracksPlayActivity", "加载轨迹出错：" + e.getMessage());
					}
				}
			}
		}

	}

}
