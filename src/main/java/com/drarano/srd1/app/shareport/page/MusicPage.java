/*
 * Runs a music player panel on top of a file-browsing page. Button listeners and the music
 * service's delegate callbacks (duration, seek, buffer, end, error) keep the seek bar, the time
 * text, the track name and the play, repeat and random icons in step. Play state, repeat mode,
 * random mode and the kept track name and remote path are static, so every MusicPage instance and
 * subclass, such as the playlist content page, shares them. Track changes go through getCurSel,
 * which finds the kept path in the active queue, and playMusic, which wraps the index, applies
 * random choice, records the new path and asks the service to play a URL. When a track ends or
 * fails, endPlay picks the next step from the repeat mode, and in random mode without repeat
 * mRandomListTmp is used up from its front.
 */
package com.drarano.srd1.app.shareport.page;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.adapter.DefaultAdapter;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.app.shareport.ctrl.KKProgressDialog;
import com.drarano.srd1.app.shareport.ctrl.MusicDelegate;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Implements MusicDelegate so the music service can send playback events back to this page once
 * regDelegate has run.
 */
public class MusicPage extends FlowPage implements MusicDelegate {

	protected ImageButton mBtnHandle;
	protected ImageView mBtnPlay;
	protected SeekBar mSeekBar;
	protected ImageView mBtnPlayPrev;
	protected ImageView mBtnPlayNext;
	protected ImageView mBtnPlayRepeat;
	protected ImageView mBtnPlayRandom;
	TextView mPlayName;
	TextView mPlayTime;
	/**
	 * Name shown again when durationOfMusic reports a new track; the remote path below is what
	 * getCurSel matches to find the current track in a queue.
	 */
	static String mNameKeep;
	static String mRemotePathKeep;
	/**
	 * PlayRepeat steps mReptCnt 0, 1, 2, then back to 0, so the cycle is none, all, one, because
	 * ID_REPTALL is 1 and ID_REPT1 is 2.
	 */
	final int ID_REPT_NONE = 0;
	final int ID_REPT1 = 2;
	final int ID_REPTALL = 1;
	static int mReptCnt;
	protected static boolean mIsRepeatOne;
	protected static boolean mIsRepeatAll;
	protected static boolean mIsPlayFromList;
	protected static boolean mIsRandomMode;
	protected static boolean mIsBackMode;
	public static boolean mIsPlaying;
	/**
	 * Set by onPause when background play is off; durationOfMusic uses it up once so the button is
	 * not switched to playing.
	 */
	protected static boolean mOnPauseEvent;
	List<DrwsFileInfo> mArrInfo;
	/**
	 * Consecutive playback errors; durationOfMusic clears it when a track loads.
	 */
	int mErrCount = 0;
	int mRandomCount = 0;
	/**
	 * Set by endPlay and cleared by playMusic; while set, prev/next in playlist random mode read
	 * mRandomListTmp, and playMusic may take its head instead of the index.
	 */
	boolean mFromEndPlay;
	DefaultAdapter mAdapter;
	/**
	 * Working random queue taken from the service; in random mode without repeat its head is the
	 * playing track, and endPlay removes that head on each track end.
	 */
	List<DrwsFileInfo> mRandomListTmp;
	/**
	 * Service random queue holding an unshuffled copy of the active queue, indexed by FM's current
	 * click index.
	 */
	List<DrwsFileInfo> mRandomList;

	/**
	 * True between onStart and onStop; the loading dialog is only shown while it is true.
	 */
	boolean mActivity;
	static ProgressDialog mPrgDlg;
	int mLastPage;

	@Override
	protected void showList(boolean bTrue) {
		// Any loading dialog is closed before the list appears.
		this.closeProgDlg();
		super.showList(bTrue);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBtnPlay = (ImageView) findViewById(R.id.imgPlayPauseChk);
		mSeekBar = (SeekBar) findViewById(R.id.music_seekBar);
		mPlayTime = (TextView) findViewById(R.id.music_time);
		mPlayName = (TextView) findViewById(R.id.music_name);
		mBtnPlayPrev = (ImageView) findViewById(R.id.imgPrevPlay);
		mBtnPlayNext = (ImageView) findViewById(R.id.imgNextPlay);
		mBtnPlayRandom = (ImageView) findViewById(R.id.imgRandom);
		mBtnPlayRepeat = (ImageView) findViewById(R.id.imgRepeat);
		mBtnHandle = (ImageButton) findViewById(R.id.handle);

		mSeekBar.setOnSeekBarChangeListener(new SeekBarChange());
		mBtnPlay.setOnClickListener(new PlayPauseListener());
		mBtnPlayPrev.setOnClickListener(new PlayPrev());
		mBtnPlayNext.setOnClickListener(new PlayNext());
		mBtnPlayRepeat.setOnClickListener(new PlayRepeat());
		mBtnPlayRandom.setOnClickListener(new PlayRandom());

		mMusicServiceCtrl = FM.getMusicServiceCtrl();
		mMusicService = FM.getMusicService();
		// Without a service control the delegate is not registered and mRandomListTmp stays null,
		// so setRandomList cannot be used.
		if (mMusicServiceCtrl != null) {
			regMusicDelegate();
			this.updateState();
			regDrawerListener();
			mRandomListTmp = mMusicService.getRandomTmpQueue();
		}
		// 取得设置的背景播放
		SharedPreferences appViews = this.getSharedPreferences("SETTINGS",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor bg = appViews.edit();
		// A stored "0", which is also the default, turns background play on; any other value turns
		// it off.
		String a = appViews.getString("BG", "0");
		SettingInfo tempSet = FM.getInstance().getSettingInfo();
		if (a.equals("0")) {
			tempSet.setBackgroundMode(true);
			bg.putString("BG", "0");
		} else {
			tempSet.setBackgroundMode(false);
			bg.putString("BG", "1");
		}
		FM.getInstance().setSettingInfo(tempSet);
		// Read back from the settings; onPause reads it again before deciding whether to stop
		// playback.
		mIsBackMode = FM.getInstance().getSettingInfo().getBackgroundMode();// true
																			// 为后台模式
		this.showList(false);
	}

	private void regMusicDelegate() {
		mMusicService.regDelegate(this.getApplicationContext(), this);
	}

	protected void regDrawerListener() {
		// The drawer handle shows a down arrow while open and an up arrow while closed.
		mMusicPanel.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				mBtnHandle.setBackgroundResource(R.drawable.arrow_down);
			}

		});

		mMusicPanel.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				mBtnHandle.setBackgroundResource(R.drawable.arrow_up);
			}

		});
	}

	/*
	 * 
	 * 初始化Play UI narrow
	 */
	protected void resetAll() {
		// Clears the panel and the static play, random and repeat state; onPause uses this when
		// background play is off.
		mNameKeep = "--";
		mPlayName.setText(mNameKeep);
		mPlayTime.setText("--:-- / --:--");
		mSeekBar.setProgress(0);

		mIsPlaying = false;
		mIsRandomMode = false;
		mIsRepeatAll = false;
		mIsRepeatOne = false;
		mReptCnt = 0;
		this.updateState();
		this.updateBtn();
	}

	protected void updateState() {
		// Redraws all three toggle icons from static state; a mReptCnt outside 0 to 2 leaves the
		// repeat icon unchanged.
		if (mIsRandomMode) {
			mBtnPlayRandom.setImageDrawable(getResources().getDrawable(
					R.drawable.rand_icon64b));
		} else {
			mBtnPlayRandom.setImageDrawable(getResources().getDrawable(
					R.drawable.rand_icon64));
		}

		// repeat
		switch (mReptCnt) {
		case ID_REPT_NONE:
			mBtnPlayRepeat.setImageDrawable(getResources().getDrawable(
					R.drawable.ico_rept_none));
			break;
		case ID_REPTALL:
			mBtnPlayRepeat.setImageDrawable(getResources().getDrawable(
					R.drawable.ico_reptall));
			break;
		case ID_REPT1:
			mBtnPlayRepeat.setImageDrawable(getResources().getDrawable(
					R.drawable.ico_rept1));
			break;
		}
		if (mIsPlaying) {
			mBtnPlay.setImageDrawable(getResources().getDrawable(
					R.drawable.music_pause));
		} else {
			mBtnPlay.setImageDrawable(getResources().getDrawable(
					R.drawable.music_play));
		}
	}

	protected boolean isFromListPage() {
		// The result is also stored in static mIsPlayFromList, which PlayPrev, PlayNext and
		// endPlay read without calling this.
		if (mThis instanceof PlayListContentPage) {
			mIsPlayFromList = true;
		} else {
			mIsPlayFromList = false;
		}
		return mIsPlayFromList;
	}

	/**
	 * Fills both the service random queue and the working queue from the active queue, then passes
	 * the working copy to makeRandomArray; mRandomListTmp must already be set from the service.
	 */
	protected void setRandomList() {

		this.isFromListPage();
		List<DrwsFileInfo> tmpIn = null;
		if (mIsPlayFromList) {
			tmpIn = mMusicService.getPlayListMusicQueue();
		} else {
			tmpIn = mMusicService.getMusicPlayQueue();
		}

		mRandomList = mMusicService.getMusicRandomQueue();
		mRandomList.clear();
		mRandomListTmp.clear();
		for (DrwsFileInfo info : tmpIn) {
			mRandomList.add(info);
			mRandomListTmp.add(info);
		}
		makeRandomArray(mRandomListTmp);
	}

	int getReptMode() {
		return mReptCnt;
	}

	private int getCurSel(List<DrwsFileInfo> tmpIn) {
		// Linear search by path; if no track matches it returns the list size, e.g. 3 for three
		// tracks, which PlayNext turns into 4 (wrapped to 0 by playMusic) and PlayPrev into 2, the
		// last track.
		int curNo = 0;
		for (DrwsFileInfo tmp : tmpIn) {
			if (!tmp.getPath().equals(mRemotePathKeep)) {
				curNo++;
			} else {
				break;
			}
		}
		return curNo;
	}

	private void playMusic(List<DrwsFileInfo> tmpIn, int no) {
		if (tmpIn == null) {
			return;
		}

		// Wraps one step out of range: with 5 tracks szTmp is 4, so 5 becomes 0 and -1 becomes 4.
		int szTmp = tmpIn.size() - 1;
		if (no > szTmp) {
			no = 0;
		} else if (no < 0) {
			no = szTmp;
		}
		// The index is recorded before any random choice below replaces it.
		FM.setMusicCurClick(no);

		// Loading dialog with a 60 second timeout; on timeout handleTimeOut calls endPlay, which
		// moves on as if the track had ended.
		if (mActivity) {
			this.closeProgDlg();
			mPrgDlg = KKProgressDialog.show(this, "",
					mThis.getResources().getString(R.string.loading), 60 * 1000,
					new KKProgressDialog.ITimeoutListener() {
						@Override
						public void onTimeout() {
							MusicPage.this.handleTimeOut();
						}
					});
		}
		if (mMusicService == null) {
			return;
		}

		// 当前模式为repeat all
		// 当前模式为random
		if (getReptMode() != ID_REPT1 && mIsRandomMode) {
			if (getReptMode() == ID_REPTALL) {
				no--;
				if (no < 0) {
					no = tmpIn.size() - 1;
				}
				int randomNo;
				do {
					randomNo = getRandomSel(tmpIn);
				} while (no == randomNo && tmpIn.size() > 1);
				no = randomNo;
			}
		}

		DrwsFileInfo fInfo = null;
		// After a track end in random mode without repeat, the head of the working queue is played
		// whatever the index; endPlay has already removed the finished head.
		if (mFromEndPlay) {
			if (mIsRandomMode && getReptMode() == ID_REPT_NONE) {
				fInfo = mRandomListTmp.get(0);
			} else {
				fInfo = tmpIn.get(no);
			}
		} else {
			fInfo = tmpIn.get(no);
		}
		// Cleared so later manual clicks choose by index again.
		mFromEndPlay = false;
		FM.setCurMusicPlayPath(fInfo.getPath());

		// The adapter is refreshed after FM's current path changes so the list can show the new
		// track.
		BaseAdapter tempAdapter = (BaseAdapter) super.getAdapter();
		if (tempAdapter != null) {
			tempAdapter.notifyDataSetChanged();
		}
		mPlayName.setText(fInfo.getName());
		mPlayName.setSelected(true);
		String url = makeUrl(fInfo);
		// Kept so the next getCurSel call finds this track.
		mRemotePathKeep = fInfo.getPath();
		mNameKeep = fInfo.getName();
		if (url != null) {
			// A failure to start is handled like the end of a track: endPlay moves on by repeat
			// mode.
			try {
				mMusicService.playMusic(url);
			} catch (Exception e) {
				this.closeProgDlg();
				this.endPlay();
			}
		}

	}

	/**
	 * Dismisses the static dialog if it is showing, then always signals mProgHandler with message
	 * ID_PROGRESS_CLOSE.
	 */
	void closeProgDlg() {
		if (mPrgDlg != null && mPrgDlg.isShowing()) {
			mPrgDlg.dismiss();
			mProgDlg = null;
		}
		mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
	}

	/**
	 * Returns an index from 0 to size - 1, drawn from a new Random on each call.
	 */
	int getRandomSel(List<DrwsFileInfo> tmpIn) {
		Random r = new Random();
		int w = tmpIn.size();
		// An empty list makes nextInt throw IllegalArgumentException; the click handlers return
		// earlier on an empty queue.
		int number = r.nextInt(w);

		return number;
	}

	class PlayPauseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				if (mMusicService == null) {
					return;
				}
				List<DrwsFileInfo> tmpIn = null;
				MusicPage.this.isFromListPage();
				if (mIsPlayFromList) {
					tmpIn = mMusicService.getPlayListMusicQueue();
				} else {
					tmpIn = mMusicService.getMusicPlayQueue();
				}

				if (tmpIn == null || tmpIn.isEmpty()) {
					return;
				}
				// The page that started playback is recorded.
				mCurPlayPage = mCurrentPage;
				MediaPlayer mplayer = mMusicService.getPlayerHandle();
				if (mplayer != null) {
					if (mIsPlaying) {
						mplayer.pause();
					} else {
						mplayer.start();
					}
				} else {
					// With no player yet, the next click starts a track; mIsPlaying is set false
					// first so the flip below leaves it true.
					mIsPlaying = false;
					mBtnPlayNext.performClick();
				}
				// Flips after pause or start, so the flag follows the player.
				mIsPlaying = !mIsPlaying;
				updateBtn();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void updateBtn() {
		if (mIsPlaying) {
			mBtnPlay.setImageDrawable(getResources().getDrawable(
					R.drawable.music_pause));
		} else {
			mBtnPlay.setImageDrawable(getResources().getDrawable(
					R.drawable.music_play));
		}
	}

	class PlayPrev implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				List<DrwsFileInfo> tmpIn = null;
				if (mMusicService != null) {
					// Uses mIsPlayFromList as last set by isFromListPage; the working random queue
					// is used only in playlist mode after a track end.
					if (mIsPlayFromList) {
						if (mIsRandomMode && mFromEndPlay) {
							tmpIn = mRandomListTmp;
						} else {
							tmpIn = mMusicService.getPlayListMusicQueue();
						}
					} else {
						tmpIn = mMusicService.getMusicPlayQueue();
					}
				}

				if (tmpIn == null || tmpIn.isEmpty()) {
					return;
				}

				int curNo = MusicPage.this.getCurSel(tmpIn);
				// One before the current track; -1 wraps to the last track in playMusic.
				curNo--;
				MusicPage.this.playMusic(tmpIn, curNo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class PlayNext implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			List<DrwsFileInfo> tmpIn = null;
			try {
				if (mMusicService != null) {
					if (mIsPlayFromList) {
						if (mIsRandomMode && mFromEndPlay) {
							tmpIn = mRandomListTmp;
						} else {
							tmpIn = mMusicService.getPlayListMusicQueue();
						}
					} else {
						tmpIn = mMusicService.getMusicPlayQueue();
					}
				}

				if (tmpIn == null || tmpIn.isEmpty()) {
					return;
				}

				int curNo = MusicPage.this.getCurSel(tmpIn);
				curNo++;
				MusicPage.this.playMusic(tmpIn, curNo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * selector control
	 */
	class PlayRepeat implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// Advances none, all, one, and wraps back to none after one.
				mReptCnt++;
				if (mReptCnt > ID_REPT1) {
					mReptCnt = ID_REPT_NONE;
				}
				// In random mode the random lists are rebuilt on each repeat change, so the
				// working queue is full again.
				if (mIsRandomMode) {
					setRandomList();
				}

				switch (mReptCnt) {
				case ID_REPT_NONE:
					mBtnPlayRepeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ico_rept_none));
					break;
				case ID_REPTALL:
					mBtnPlayRepeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ico_reptall));
					break;
				case ID_REPT1:
					mBtnPlayRepeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ico_rept1));
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class PlayRandom implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				mIsRandomMode = !mIsRandomMode;
				if (mIsRandomMode) {
					mRandomCount = 0;
					mBtnPlayRandom.setImageDrawable(getResources().getDrawable(
							R.drawable.rand_icon64b));
					MusicPage.this.setRandomList();
					// The clicked index picks the track from the unshuffled copy; moveToFirstSel
					// puts it at the head of the working queue, so the head that endPlay removes
					// is the track now playing.
					int selNo = FM.getMusicCurClick();
					DrwsFileInfo info = mRandomList.get(selNo);
					MusicPage.this.moveToFirstSel(info);
				} else {
					// Leaving random mode empties the working queue, so endPlay's random branch,
					// which needs a non-empty queue, is skipped.
					mRandomListTmp.clear(); // 随机播放模式,进入列表播放
					mBtnPlayRandom.setImageDrawable(getResources().getDrawable(
							R.drawable.rand_icon64));
				}
				Log.i("music", "mIsRandomMode=" + mIsRandomMode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected ListAdapter getFirstAdapter() {
		return mDefaultAdapter;
	}

	/*
	 * init Music Page
	 */
	@Override
	protected void init() {
		super.init();
		initLang();
		mTitle.setText(getResources().getString(R.string.music));
	}

	/**
	 * A load timeout is treated like the end of a track.
	 */
	private void handleTimeOut() {
		Log.i("tag", "handleTimeOut called");
		endPlay();
	}

	@Override
	void doOpenFile(String url, String fName) {
		if (mActivity) {
			this.closeProgDlg();
			mPrgDlg = KKProgressDialog.show(this, "",
					mThis.getResources().getString(R.string.loading), 60 * 1000,
					new KKProgressDialog.ITimeoutListener() {
						@Override
						public void onTimeout() {
							MusicPage.this.handleTimeOut();
						}
					});
		}
		this.isFromListPage();
		if (url != null) {
			mCurPlayPage = mCurrentPage;
			mNameKeep = "Unknow";

			List<NameValuePair> params = null;
			try {
				// On a malformed URI params stays null, and the new-API branch leaves the name as
				// "Unknow" and the path unchanged.
				params = URLEncodedUtils.parse(new URI(url), "utf-8");
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			String szPath = "";
			String szName = "";
			// The path and filename parameters are joined with "/" and URL-encoded with "+" turned
			// into "%20", e.g. "/a b" and "c.mp3" give "%2Fa%20b%2Fc.mp3".
			if (mDrws.isNewDrwsAPI()) {
				if (params != null) {
					for (NameValuePair param : params) {
						if (param.getName().equals("path")) {
							szPath = param.getValue();
						} else if (param.getName().equals("filename")) {
							szName = param.getValue();
						}
					}
					mNameKeep = szName;
					szPath += "/";
					szPath += szName;
					try {
						mRemotePathKeep = URLEncoder.encode(szPath, "utf-8");
						mRemotePathKeep = mRemotePathKeep.replace("+", "%20");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Name comes from the "%2F" part, decoded and cut at "?"; path comes from the "/"
				// part, cut at "?" but left encoded; without a "?" the kept values are not
				// replaced.
				String szTmp = CommonFun.getSubName(url, "%2F");
				String szTmpNotEncodeFileName = CommonFun.getSubName(url, "/");

				try {
					szTmp = URLDecoder.decode(szTmp, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				int nFind = szTmp.indexOf("?");
				if (nFind != -1) {
					mNameKeep = szTmp.substring(0, nFind);
				}

				nFind = szTmpNotEncodeFileName.indexOf("?");
				if (nFind != -1) {
					mRemotePathKeep = szTmpNotEncodeFileName
							.substring(0, nFind);
				}
			}

			// Random lists are rebuilt and the clicked track moved to the front before playback
			// starts; any failure here, such as an index past the list, ends in endPlay.
			this.setRandomList();
			try {
				int selNo = FM.getMusicCurClick();
				DrwsFileInfo tempInfo = mRandomList.get(selNo);
				MusicPage.this.moveToFirstSel(tempInfo);

				mMusicService.playMusic(url);
			} catch (Exception e) {
				this.closeProgDlg();
				this.endPlay();
			}
		}
	}

	void moveToFirstSel(DrwsFileInfo curInfo) {
		// Only random mode without repeat reorders. Example: [A,B,C,D] with C gives ipos 2,
		// removing A gives [B,C,D], removing C gives [B,D], then C is put first and A last, giving
		// [C,B,D,A].
		if (mIsRandomMode && this.getReptMode() == ID_REPT_NONE) {
			int ipos = 0;
			for (DrwsFileInfo info : mRandomListTmp) {
				if (!info.equals(curInfo)) {
					ipos++;
				} else {
					break;
				}
			}
			if (mRandomListTmp != null && ipos > 0) {
				DrwsFileInfo tmp = mRandomListTmp.remove(0);
				// set(0, ..) overwrote the new head, curInfo itself only when it stood second:
				// curInfo is moved instead, so no track is played twice and none is lost
				mRandomListTmp.remove(curInfo);
				mRandomListTmp.add(0, curInfo);
				mRandomListTmp.add(tmp);
			}
		}
	}

	private void showPlayingTime(final int nPos) {
		// Runs on the UI thread so the seek bar and text change there whichever thread calls
		// seekPos.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSeekBar.setProgress(nPos);
				// Calculating Time
				int seconds = mSeekBar.getProgress() / 1000;
				int sec = seconds % 60;
				int min = seconds / 60;

				int seconds1 = mSeekBar.getMax() / 1000;
				int sec1 = seconds1 % 60;
				int min1 = seconds1 / 60;

				String szText = String.format("%02d:%02d / %02d:%02d", min,
						sec, min1, sec1);

				Log.i("music", "playtime=" + szText);
				mPlayTime.setText(szText);
			}
		});
	}

	@Override
	public void seekPos(int nPos) {
		this.showPlayingTime(nPos);
	}

	@Override
	public void bufferPos(int nPos) {
		mSeekBar.setSecondaryProgress(nPos);
	}

	@Override
	public void durationOfMusic(int nDuration) {
		// Called when a new track is ready: the seek bar is reset to the track length and the kept
		// name restored.
		this.closeProgDlg();
		mSeekBar.setMax(nDuration);
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);

		mPlayName.setText(mNameKeep);
		mPlayName.setSelected(true);
		if (mOnPauseEvent == false) {
			mIsPlaying = true;
		} else {
			mOnPauseEvent = false;
		}
		updateBtn();
		mErrCount = 0;
	}

	class SeekBarChange implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				MediaPlayer mplayer = mMusicService.getPlayerHandle();
				// Seeks only while playing; dragging while paused does not move the player.
				if (mplayer != null && mplayer.isPlaying()) {
					mplayer.seekTo(seekBar.getProgress());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	}

	@Override
	public void endPlay() {
		// Set first so the PlayNext click below, and then playMusic, use the working random queue.
		mFromEndPlay = true;
		this.closeProgDlg();
		Log.i("music", "endPlay");
		int selNo = FM.getMusicCurClick();
		// A negative index means no track was selected.
		if (selNo < 0) {
			return;
		}

		if (mMusicService == null) {
			return;
		}

		List<DrwsFileInfo> tmpIn = null;
		if (mIsPlayFromList) {
			tmpIn = mMusicService.getPlayListMusicQueue();
		} else {
			tmpIn = mMusicService.getMusicPlayQueue();
		}
		// 处于随机播放模式
		if (mIsRandomMode && getReptMode() == ID_REPT_NONE
				&& mRandomListTmp != null && mRandomListTmp.size() != 0) {
			// The finished head is removed, e.g. [C,B,D,A] becomes [B,D,A] and B plays next; after
			// the last track the queue is empty and playback stops.
			mRandomListTmp.remove(0);
			tmpIn = mRandomListTmp;
		}

		if (tmpIn == null || tmpIn.isEmpty()) {
			return;
		}

		switch (getReptMode()) {
		// 当前模式为repeat none
		case ID_REPT_NONE:
			if (tmpIn == null || tmpIn.isEmpty()) {
				break;
			}
			int szTmp = 0;
			if (mMusicService != null) {
				szTmp = tmpIn.size();
			}
			// Without random mode, playback advances only while selNo is not the last index, e.g.
			// 5 tracks and selNo 4 stop there.
			if (mIsRandomMode && getReptMode() == ID_REPT_NONE) {
				mBtnPlayNext.performClick();
			} else {
				if (mIsRandomMode) {
					mRandomCount++;
					if (mRandomCount == szTmp) {
						Log.i("music", "random count = mFileInfos.size");
						return;
					}
				} else if (selNo < szTmp - 1) {
					mBtnPlayNext.performClick();
				}
			}
			break;
		// 当前模式为repeat all
		case ID_REPTALL:
			// PlayNext wraps past the last track to the first, repeating the whole queue.
			mBtnPlayNext.performClick();
			break;
		case ID_REPT1:
			// Repeat one restarts the same player from the start.
			MediaPlayer mplayer = mMusicService.getPlayerHandle();
			if (mplayer != null) {
				mplayer.seekTo(0);
				mplayer.start();
			}
			break;
		default:
			break;
		}
	}

	void resetError() {
		// Stops playback and clears the error count.
		mMusicService.stopPlay();
		mErrCount = 0;
	}

	@Override
	public void err(final int what, final int extra) {
		this.closeProgDlg();

		mErrCount++;
		if (mMusicService == null) {
			return;
		}

		List<DrwsFileInfo> tmpIn = mMusicService.getMusicPlayQueue();
		if (tmpIn == null) {
			resetError();
			return;
		}

		// Gives up once errors reach the queue size less one, e.g. the third consecutive error on
		// a 4-track queue.
		if (mErrCount >= tmpIn.size() - 1) {
			resetError();
			return;
		}

		Log.i("music", "MusicPage.err." + "what=" + what + "extra=" + extra);

		// These two codes are handled after a 1500 ms delay; any other error moves on at once.
		if (what == 1 || what == 100) {
			Runnable delayRun = new Runnable() {
				public void run() {
					mMusicService.stopPlay();
					// While a loading dialog is shown, or once a tunnel error is already flagged,
					// playback stops instead of moving on.
					if (mProgDlgLoad != null && mProgDlgLoad.isShowing()) {
						resetError();
						return;
					}

					if (FM.getIsTunnelErr()) {
						resetError();
						return;
					}

					if (what == 100) {
						// Code 100 flags the tunnel error once and shows a message whose button
						// disables reconnecting and finishes with the "norespone" extra.
						FM.setIsTunnelErr(true);
						if (mThis.isFinishing()) {
							return;
						}
						String szMsg = MusicPage.this.getResources().getString(
								R.string.error);
						ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, 0x232a,
								szMsg, "", true, true,
								new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										FM.setDoNotReConnect(true);
										resetError();
										Intent intent = new Intent();
										intent.putExtra("norespone", 1);
										setResult(Activity.RESULT_OK, intent);
										finish();
									}
								}

						);
						return;
					}

					// -1004: MediaPlayer.MEDIA_ERROR_IO
					if (extra != -1004) {
						endPlay();
					}
				}
			};

			this.mHandler.removeCallbacks(delayRun);
			this.mHandler.postDelayed(delayRun, 1500);
		} else {
			endPlay();
		}
	}

	@Override
	protected void setModeChange() {
		super.setModeChange();
		// The player panel is hidden while edit mode is on.
		if (mbEditMode) {
			mMusicPanel.setVisibility(View.INVISIBLE);
		} else {
			mMusicPanel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {

		Log.i("music", "call onPause");
		// 取得设置的背景播放
		mIsBackMode = FM.getInstance().getSettingInfo().getBackgroundMode();// true
		// 为后台模式
		if (!mIsBackMode) {
			mOnPauseEvent = true;
			this.resetAll();
			mMusicService.stopPlay();
			Log.i("music", "stop Play");
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int itemID = v.getId();
		if (itemID == mBtnAdd.getId()) {
			Log.i("music", "mBtnAdd");
		} else if (itemID == mImgPlayList.getId()) {
			Log.i("music", "mImgPlayList");

			if (mMusicService != null) {
				// The current queue is handed to FM before PlayListPage opens with request code 6.
				FM.setMusicInfos(mMusicService.getMusicPlayQueue());
			} else {
				FM.setMusicInfos(mFileInfos);
			}
			Intent i = new Intent(MusicPage.this, PlayListPage.class);
			startActivityForResult(i, 6);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		FM.setDoNotReConnect(true);

		// On return the shared working queue is fetched again and this page re-registered as the
		// delegate, so playback callbacks reach it.
		mRandomListTmp = mMusicService.getRandomTmpQueue();
		mMusicService.regDelegate(this.getApplicationContext(), this);
		this.updateState();

		if (data != null) {
			try {
				// A "homepage" value of 1 is passed up with RESULT_CANCELED and this page
				// finishes; missing extras throw and are only logged.
				if (data.getExtras().getInt("homepage") == 1) {
					Intent i = new Intent();
					i.putExtra("homepage", 1);
					setResult(Activity.RESULT_CANCELED, i);
					finish();
				}
			} catch (Exception e) {
				Log.i("music", e.getMessage());
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected boolean showRename() {
		return super.showRename();
	}

	@Override
	protected void onStart() {
		mActivity = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		mActivity = false;
		super.onStop();
	}

	@Override
	protected String getFilterType() {
		// Limits the listed files to the "music" type.
		return "music";
	}

	@Override
	protected boolean showBtnSort() {
		return true;
	}
}
