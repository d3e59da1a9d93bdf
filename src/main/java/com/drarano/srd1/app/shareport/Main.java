/*
 * Runs the home screen of the file-sharing client: it creates working folders, applies the saved
 * language and background settings, binds the music and download services, and shows a gallery of
 * content categories. When IS_MYDLINK_APP is false it locates the storage device by an mDNS query,
 * or by a DDNS lookup in tech mode or after mDNS fails, and then logs in through DrwsProtocol on a
 * worker thread; when the flag is true, unLockUI lists root volumes of the protocol object
 * obtained from FM.getDrws. The login result code decides whether all categories unlock or the
 * screen falls back to a locked mode where only Favorite (gallery index 4) opens. Worker threads
 * hand results back with runOnUiThread, and the value of FM.getLinkState drives the radio icon and
 * which reconnect path onRestart takes. Tunnel and relay work goes through the bound
 * SharePortService via TunnelHandler messages, and doDisconnectedAction stops music, transfers,
 * notifications and the tunnel before the screen is left.
 */
package com.drarano.srd1.app.shareport;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.srd1.app.shareport.ctrl.DownloadServiceCtrl;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.app.shareport.ctrl.FavCtrl;
import com.drarano.srd1.app.shareport.ctrl.KKProgressDialog;
import com.drarano.srd1.app.shareport.ctrl.MusicServiceCtrl;
import com.drarano.srd1.app.shareport.ctrl.ReConnectCtrl;
import com.drarano.srd1.app.shareport.ctrl.ScreenReceiver;
import com.drarano.srd1.app.shareport.ctrl.WifiReceiver;
import com.drarano.srd1.app.shareport.ctrl.WifiStateDelegate;
import com.drarano.srd1.app.shareport.page.DevicePage;
import com.drarano.srd1.app.shareport.page.DocumentPage;
import com.drarano.srd1.app.shareport.page.FavoritePage;
import com.drarano.srd1.app.shareport.page.FilmPage;
import com.drarano.srd1.app.shareport.page.FlowPage;
import com.drarano.srd1.app.shareport.page.FolderPage;
import com.drarano.srd1.app.shareport.page.MusicPage;
import com.drarano.srd1.app.shareport.page.PhotoPage;
import com.drarano.srd1.app.shareport.page.SettingPage;
import com.drarano.srd1.app.shareport.page.WebCamPage;
import com.drarano.srd1.app.shareport.page.WelcomePage;
import com.drarano.srd1.app.shareport.service.DownloadQueueService;
import com.drarano.srd1.app.shareport.service.IServiceDelegate;
import com.drarano.srd1.app.shareport.service.ITunnelState;
import com.drarano.srd1.app.shareport.service.IWishportNotify;
import com.drarano.srd1.app.shareport.service.MusicService;
import com.drarano.srd1.app.shareport.service.ServiceBaseActivity;
import com.drarano.srd1.app.shareport.service.SharePortService;
import com.drarano.srd1.crossover.hnap.HnapKits;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.net.CheckIP;
import com.drarano.srd1.lib.net.DLinkDeviceInfo;
import com.drarano.srd1.lib.protocol.DDNSCtl;
import com.drarano.srd1.lib.protocol.IDDNSListener;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;
import com.drarano.srd1.lib.protocol.drws.data.DrwsRootInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsSvrInfo;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.mdns.MdnsHandler;
import com.drarano.srd1.lib.protocol.mdns.MdnsMonitor;
import com.drarano.srd1.lib.protocol.mdns.MdnsPacket;
import com.drarano.srd1.lib.ui.gallery.GalleryAdapter;
import com.drarano.srd1.lib.ui.gallery.GalleryFlow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements four callback interfaces so protocol, Wi-Fi, tunnel and port-change events all arrive
 * at this activity; several of those callbacks have empty bodies and the tunnel and login ones
 * drive the loading overlay and error dialogs.
 */
public class Main extends ServiceBaseActivity implements IDrwsListener, WifiStateDelegate, ITunnelState, IWishportNotify {
	/**
	 * Static and mutable: initFlow sets it to false in tech mode, and that change stays for any
	 * later instance in the same process. It chooses the working folder name, whether a new
	 * DrwsProtocol is created, and whether Back asks to exit or disconnects.
	 */
	public static boolean IS_MYDLINK_APP = true;
	/**
	 * When true, every place that sets the login/back label then replaces it with the device-list
	 * label, so the logout button opens DevicePage instead of going back.
	 */
	public static boolean IS_MYDLINK_APP_FLOW_20 = true;

	/**
	 * Request code for SettingPage; onActivityResult expects a "retry" extra in its result.
	 */
	public static final int id_SettigPage = 1;
	/**
	 * Request code shared by every category page; their results are read for the "nolink",
	 * "norespone" and "homepage" extras.
	 */
	final int id_flowPage = 2;

	protected Main mThis;

	ImageView mBtnSetting;
	Button mBtnLogout;
	ProgressDialog mProgLoad;
	RelativeLayout mProgLoading;
	TextView mTextLoading;
	TextView mTxtCategory;
	protected List<String> mCategory = new ArrayList<String>();
	/**
	 * Order must match the icon arrays in initGF, because gallery position indexes straight into
	 * this array: index 4 is Favorite and index 6 (ipcam) only exists when the seven-item list is
	 * built.
	 */
	Integer[] mTitles = { R.string.photo, R.string.film, R.string.music, R.string.folder, R.string.favorite, R.string.document, R.string.ipcam };

	/**
	 * Set only when an mDNS reply supplies the address; initDrws then reloads IP and port from
	 * preferences instead of keeping the address already in SettingInfo.
	 */
	boolean mIsMdnsConnected = false;
	boolean mIsDDNSConnected = false;
	protected boolean mIsCameraAlive = false;
	/**
	 * Cleared at the start of initMdns and set by a reply, so the 15-second timeout knows whether
	 * to fall back to DDNS.
	 */
	boolean bGetIP;

	/**
	 * Last result of DrwsProtocol.init; 1 means success and makes RefreshUI show the connected
	 * state. It starts at 1, so an unLockUI success also refreshes as connected.
	 */
	long mInitRslCode = 1;
	/**
	 * When true, only Favorite opens from the gallery and any other category shows the local-only
	 * dialog instead.
	 */
	boolean mCategoryLock = false;
	TextView mTxtLoading;
	/**
	 * Counts first presses on the auth and mDNS failure dialogs: with 0 the first OK may open
	 * settings, after that OK jumps to Favorite. RefreshUI resets it to 0 after a successful
	 * login.
	 */
	int nRetry = 0;
	ImageView mImgRadioGlay;
	ImageView mImgRadioColor;
	AlertDialog.Builder mBuilder;
	AlertDialog mAlertDlgQueryIPFail;
	AlertDialog mAlertDlgMdnsFail;
	AlertDialog mAlertDlgAuthFail;
	AlertDialog mAlertDlgExit;
	AlertDialog mAlertNoLink;
	AlertDialog mAlertDlgOnlyPlayLocal;

	Context mContext;
	DrwsProtocol mDrws;
	MdnsMonitor mdns;

	// page
	Intent mFolderPage;
	Intent mFilmPage;
	Intent mMusicPage;
	Intent mPhotoPage;
	Intent mDocPag;
	Intent mFavoritePage;
	Intent mSettingPage;
	Intent mWebCamPage;

	/**
	 * Read and cleared only in onRestart, where it skips one reconnect.
	 */
	protected boolean backFromSetting = false;

	// BroadcastReceiver
	WifiReceiver mWifiReceiver;
	BroadcastReceiver mScrReceiver;

	/**
	 * Result of the local reconnect in onRestart: 1 after doLocalConnect returns, 9002 if it
	 * throws.
	 */
	long mConnectInit = 0;

	// Service Ctrl
	MusicServiceCtrl mMusicServiceCtrl;
	MusicService mMusicService;
	DownloadServiceCtrl mDownloadServiceCtrl;
	DownloadQueueService mDownloadService;
	/**
	 * Static, so syncCameraTime sends at most one round of time syncs per process rather than per
	 * activity instance.
	 */
	static boolean isTimeSynced = false;

	GalleryFlow mGallery;
	/**
	 * Gallery position restored when initGF rebuilds the gallery; doDisconnectedAction resets it
	 * to 0.
	 */
	int mLastSelected = 0;

	SharePortService sharePortService;

	static String mPicDir;

	@Override
	protected void onStart() {
		if (mDownloadService != null)
			mDownloadService.startMonitor();
		super.onStart();
	}

	/**
	 * Takes the version name, split on dots, and passes its fourth part to FM.setNowVersion:
	 * w.x.y.z yields z, a name with fewer than four parts yields "0", and parts after the fourth
	 * are ignored.
	 */
	private void buildVersion() {
		FM.getInstance().setMainContext(mContext);
		String currentVerison = CommonFun.getVersionName(this.getApplicationContext(), this.getClass());
		FM.setVersion(currentVerison);

		String[] t = currentVerison.split("\\.");
		String bulid = "0";
		int i = 0;
		for (String s : t) {
			if (i == 3) {
				bulid = s;
			}
			i++;
		}
		FM.setNowVersion(bulid);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With the flag off a WelcomePage is started on top, but this activity still goes on with
		// its own creation below.
		if (!IS_MYDLINK_APP) {
			Intent welcomePageIntent = new Intent(this, WelcomePage.class);
			startActivity(welcomePageIntent);
		}
		super.onCreate(savedInstanceState);
		Log.i("tag", "Main.onCreate");
		setContentView(R.layout.main);
		mThis = this;
		mContext = getApplicationContext();
		// Order matters: createWorkFolder records the storage root that createTmpStoreDir builds
		// on, and createPicDir builds on the store directory that createTmpStoreDir sets.
		buildVersion();
		createWorkFolder();
		createTmpStoreDir();
		createPicDir();
		createTmpDir();
		// initRes looks up the buttons, gallery and mDrws that initBtnListener and initFlow use,
		// so it must come before them; initWarningMsg builds the dialogs that the asynchronous
		// login failures show later.
		initSP();
		initRes();
		initBtnListener();
		initWarningMsg();
		initMusicService();
		initDownloadService();
		initFlow();

		// Declare the intent filter the receiver will get
		IntentFilter wifiStateFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		wifiStateFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");

		// The receiver gets this activity as its WifiStateDelegate, so connectivity and Wi-Fi
		// state broadcasts end in wifiStateChanged; it is unregistered in onDestroy or
		// onGPSNotSupported.
		mWifiReceiver = new WifiReceiver(this);
		registerReceiver(mWifiReceiver, wifiStateFilter);

		// Receiver for Screen Lock
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

		mScrReceiver = new ScreenReceiver();
		registerReceiver(mScrReceiver, screenFilter);

		// clear all leftover download/upload data
		clearDmData();
		clearUpData();
	}

	/**
	 * Clears the download list on a worker thread; onCreate calls it together with clearUpData so
	 * no entries are left in the lists from FM.getDownloadArr and FM.getFileUpload, and onRestart
	 * calls it when DownloadManager has nothing running. A null list is skipped.
	 */
	private void clearDmData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<FlowPage.DownloadItem> listDMS = FM.getDownloadArr();
				if (listDMS != null) {
					Log.i("tag", "clear download data");
					listDMS.clear();
				}

			}
		}).start();

	}

	private void clearUpData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<DrwsFilePath> listUPS = FM.getFileUpload();
				if (listUPS != null) {
					Log.i("tag", "clear upload data");
					listUPS.clear();
				}

			}
		}).start();

	}

	/**
	 * Chooses the start-up path. Tech mode forces the flag off. With the flag on, favorite-only
	 * locks the categories and otherwise unLockUI lists the root volumes; with it off, no network
	 * shows the enable-Wi-Fi message and locks, tech mode starts DDNS, and any other case starts
	 * mDNS discovery. The radio icon is then set from the current link state.
	 */
	protected void initFlow() {
		boolean isTech = FM.getInstance().isTechMode();
		if (isTech) {
			IS_MYDLINK_APP = false;
		}

		if (IS_MYDLINK_APP) {
			mBtnLogout.setVisibility(View.VISIBLE);
			mBtnSetting.setVisibility(View.INVISIBLE);
			boolean isFavoriteOnly = FM.getInstance().isFavoriteOnly();
			if (isFavoriteOnly) {
				lockUI();

				// Local link state or the show-login flag gives the login label, otherwise back;
				// the FLOW_20 block below then replaces either with the device-list label.
				if (FM.getLinkState() == FM.MODE_LOCAL || FM.getShowLoginString()) {
					mBtnLogout.setText(getResources().getString(R.string.login));
				} else {
					mBtnLogout.setText(getResources().getString(R.string.back));
				}
				if (IS_MYDLINK_APP_FLOW_20) {
					mBtnSetting.setVisibility(View.VISIBLE);

					mBtnLogout.setVisibility(View.VISIBLE);
					mBtnLogout.setText(getResources().getString(R.string.devlist));

				}
			} else {
				unLockUI();
				if (FM.getLinkState() == FM.MODE_LOCAL) {
					mBtnLogout.setText(getResources().getString(R.string.logout));
				} else {
					mBtnLogout.setText(getResources().getString(R.string.back));
				}
				if (IS_MYDLINK_APP_FLOW_20) {
					mBtnSetting.setVisibility(View.VISIBLE);
					mBtnLogout.setVisibility(View.VISIBLE);
					mBtnLogout.setText(getResources().getString(R.string.devlist));

				}
			}

		} else {
			mBtnLogout.setVisibility(View.INVISIBLE);
			mBtnSetting.setVisibility(View.VISIBLE);

			if (!CommonFun.isOnline(this.getApplicationContext())) {
				initSP();
				ErrMsgCtrl.getInstance(mThis).outputMsg(this.getApplicationContext(), 0, getResources().getString(R.string.error), getResources().getString(R.string.EnableWifi), true, true, null);
				lockUI();
			} else {
				if (isTech) {
					mBtnLogout.setVisibility(View.VISIBLE);
					mBtnSetting.setVisibility(View.INVISIBLE);
					startDDNS();
				} else {
					initMdns();
				}
			}

		}
		chkLinkStateIcon();
	}

	/**
	 * Binds once; the null guard keeps a second call from creating another controller. On connect
	 * the service and controller are handed to FM setters; on disconnect the service's play queue
	 * is cleared.
	 */
	protected void initMusicService() {
		if (mMusicServiceCtrl == null) {
			mMusicServiceCtrl = new MusicServiceCtrl(this, new IServiceDelegate() {

				@Override
				public void onServiceConnected(Service service) {
					mMusicService = (MusicService) service;
					FM.setMusicServiceCtrl(mMusicServiceCtrl);
					FM.setMusicService(mMusicService);
				}

				@Override
				public void onServiceDisconnect(Service service) {
					if (service instanceof MusicService) {
						((MusicService) service).clearMusicPlayQueue();
					}

				}
			});

			mMusicServiceCtrl.connectToService();
		}
	}

	/**
	 * Unlike the music binding this creates a new controller on every call; the service reaches
	 * mDownloadService only in the connect callback, which is why onStart and doDisconnectedAction
	 * test it for null.
	 */
	protected void initDownloadService() {

		mDownloadServiceCtrl = new DownloadServiceCtrl(this.getApplicationContext(), new IServiceDelegate() {

			@Override
			public void onServiceConnected(Service service) {
				Log.i("DownloadService", "DownloadService.onServiceConnected");
				mDownloadService = (DownloadQueueService) service;
				FM.getInstance().setDownloadService(mDownloadService);
			}

			@Override
			public void onServiceDisconnect(Service service) {
				Log.i("DownloadService", "DownloadService.onServiceDisconnect");
			}
		});

		mDownloadServiceCtrl.connectToService();
	}

	/**
	 * Locks the categories to Favorite and hides the loading overlay; the gallery itself stays
	 * scrollable.
	 */
	private void lockUI() {
		mCategoryLock = true;
		showMainPageLoading(false);
	}

	/**
	 * mDrws.listRoot runs on a worker thread and its result, even null, is passed to setRootInfos
	 * before the check. A list unlocks the categories and calls RefreshUI with the current result
	 * code; null locks, sets favorite link state and reports error 9002, with a toast as fallback
	 * if ErrMsgCtrl throws.
	 */
	private void unLockUI() {
		new Thread(new Runnable() {
			public void run() {
				List<DrwsRootInfo> rootInfos = mDrws.listRoot();

				FM.getInstance().setRootInfos(rootInfos);
				if (rootInfos != null) {
					for (DrwsRootInfo dri : rootInfos) {
						Log.i("tag", "volid=" + dri.getVolid() + " volname=" + dri.getVolname());
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mCategoryLock = false;
							RefreshUI(mInitRslCode);
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mCategoryLock = true;
							showMainPageLoading(false);
							FM.setLinkState(FM.MODE_FAVOR);
							try {
								ErrMsgCtrl.getInstance(mThis).outputMsg(getApplicationContext(), 9002, getResources().getString(R.string.error), "", true, true, null);
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.err9002), Toast.LENGTH_LONG).show();
							}

						}
					});
				}

			}
		}).start();
	}

	/**
	 * LANG "0", also the default when unset, keeps the system locale and stores language 0; any
	 * other value forces US English and stores 1. BG "0", the default, turns background mode on,
	 * which onPause checks before stopping music.
	 */
	protected void initSP() {
		Resources res = getResources();
		Configuration cfgDevice = res.getConfiguration();
		Log.i("tag", "Country=" + cfgDevice.locale.getCountry());
		Log.i("tag", "Lang=" + cfgDevice.locale.getLanguage());

		SettingInfo si = FM.getInstance().getSettingInfo();
		SharedPreferences settings = getSharedPreferences("SETTINGS", 0);

		// read Language
		String Lang = settings.getString("LANG", "0");

		if (Lang.equals("0")) {
			Configuration config = new Configuration();
			config.locale = Locale.getDefault();
			res.updateConfiguration(config, res.getDisplayMetrics());
			si.setLang(0);
		} else {
			Configuration config = new Configuration();
			config.locale = Locale.US;
			res.updateConfiguration(config, res.getDisplayMetrics());
			si.setLang(1);
		}

		// read Background
		String BG = settings.getString("BG", "0");

		if (BG.equals("0")) {
			si.setBackgroundMode(true);
		} else {
			si.setBackgroundMode(false);
		}

		FM.getInstance().setSettingInfo(si);
	}

	/**
	 * Read by initGF and initResStringLang to choose between six and seven categories.
	 */
	protected boolean isCamAlive() {
		return mIsCameraAlive;
	}

	/**
	 * Rebuilds the gallery from scratch: names and icons for the first seven titles when the
	 * camera answered, else the first six, which drops ipcam. Listeners are attached again on each
	 * call, and checkCamAlive calls this on the UI thread after every camera probe.
	 */
	protected void initGF() {
		mGallery = (GalleryFlow) findViewById(R.id.gallery);
		mCategory.clear();
		if (isCamAlive()) {
			for (int i = 0; i < 7; i++) {
				mCategory.add(getResources().getString(mTitles[i]));
			}

			Integer[] mImgIds1 = { R.drawable.photos_icon_w, R.drawable.film_icon_w, R.drawable.music_icon_w, R.drawable.folders_icon_w, R.drawable.folder_icon_fav_256, R.drawable.document_icon_w, R.drawable.ipcam_icon_w };

			mGallery.setAdapter(new GalleryAdapter(this, mImgIds1));
		} else {
			for (int i = 0; i < 6; i++) {
				mCategory.add(getResources().getString(mTitles[i]));
			}
			Integer[] mImgIds1 = { R.drawable.photos_icon_w, R.drawable.film_icon_w, R.drawable.music_icon_w, R.drawable.folders_icon_w, R.drawable.folder_icon_fav_256, R.drawable.document_icon_w };

			mGallery.setAdapter(new GalleryAdapter(this, mImgIds1));
		}

		mTxtLoading = (TextView) findViewById(R.id.LoadingText);
		mTxtLoading.setText(getResources().getString(R.string.searchdevice));

		// Restores the last clicked position so a rebuild does not jump back to the first
		// category.
		mGallery.setSelection(mLastSelected);

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mTxtCategory.setText(mCategory.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mLastSelected = position;
				// Favorite always opens; any other category opens only while mCategoryLock is
				// false.
				if ((mTitles[position] == R.string.favorite) || mCategoryLock == false) {
					switch (mTitles[position]) {
					case R.string.document:
						startActivityForResult(mDocPag, id_flowPage);
						break;
					case R.string.favorite:
						startActivityForResult(mFavoritePage, id_flowPage);
						break;
					case R.string.film:
						startActivityForResult(mFilmPage, id_flowPage);
						break;
					case R.string.folder:
						startActivityForResult(mFolderPage, id_flowPage);
						break;
					case R.string.ipcam:
						// Shows a progress dialog with a timeout of 8000 passed to
						// KKProgressDialog, while the camera probe runs on a separate thread; both
						// the timeout and the probe result dismiss it.
						mProgLoad = KKProgressDialog.show(mThis, "", getString(R.string.loading_wait), 8000, new KKProgressDialog.ITimeoutListener() {
							@Override
							public void onTimeout() {
								if (mProgLoad != null && mProgLoad.isShowing()) {
									mProgLoad.dismiss();
								}
							}
						});

						// check Camera alive.
						new Thread(new Runnable() {
							public void run() {
								// checkCamAlive probes the camera and also posts an initGF
								// rebuild; the web camera page opens only when the probe
								// succeeded, otherwise error 9005 is shown.
								checkCamAlive();
								if (mIsCameraAlive) {
									runOnUiThread(new Runnable() {
										public void run() {

											if (mProgLoad != null && mProgLoad.isShowing()) {
												mProgLoad.dismiss();
											}

											mProgLoading.setVisibility(View.INVISIBLE);
											startActivityForResult(mWebCamPage, id_flowPage);
										}
									});
								} else {
									runOnUiThread(new Runnable() {
										public void run() {

											if (mProgLoad != null && mProgLoad.isShowing()) {
												mProgLoad.dismiss();
											}

											ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, 9005, getResources().getString(R.string.error), "", true, true, null);
										}
									});
								}
							}
						}).start();
						break;
					case R.string.music:
						startActivityForResult(mMusicPage, id_flowPage);
						break;
					case R.string.photo:
						startActivityForResult(mPhotoPage, id_flowPage);
						break;
					default:
						return;
					}

				} else {
					// PLAY IN LOCAL MODE
					if (!mAlertDlgOnlyPlayLocal.isShowing()) {
						mAlertDlgOnlyPlayLocal.show();
					}

					// Locked case: after showing the local-only dialog once, jumps to Favorite at
					// index 4, sets the favorite link state and relabels the logout button the
					// same way the dialogs do.
					mGallery.setSelection(4);
					FM.setLinkState(FM.MODE_FAVOR);
					if (IS_MYDLINK_APP) {
						if (FM.getLinkState() == FM.MODE_LOCAL || FM.getShowLoginString()) {
							mBtnLogout.setText(getResources().getString(R.string.login));
						} else {
							mBtnLogout.setText(getResources().getString(R.string.back));
						}
						if (IS_MYDLINK_APP_FLOW_20) {
							mBtnSetting.setVisibility(View.VISIBLE);

							mBtnLogout.setVisibility(View.VISIBLE);
							mBtnLogout.setText(getResources().getString(R.string.devlist));
						}
					}
				}

			}
		});
	}

	/**
	 * Arrow taps become key presses on the gallery: 21 and 22 are Android's KEYCODE_DPAD_LEFT and
	 * KEYCODE_DPAD_RIGHT, so the gallery moves one item. The bounds checks stop at the ends; with
	 * six items, right works while the selected id is 0 to 4 and left while it is 1 to 5.
	 */
	protected void initArrow() {
		ImageView imgRight = (ImageView) findViewById(R.id.imgRightArrow);
		imgRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((int) mGallery.getSelectedItemId() < mGallery.getCount() - 1) {
					mGallery.onKeyDown(22, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
				}

			}
		});

		ImageView imgLeft = (ImageView) findViewById(R.id.imgLeftArrow);
		imgLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((int) mGallery.getSelectedItemId() > 0) {
					mGallery.onKeyDown(21, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
				}

			}
		});

	}

	protected void initBtnListener() {
		mBtnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while the loading overlay is visible; with the flag set the tap does
				// nothing at all.
				if (mProgLoading.getVisibility() != View.VISIBLE) {
					if (IS_MYDLINK_APP) {
						return;
					} else {
						startActivityForResult(mSettingPage, id_SettigPage);
					}
				}
			}
		});

		mBtnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Taps during loading return here, so the disconnect below never runs while
					// loading is shown.
					if (mProgLoading.getVisibility() == View.VISIBLE) {
						return;
					}
					doDisconnectedAction();

					// The action depends on the current label: logout or login goes back, which
					// disconnects once more, while any other label such as the device-list one
					// opens DevicePage; finish runs in both cases.
					String f = mBtnLogout.getText().toString();
					if (f.equals(getResources().getString(R.string.logout)) || f.equals(getResources().getString(R.string.login))) {
						// invoke onBackPressed Event
						mThis.onBackPressed();
					} else { // Device List
						Intent devicePage = new Intent(mThis, DevicePage.class);
						startActivity(devicePage);
					}
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Disconnects and leaves tech mode before the default back handling finishes the activity.
		doDisconnectedAction();
		FM.setTechMode(false);
		super.onBackPressed();

	}

	/**
	 * Common teardown used by logout, back, destroy and the error dialogs. Order: set the logout
	 * flag, stop music before unbinding, cancel each queued download by id and each upload, ask
	 * TunnelHandler to stop a relay tunnel, clear notifications, clear the favorite-downloading
	 * map and stop the download service, reset the playlist, then set favorite link state.
	 */
	void doDisconnectedAction() {
		Log.i("tag", "Main.doDisconnectedAction");

		mLastSelected = 0;
		// Set Logout Flag
		FM.getInstance().setLogout(true);
		// First Stop Playing Music!!!
		if (mMusicServiceCtrl != null) {
			if (mMusicService != null) {
				Log.i("tag", "doDisconnectedAction.Music stopPlay");
				mMusicService.stopPlay();
			}

			Log.i("tag", "doDisconnectedAction.Music disconnectFromService");
			mMusicServiceCtrl.disconnectFromService();
		}

		// cancel all download/upload item
		List<FlowPage.DownloadItem> listDmTask = FM.getDownloadArr();
		if (listDmTask != null) {
			for (FlowPage.DownloadItem dmItem : listDmTask) {
				int tId = dmItem.id;
				// Downloads are cancelled through mDrws by item id; the list itself is left as it
				// is here.
				mDrws.cancelWithDM(tId);
			}
		}

		List<DrwsFilePath> fileUpload = FM.getFileUpload();
		if (fileUpload != null) {
			for (int i = 0; i < fileUpload.size(); i++) {
				DrwsFilePath dfp = fileUpload.get(i);
				if (dfp != null) {
					int id = dfp.getID();
					if (FM.getDrwsUpload() != null) {
						Log.i("tag", "doDisconnectedAction.UP=" + dfp.getFileName());
						FM.getDrwsUpload().setCancel(id);
					}
				}
			}
		}

		if (IS_MYDLINK_APP) {
			// Only relay mode has a tunnel to stop; handler stays null until onServiceAvailable
			// creates it.
			if (FM.getLinkState() == FM.MODE_RELAY) {
				Log.i("tag", "doDisconnectedAction.STOP_TUNNEL");
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(Command.STOP_TUNNEL.ordinal(), null));
				}
			}
		}

		// remove notice bar
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}

		if (mDownloadServiceCtrl != null) {
			FavCtrl favCtrl = FM.getFavCtrl(mThis);
			if (favCtrl != null) {
				favCtrl.getmMapDownloading().clear();
			}

			// mDownloadService is set only once the service connects.
			if (mDownloadService != null) {
				mDownloadService.stopService();
			}
			mDownloadServiceCtrl.disconnectService();
		}

		// clean Playlist
		FM.resetPL();

		// set user go logout
		FM.setLinkState(FM.MODE_FAVOR);
	}

	/**
	 * Builds six dialogs up front so the failure paths only need show(). Below Honeycomb (API 11)
	 * the plain builder is used, from there on the dark Holo theme, which the NewApi suppression
	 * allows. initResStringLang calls this again after a language change so the texts follow the
	 * new locale. None is cancelable, so only the buttons close them.
	 */
	@SuppressLint("NewApi")
	protected void initWarningMsg() {
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			mBuilder = new AlertDialog.Builder(mThis);
		} else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK);
		}
		mBuilder.setIcon(R.drawable.warning_icon48).setMessage(getResources().getString(R.string.ExitApp)).setTitle(getResources().getString(R.string.warning)).setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// EXIT THE APPLICATION event goes here
						Main.this.finish();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		mAlertDlgExit = mBuilder.create();

		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			mBuilder = new AlertDialog.Builder(mThis);
		} else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK);
		}
		mBuilder.setIcon(R.drawable.warning_icon48).setMessage(getResources().getString(R.string.AuthFailed)).setTitle(getResources().getString(R.string.error)).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mCategoryLock = true;
						FM.setLinkState(FM.MODE_FAVOR);
						// First OK with nRetry 0 counts the retry and, outside the flag and tech
						// mode, opens SettingPage; with the flag set it jumps to Favorite. Every
						// later OK just jumps to Favorite.
						if (nRetry == 0) {
							nRetry++;
							// retry
							// show setting page & cancel overlay progress
							if ((!IS_MYDLINK_APP) && (!FM.isTechMode()))
								startActivityForResult(mSettingPage, id_SettigPage);
							if (IS_MYDLINK_APP) {
								mGallery.setSelection(4);

								if (FM.getLinkState() == FM.MODE_LOCAL || FM.getShowLoginString()) {
									mBtnLogout.setText(getResources().getString(R.string.login));
								} else {
									mBtnLogout.setText(getResources().getString(R.string.back));
								}
								if (IS_MYDLINK_APP_FLOW_20) {
									mBtnSetting.setVisibility(View.VISIBLE);

									mBtnLogout.setVisibility(View.VISIBLE);
									mBtnLogout.setText(getResources().getString(R.string.devlist));
								}
							}
						} else {
							mGallery.setSelection(4);
							if (IS_MYDLINK_APP) {
								if (FM.getLinkState() == FM.MODE_LOCAL || FM.getShowLoginString()) {
									mBtnLogout.setText(getResources().getString(R.string.login));
								} else {
									mBtnLogout.setText(getResources().getString(R.string.back));
								}
								if (IS_MYDLINK_APP_FLOW_20) {
									mBtnSetting.setVisibility(View.VISIBLE);

									mBtnLogout.setVisibility(View.VISIBLE);
									mBtnLogout.setText(getResources().getString(R.string.devlist));
								}
							}
						}
					}
				});
		mAlertDlgAuthFail = mBuilder.create();

		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			mBuilder = new AlertDialog.Builder(mThis);
		} else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK);
		}
		// sorry, We can't connect your router. (or Wi-Fi Device)
		mBuilder.setIcon(R.drawable.warning_icon48).setMessage(getResources().getString(R.string.CantConnRouter)).setTitle(getResources().getString(R.string.error)).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mCategoryLock = true;
						FM.setLinkState(FM.MODE_FAVOR);
						// Same retry rule as the auth dialog, but settings open whenever the flag
						// is off, tech mode included, and with the flag set the first press only
						// locks.
						if (nRetry == 0) {
							nRetry++;
							// retry
							// show setting page & cancel overlay progress
							if (!IS_MYDLINK_APP)
								startActivityForResult(mSettingPage, id_SettigPage);
						} else {
							mGallery.setSelection(4);
							if (IS_MYDLINK_APP) {
								if (FM.getLinkState() == FM.MODE_LOCAL || FM.getShowLoginString()) {
									mBtnLogout.setText(getResources().getString(R.string.login));
								} else {
									mBtnLogout.setText(getResources().getString(R.string.back));
								}
								if (IS_MYDLINK_APP_FLOW_20) {
									mBtnSetting.setVisibility(View.VISIBLE);

									mBtnLogout.setVisibility(View.VISIBLE);
									mBtnLogout.setText(getResources().getString(R.string.devlist));
								}
							}
						}
					}
				});
		mAlertDlgMdnsFail = mBuilder.create();

		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			mBuilder = new AlertDialog.Builder(mThis);
		} else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK);
		}
		// Can't get correct device IP address. Please try again.
		mBuilder.setIcon(R.drawable.warning_icon48).setMessage(getResources().getString(R.string.QueryIpError)).setTitle(getResources().getString(R.string.error)).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mCategoryLock = true;
						FM.setLinkState(FM.MODE_FAVOR);
						// This dialog never increments nRetry, so it selects Favorite only after
						// one of the other two dialogs has counted a retry.
						if (nRetry != 0) {
							mGallery.setSelection(4);
							if (IS_MYDLINK_APP) {
								if (FM.getLinkState() == FM.MODE_LOCAL || FM.getShowLoginString()) {
									mBtnLogout.setText(getResources().getString(R.string.login));
								} else {
									mBtnLogout.setText(getResources().getString(R.string.back));
								}
								if (IS_MYDLINK_APP_FLOW_20) {
									mBtnSetting.setVisibility(View.VISIBLE);

									mBtnLogout.setVisibility(View.VISIBLE);
									mBtnLogout.setText(getResources().getString(R.string.devlist));
								}
							}
						}
					}
				});
		mAlertDlgQueryIPFail = mBuilder.create();

		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			mBuilder = new AlertDialog.Builder(mThis);
		} else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK);
		}
		// Only Support Playing Local File.
		// PLAY IN LOCAL MODE
		mBuilder.setIcon(R.drawable.warning_icon48).setMessage(getResources().getString(R.string.OnlyPlayLocal)).setTitle(getResources().getString(R.string.error)).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mCategoryLock = true;
						FM.setLinkState(FM.MODE_FAVOR);
						mGallery.setSelection(4);
						if (IS_MYDLINK_APP) {
							if (FM.getLinkState() == FM.MODE_LOCAL || FM.getShowLoginString()) {
								mBtnLogout.setText(getResources().getString(R.string.login));
							} else {
								mBtnLogout.setText(getResources().getString(R.string.back));
							}
							if (IS_MYDLINK_APP_FLOW_20) {
								mBtnSetting.setVisibility(View.VISIBLE);

								mBtnLogout.setVisibility(View.VISIBLE);
								mBtnLogout.setText(getResources().getString(R.string.devlist));
							}
						}
					}
				});
		mAlertDlgOnlyPlayLocal = mBuilder.create();

		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			mBuilder = new AlertDialog.Builder(mThis);
		} else {
			mBuilder = new AlertDialog.Builder(mThis, AlertDialog.THEME_HOLO_DARK);
		}
		// The message gets the code [9008] appended; OK locks the categories and switches to
		// Favorite.
		mBuilder.setIcon(R.drawable.warning_icon48).setMessage(getResources().getString(R.string.wifiChange) + "[9008]").setTitle(getResources().getString(R.string.error)).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						lockUI();

						mGallery.setSelection(4);
						FM.setLinkState(FM.MODE_FAVOR);
						if (IS_MYDLINK_APP) {
							if (FM.getLinkState() == FM.MODE_LOCAL || FM.getShowLoginString()) {
								mBtnLogout.setText(getResources().getString(R.string.login));
							} else {
								mBtnLogout.setText(getResources().getString(R.string.back));
							}
							if (IS_MYDLINK_APP_FLOW_20) {
								mBtnSetting.setVisibility(View.VISIBLE);

								mBtnLogout.setVisibility(View.VISIBLE);
								mBtnLogout.setText(getResources().getString(R.string.devlist));
							}
						}
					}
				});
		mAlertNoLink = mBuilder.create();

	}

	/**
	 * Loads account, password, IP and port from preferences into SettingInfo and passes it back to
	 * setSettingInfo. Account and password are AES-decoded only when ENCRYPT is "1" and the value
	 * is not its default ("admin" or empty); if decoding throws, the stored text is used as it is.
	 * PORT must parse as an int or parseInt throws.
	 */
	private void setSettingInfoToFM() {
		SettingInfo si = FM.getInstance().getSettingInfo();
		SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
		String bEncoFlag = settings.getString("ENCRYPT", "");
		// read ACCOUNT
		String ACCOUNT = settings.getString("ACCOUNT", "admin");
		if (!ACCOUNT.equals("admin") && bEncoFlag.equals("1")) {
			try {
				ACCOUNT = CommonFun.AESDecode(ACCOUNT, FM.ENCRYPTION_KEY);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// read PWD
		String PASSWORD = settings.getString("PASSWORD", "");
		if (!PASSWORD.equals("") && bEncoFlag.equals("1")) {
			try {
				PASSWORD = CommonFun.AESDecode(PASSWORD, FM.ENCRYPTION_KEY);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// read IP
		String IP = settings.getString("IP", "192.168.0.1");

		// read PORT
		String PORT = settings.getString("PORT", "8181");

		// set value
		si.setId(ACCOUNT);
		si.setPwd(PASSWORD);
		si.setIp(IP);
		si.setPort(Integer.parseInt(PORT));

		FM.getInstance().setSettingInfo(si);

		Log.i("tag", "id=" + si.getId() + " IP=" + si.getIp() + " PORT=" + si.getPort());
	}

	/**
	 * Looks up views, prepares one Intent per page, shows the loading overlay and dims the
	 * settings icon (alpha 70 marks busy, 100 idle). onActivityResult calls it again after
	 * SettingPage returns.
	 */
	protected void initRes() {
		mBtnSetting = (ImageView) findViewById(R.id.imageSettings);
		mBtnLogout = (Button) findViewById(R.id.btnLogout);

		// init external page
		mFolderPage = new Intent(this, FolderPage.class);
		mDocPag = new Intent(this, DocumentPage.class);
		mFilmPage = new Intent(this, FilmPage.class);
		mMusicPage = new Intent(this, MusicPage.class);
		mPhotoPage = new Intent(this, PhotoPage.class);
		mFavoritePage = new Intent(this, FavoritePage.class);
		// Setting Setting
		mSettingPage = new Intent(this, SettingPage.class);
		// WebCam Page
		mWebCamPage = new Intent(this, WebCamPage.class);

		mTxtCategory = (TextView) findViewById(R.id.textCategory);

		mProgLoading = (RelativeLayout) findViewById(R.id.LoadingView2);

		mImgRadioGlay = (ImageView) findViewById(R.id.imgViewRadio_g);
		mImgRadioColor = (ImageView) findViewById(R.id.imgViewRadio);

		Log.i("tag", "initRes.mProgLoading.setVisibility(View.VISIBLE)");
		mProgLoading.setVisibility(View.VISIBLE);
		mBtnSetting.getDrawable().mutate().setAlpha(70);

		// With the flag off a new DrwsProtocol is created and handed to FM.setDrws; in both cases
		// mDrws is then read back from FM.getDrws.
		if (!IS_MYDLINK_APP) {
			mDrws = new DrwsProtocol();
			FM.getInstance().setDrws(mDrws);
		}
		mDrws = FM.getDrws();
		initGF();
		mGallery.setSelection(0);
		initArrow();

		mBtnLogout.setText(getResources().getString(R.string.devlist));
	}

	/**
	 * Resets both connection flags and the result code to 0, so RefreshUI shows the not-connected
	 * state, then reruns discovery: DDNS in tech mode, mDNS otherwise.
	 */
	private void restart() {
		mGallery.setSelection(0);
		mIsMdnsConnected = false;
		mIsDDNSConnected = false;
		mInitRslCode = 0;
		RefreshUI(mInitRslCode);
		Log.i("tag", "restart.mProgLoading.setVisibility(View.VISIBLE)");
		mProgLoading.setVisibility(View.VISIBLE);

		if (IS_MYDLINK_APP || FM.isTechMode()) {
			mBtnSetting.setVisibility(View.INVISIBLE);
		}

		boolean isTech = FM.isTechMode();
		if (isTech) {
			startDDNS();
		} else {
			initMdns();
		}

	}

	/**
	 * Stores the address an mDNS reply gave, so setSettingInfoToFM later reads these same values;
	 * commit writes synchronously.
	 */
	private void SaveMdnsData(String mIP, String mPort) {
		// ref Setting Info
		SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("IP", mIP);
		editor.putString("PORT", mPort);
		editor.commit();
	}

	/**
	 * Writes the domain under the DOMAIN key that startDDNS and ddnsListener read.
	 */
	private void SaveDDNSData(String mDomain) {
		SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("DOMAIN", mDomain);
		editor.commit();
	}

	/**
	 * Reads DOMAIN, using the built-in default domain when it is unset or empty, and starts an
	 * asynchronous lookup with 3000 as the timeout argument. ddnsListener carries the flow on from
	 * both its error and success callbacks.
	 */
	void startDDNS() {
		DDNSCtl ddns = new DDNSCtl();
		SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
		String DDNSString = settings.getString("DOMAIN", "example.dlinkddns.com");
		if (DDNSString.equals("")) {
			DDNSString = "example.dlinkddns.com";
		}

		ddns.asyncQuery(DDNSString, 3000, ddnsListener);
	}

	/**
	 * Starts an MdnsMonitor, sends the query 1000 ms later and posts MdnsEnd for 15000 ms; a reply
	 * or error removes that timeout. Reply: store address and port in SettingInfo and preferences,
	 * mark mDNS connected, quit the monitor and call initDrws. Error: quit and fall back to
	 * startDDNS. Timeout: quit and fall back to DDNS unless bGetIP was set.
	 */
	private void initMdns() {
		final Handler mdnsWaitHandler = new Handler();
		bGetIP = false;
		class MdnsEnd implements Runnable {
			@Override
			public void run() {
				// The reply and error paths set mdns to null, so the timeout acts only while
				// discovery is still pending.
				if (mdns != null) {
					Log.i("tag", "call mdns leave");
					mdns.submitQuit();
					if (!bGetIP)
						startDDNS();
				}
			}
		}
		final MdnsEnd mdnsEnd = new MdnsEnd();

		mdns = new MdnsMonitor(mThis.getApplicationContext(), new MdnsHandler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case MDNS_ERR:
					if (msg.obj instanceof String) {
						handleError((String) msg.obj);
					}
					break;
				case MDNS_RSP:
					if (msg.obj instanceof MdnsPacket) {
						handleRsponse((MdnsPacket) msg.obj);
					}
					break;
				default:
					break;
				}
			}

			private void handleRsponse(final MdnsPacket p) {
				mdnsWaitHandler.removeCallbacks(mdnsEnd);

				Log.i("tag", "name=" + p.getName() + ",ip=" + p.getAddress().getHostAddress() + ",port=" + p.getPort());
				SettingInfo si = FM.getInstance().getSettingInfo();
				si.setIp(p.getAddress().getHostAddress());
				si.setPort(p.getPort());
				FM.getInstance().setSettingInfo(si);
				// save ip & port
				SaveMdnsData(si.getIp(), String.valueOf(si.getPort()));
				bGetIP = true;
				mIsMdnsConnected = true;

				if (mdns != null) {
					mdns.submitQuit();
					mdns = null;
				}

				initDrws();

			}

			private void handleError(String string) {
				Log.i("tag", "mdns error(" + string + ")");
				mdnsWaitHandler.removeCallbacks(mdnsEnd);
				mIsMdnsConnected = false;
				if (mdns != null) {
					mdns.submitQuit();
					mdns = null;
				}
				startDDNS();
			}
		});

		mdns.start();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mdns != null) {
					// The null check covers a reply or error that ended discovery during the
					// one-second delay.
					mdns.submitQuery("D-Link SharePort Web Access._http._tcp.local");
				}

			}
		}, 1000);
		Log.i("tag", "call mdns start");
		mdnsWaitHandler.postDelayed(mdnsEnd, 15000);
	}

	/**
	 * Same account and password decoding as setSettingInfoToFM, but the IP is left alone, so the
	 * address chosen by ddnsListener stays, and setSettingInfo is not called on the object.
	 */
	private void setCustomerSetting() {
		SettingInfo si = FM.getInstance().getSettingInfo();
		SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
		String bEncoFlag = settings.getString("ENCRYPT", "");
		// read ACCOUNT
		String ACCOUNT = settings.getString("ACCOUNT", "admin");
		if (!ACCOUNT.equals("admin") && bEncoFlag.equals("1")) {
			try {
				ACCOUNT = CommonFun.AESDecode(ACCOUNT, FM.ENCRYPTION_KEY);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		// read PWD
		String PASSWORD = settings.getString("PASSWORD", "");
		if (!PASSWORD.equals("") && bEncoFlag.equals("1")) {
			try {
				PASSWORD = CommonFun.AESDecode(PASSWORD, FM.ENCRYPTION_KEY);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		String PORT = settings.getString("PORT", "8181");

		// set value

		si.setId(ACCOUNT);
		si.setPwd(PASSWORD);
		si.setPort(Integer.valueOf(PORT));

	}

	/**
	 * Logs in on a worker thread and routes the result. mInitRslCode is set to 1 first, so if init
	 * throws the code stays 1 and the root listing still runs. Codes 5002, 5003, 5103 and 5104
	 * show failure dialogs; 9001 and 9002 show an ErrMsgCtrl message and favorite mode; any other
	 * code lists root volumes and unlocks. Every view change goes through runOnUiThread.
	 */
	private void initDrws() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mInitRslCode = 1;
				// After mDNS the address saved by SaveMdnsData is reloaded; otherwise only
				// credentials and port are read and the IP already set is kept.
				if (mIsMdnsConnected) {
					setSettingInfoToFM();
				} else {
					setCustomerSetting();
				}

				SettingInfo si = FM.getInstance().getSettingInfo();

				try {
					Log.i("tag", "try drws with ip:" + si.getIp());
					mInitRslCode = mDrws.init(si, mThis);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 5002 clears the mDNS flag and shows one of the two address or auth failure
				// dialogs.
				if (mInitRslCode == 5002) {
					mIsMdnsConnected = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showMainPageLoading(false);
							if (mIsMdnsConnected) {
								// Authentication failed. Go to Setting.
								mAlertDlgAuthFail.show();
							} else {
								//Can't get correct device IP address. Please try again.
								mAlertDlgQueryIPFail.show();
							}
							mIsMdnsConnected = false;
						}
					});
				} else if ((mInitRslCode == 5003) || (mInitRslCode == 5103) || (mInitRslCode == 5104)) {
					mIsMdnsConnected = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showMainPageLoading(false);
							// The isShowing check keeps a repeated failure from showing the same
							// dialog twice.
							if (!mAlertDlgAuthFail.isShowing()) {
								mAlertDlgAuthFail.show();
							}
						}
					});

				} else if ((mInitRslCode == 9001) || (mInitRslCode == 9002)) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// mInitRslCode is a long, here 9001 or 9002, so it is cast for
							// outputMsg.
							ErrMsgCtrl.getInstance(mThis).outputMsg(mThis.getApplicationContext(), (int) mInitRslCode, getResources().getString(R.string.error), "", true, true, null);
							showMainPageLoading(false);
							mCategoryLock = true;
							mGallery.setSelection(4);
							FM.setLinkState(FM.MODE_FAVOR);

							if (IS_MYDLINK_APP || FM.isTechMode()) {
								mBtnLogout.setVisibility(View.VISIBLE);
								mBtnSetting.setVisibility(View.INVISIBLE);
								if (FM.getLinkState() == FM.MODE_LOCAL || FM.getShowLoginString()) {
									mBtnLogout.setText(getResources().getString(R.string.login));
								} else {
									mBtnLogout.setText(getResources().getString(R.string.back));
								}
								if (IS_MYDLINK_APP_FLOW_20) {
									mBtnSetting.setVisibility(View.VISIBLE);

									mBtnLogout.setVisibility(View.VISIBLE);
									mBtnLogout.setText(getResources().getString(R.string.devlist));
								}
							} else {
								mBtnLogout.setVisibility(View.INVISIBLE);
								mBtnSetting.setVisibility(View.VISIBLE);
							}

						}
					});
				} else {
					// A successful init with a null root list is handled like error 9002 and
					// returns before setRootInfos.
					List<DrwsRootInfo> rootInfos = mDrws.listRoot();
					if (rootInfos == null) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mCategoryLock = true;
								showMainPageLoading(false);
								FM.setLinkState(FM.MODE_FAVOR);
								ErrMsgCtrl.getInstance(mThis).outputMsg(mThis.getApplicationContext(), 9002, getResources().getString(R.string.error),"", true, true, null);
							}
						});
						return;
					}

					FM.getInstance().setRootInfos(rootInfos);

					for (DrwsRootInfo dri : rootInfos) {
						Log.i("tag", "volid=" + dri.getVolid() + " volname=" + dri.getVolname());
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mCategoryLock = false;
							RefreshUI(mInitRslCode);
						}
					});

				}

			}
		}).start();
	}

	/**
	 * Picks the storage root: the external storage path when it is mounted and writable,
	 * "/mnt/sdcard" when it is not mounted. The folder name depends on the flag, and root and
	 * folder are passed to FM setters for the directory methods that follow.
	 */
	private void createWorkFolder() {
		String sdCard = "";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			boolean sdCardExist = sdCardDir.canWrite(); // check writable
			if (sdCardExist) {
				sdCard = Environment.getExternalStorageDirectory().getPath();
			}
		} else {
			sdCard = "/mnt/sdcard";
		}

		String workingFolder = "";
		if (IS_MYDLINK_APP) {
			workingFolder = sdCard + "/mydlink SharePort";
		} else {
			workingFolder = sdCard + "/SharePort Mobile";
		}

		File folder = new File(workingFolder);
		// mkdir is tried when the path is missing or is a regular file.
		if (!folder.exists() || folder.isFile()) {
			folder.mkdir();
		}
		FM.getInstance().setSDRoot(sdCard);
		FM.getInstance().setWorkingFolder(workingFolder);
	}

	/**
	 * The store directory is <root>/_shareport; createPicDir builds on it, so this must run first.
	 */
	private void createTmpStoreDir() {
		String id = FM.getInstance().getSDRoot() + "/_shareport";
		FM.getInstance();
		FM.setShareportStoreDir(id);
		File MoviesFolder = new File(id);
		if (!MoviesFolder.exists() || MoviesFolder.isFile()) {
			MoviesFolder.mkdir();
		}
	}

	/**
	 * The temp directory sits under the public Downloads directory, not under the storage root
	 * chosen above.
	 */
	private void createTmpDir() {
        String id = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/_tmp";
        FM.setTmpDir(id);
        File MoviesFolder = new File(id);
        if (!MoviesFolder.exists() || MoviesFolder.isFile()) {
            MoviesFolder.mkdir();
        }
    }

	/**
	 * Pic directory is <store>/_dpic; onActivityResult deletes its files each time a child page
	 * returns.
	 */
	private void createPicDir() {
		FM.getInstance();
		mPicDir = FM.getShareportStoreDir() + "/_dpic";
		FM.setPicDir(mPicDir);
		File PicFolder = new File(mPicDir);
		if (!PicFolder.exists() || PicFolder.isFile()) {
			PicFolder.mkdir();
		}
	}

	/**
	 * Attaches this activity again as tunnel listener on every return, handles SettingPage
	 * (request 1) and the category pages (request 2), and in between deletes the pic directory's
	 * files on a worker thread whatever the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (sharePortService != null) {
			sharePortService.setTunnelListener(this);
		}

		if (requestCode == id_SettigPage) {
			Log.i("tag", "SettingPage exit");
			// Language strings and views are rebuilt before the retry extra is read.
			initResStringLang();

			initRes();
			// This local value, not the field, comes from the result extras: retry 1 with OK
			// reconnects, with CANCELED it reconnects only if a previous discovery succeeded.
			int nRetry = data.getExtras().getInt("retry");
			if (nRetry == 1) {
				if (resultCode == RESULT_OK) {
					// Offline: show the enable-Wi-Fi message and lock to Favorite. Online: show
					// loading and redo the login when the mDNS address is known, otherwise run
					// discovery again.
					if (!CommonFun.isOnline(this.getApplicationContext())) {
						initSP();
						ErrMsgCtrl.getInstance(mThis).outputMsg(this.getApplicationContext(), 0, getResources().getString(R.string.error), getResources().getString(R.string.EnableWifi), true, true, null);
						mCategoryLock = true;
						showMainPageLoading(false);
						return;
					} else {
						mGallery.setSelection(0);
						showMainPageLoading(true);
						initResStringLang();
						if (mIsMdnsConnected) {
							Log.i("tag", "initDrws");
							initDrws();
						} else {
							if ((mIsMdnsConnected && mIsDDNSConnected && (mInitRslCode == 1)) == false) {
								Log.i("tag", "initMdns");
								initMdns();
							}
						}
					}
				} else if (resultCode == RESULT_CANCELED) {
					if (mIsMdnsConnected || (mIsDDNSConnected && (mInitRslCode == 1))) {
						initDrws();
					}

					// After a cancel the overlay is hidden and the settings icon returns to alpha
					// 100, the idle look.
					mProgLoading.setVisibility(View.INVISIBLE);
					mBtnSetting.getDrawable().mutate().setAlpha(100);

				}
			}

		}

		// clean pic dir
		new Thread(new Runnable() {
			@Override
			public void run() {
				String mTmpPath = FM.getPicDir();
				if (mTmpPath != null) {
					File file = new File(mTmpPath);
					if (file.exists() && file.isDirectory()) {
						File[] files = file.listFiles();
						if (files != null) {
							for (File f : files) {
								String fName = f.getName();
								if (f.delete()) {
									Log.i("tag", "delete " + fName + " success");
								} else {
									Log.i("tag", "delete " + fName + " fail");
								}

							}
						}
					}
				}

			}
		}).start();

		if (requestCode == id_flowPage) {
			int nFinish = -1;
			if (data != null) {
				Bundle data2 = data.getExtras();

				if (data2 != null) {
					// Bundle.getInt gives 0 for a missing key. "nolink" 1 with RESULT_OK drops to
					// favorite mode; otherwise "norespone" 1, or "homepage" 1 while the
					// tunnel-error flag is set, does the same for OK or CANCELED and also sets
					// that flag.
					nFinish = data2.getInt("nolink");
					if (nFinish == 1) {
						if (resultCode == RESULT_OK) {
							mCategoryLock = true;
							showMainPageLoading(false);
							mGallery.setSelection(4);
							FM.setLinkState(FM.MODE_FAVOR);

							if (IS_MYDLINK_APP) {
								if (FM.getLinkState() == FM.MODE_LOCAL || FM.getShowLoginString()) {
									mBtnLogout.setText(getResources().getString(R.string.login));
								} else {
									mBtnLogout.setText(getResources().getString(R.string.back));
								}
								if (IS_MYDLINK_APP_FLOW_20) {
									mBtnSetting.setVisibility(View.VISIBLE);

									mBtnLogout.setVisibility(View.VISIBLE);
									mBtnLogout.setText(getResources().getString(R.string.devlist));
								}
							}
						}
					} else {
						nFinish = data2.getInt("norespone");
						boolean isTunnelErr = FM.getIsTunnelErr();
						int nHome = data2.getInt("homepage");

						if ((nFinish == 1) || ((nHome == 1) && isTunnelErr)) {
							if ((resultCode == RESULT_OK) || (resultCode == RESULT_CANCELED)) {
								mCategoryLock = true;
								showMainPageLoading(false);
								mGallery.setSelection(4);
								FM.setLinkState(FM.MODE_FAVOR);
								FM.setIsTunnelErr(true);

								if (IS_MYDLINK_APP || FM.isTechMode()) {
									mBtnLogout.setVisibility(View.VISIBLE);
									mBtnSetting.setVisibility(View.INVISIBLE);
									if (FM.getLinkState() == FM.MODE_LOCAL || FM.getShowLoginString()) {
										mBtnLogout.setText(getResources().getString(R.string.login));
									} else {
										mBtnLogout.setText(getResources().getString(R.string.back));
									}
									if (IS_MYDLINK_APP_FLOW_20) {
										mBtnSetting.setVisibility(View.VISIBLE);

										mBtnLogout.setVisibility(View.VISIBLE);
										mBtnLogout.setText(getResources().getString(R.string.devlist));
									}
								} else {
									mBtnLogout.setVisibility(View.INVISIBLE);
									mBtnSetting.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only "1" forces US English here, while initSP forces it for anything but "0"; both keep the
	 * system locale when LANG is unset. Then it reloads six or seven category names, returns to
	 * the first category and rebuilds every dialog in the new language.
	 */
	protected void initResStringLang() {
		SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
		String Lang = settings.getString("LANG", "");
		if (Lang.equals("1")) {
			Configuration config = new Configuration();
			config.locale = Locale.US;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		} else {
			Configuration config = new Configuration();
			config.locale = Locale.getDefault();
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}

		mCategory.clear();
		if (isCamAlive()) {
			for (int i = 0; i < 7; i++) {
				mCategory.add(getResources().getString(mTitles[i]));
			}
		} else {
			for (int i = 0; i < 6; i++) {
				mCategory.add(getResources().getString(mTitles[i]));
			}
		}

		mGallery.setSelection(0);
		mTxtCategory.setText(mCategory.get(0));
		mTxtLoading.setText(getResources().getString(R.string.searchdevice));

		initWarningMsg();
	}

	/**
	 * Home is consumed. Back is swallowed while loading; with the flag off and outside tech mode
	 * it shows the exit dialog, otherwise it disconnects and, by the button label, goes back or
	 * opens DevicePage and finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (mProgLoading.getVisibility() == View.VISIBLE) {
				Log.i("tag", "mProgLoading = show");
				return true;
			} else {
				Log.i("tag", "mProgLoading = hide");
			}
			if ((!IS_MYDLINK_APP) && (!FM.isTechMode())) {
				if (!mAlertDlgExit.isShowing()) {
					mAlertDlgExit.show();
				}
			} else { //mydlink user
				doDisconnectedAction();

				String f = mBtnLogout.getText().toString();
				if (f.equals(getResources().getString(R.string.logout)) || f.equals(getResources().getString(R.string.login))) {
					// invoke onBackPressed Event
					mThis.onBackPressed();
				} else { // Device List
					Intent devicePage = new Intent(mThis, DevicePage.class);
					startActivity(devicePage);
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Branches on the field mInitRslCode: 1 shows the coloured radio, hides loading, restores
	 * alpha 100 and resets nRetry; any other value sets favorite link state, shows the grey radio
	 * and the loading overlay and dims the settings icon.
	 */
	void RefreshUI(final long mInitRetCode) {
		chkLinkStateIcon();
		if (mInitRslCode == 1) {
			mImgRadioGlay.setVisibility(View.INVISIBLE);
			mImgRadioColor.setVisibility(View.VISIBLE);
			mProgLoading.setVisibility(View.INVISIBLE);
			mBtnSetting.getDrawable().mutate().setAlpha(100);
			nRetry = 0;
		} else {
			FM.setLinkState(FM.MODE_FAVOR);
			mImgRadioGlay.setVisibility(View.VISIBLE);
			mImgRadioColor.setVisibility(View.INVISIBLE);
			mBtnSetting.setVisibility(View.VISIBLE);
			Log.i("tag", "RefreshUI.mProgLoading.setVisibility(View.VISIBLE)");
			mProgLoading.setVisibility(View.VISIBLE);
			mBtnSetting.getDrawable().mutate().setAlpha(70);
		}

	}

	/**
	 * Both branches show the grey radio and hide the coloured one; only the overlay and the icon
	 * alpha differ.
	 */
	void showMainPageLoading(boolean bIsShow) {

		chkLinkStateIcon();
		if (bIsShow) {
			Log.i("tag", "showMainPageLoading.mProgLoading.setVisibility(View.VISIBLE)");
			mProgLoading.setVisibility(View.VISIBLE);
			mBtnSetting.getDrawable().mutate().setAlpha(70);
			mImgRadioGlay.setVisibility(View.VISIBLE);
			mImgRadioColor.setVisibility(View.INVISIBLE);
		} else {
			mProgLoading.setVisibility(View.INVISIBLE);
			mBtnSetting.getDrawable().mutate().setAlpha(100);
			mImgRadioGlay.setVisibility(View.VISIBLE);
			mImgRadioColor.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Maps the link state to the radio image: favor grey, local blue, direct green, undefined
	 * yellow, relay pink; any other value leaves the image unchanged.
	 */
	private void chkLinkStateIcon() {
		// update radio image
		switch (FM.getLinkState()) {
		case FM.MODE_FAVOR:
			mImgRadioColor.setImageDrawable(getResources().getDrawable(R.drawable.radio_glay));
			break;
		case FM.MODE_LOCAL:
			mImgRadioColor.setImageDrawable(getResources().getDrawable(R.drawable.radio_blue));
			break;
		case FM.MODE_DIRECT:
			mImgRadioColor.setImageDrawable(getResources().getDrawable(R.drawable.radio_green));
			break;
		case FM.MODE_UNDEF:
			mImgRadioColor.setImageDrawable(getResources().getDrawable(R.drawable.radio_yellow));
			break;
		case FM.MODE_RELAY:
			mImgRadioColor.setImageDrawable(getResources().getDrawable(R.drawable.radio_pink));
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void progress(int id, int value) {

	}

	@Override
	public void taskCompleted(long id, String entry, String message) {

	}

	@Override
	public void error(int id, String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Both callbacks end in initDrws, and mIsDDNSConnected tells onActivityResult whether the
	 * lookup succeeded.
	 */
	IDDNSListener ddnsListener = new IDDNSListener() {
		@Override
		public void error(String sErr) {
			mIsDDNSConnected = false;
			SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
			String DDName = settings.getString("DOMAIN", "example.dlinkddns.com");
			if (DDName.equals("")) {
				DDName = "example.dlinkddns.com";
			}

			String PORT = settings.getString("PORT", "8181");
			// ref Setting Data!
			SettingInfo si = FM.getInstance().getSettingInfo();

			// Fallback host: with the default domain, the local IPv4 address with its last part
			// replaced by 1 (a.b.c.d becomes a.b.c.1), or the router.ip system property with a
			// default when no local address is known; a custom domain is used as the host
			// directly. PORT comes from preferences.
			if (DDName.equals("example.dlinkddns.com")) {
				String lAddr = CheckIP.getLocalIpAdr(mThis);
				// if have IP address
				if (lAddr != null && !lAddr.isEmpty()) {
					String[] t = lAddr.split("\\.");
					String bup = "";
					int i = 0;
					for (String s : t) {
						if (i == 3) {
							bup = bup + "1";
						} else
							bup = bup + s + ".";
						i++;
					}
					// set Router IP address
					si.setIp(bup);
				} else {
					si.setIp(System.getProperty("router.ip", "192.168.0.1"));
				}
			} else {
				si.setIp(DDName);
			}
			si.setPort(Integer.valueOf(PORT));
			FM.getInstance().setSettingInfo(si);
			Log.i("tag", "ddnsListener error,ip=" + si.getIp());
			initDrws();
		}

		@Override
		public void IpAddressRsp(String IP) {
			// Success sets only the IP; port and credentials are loaded later by
			// setCustomerSetting inside initDrws.
			mIsDDNSConnected = true;
			SettingInfo si = FM.getInstance().getSettingInfo();
			si.setIp(IP);
			initDrws();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("tag", "call onPause");

		// With background mode off (BG not "0"), leaving the screen stops music playback.
		SettingInfo si = FM.getInstance().getSettingInfo();
		if (!si.getBackgroundMode()) {
			if (mMusicService != null) {
				mMusicService.stopPlay();
			}
		}
	}

	/*******************************************************
	 *
	 * WiFi State Change Event
	 *
	 ********************************************************/
	@Override
	public void wifiStateChanged(String info) {
		Log.i("tag", "main page wifi stateChanged");

		// With the flag on, any Wi-Fi change sets the logout flag and stops music; tech mode is
		// always cleared. If a link was active (not favor) and the device is now offline, the
		// no-link dialog is shown once.
		if (IS_MYDLINK_APP) {
			// Set Logout Flag
			FM.getInstance().setLogout(true);
			// First Stop Playing Music!!!
			if (mMusicService != null) {
				mMusicService.stopPlay();
			}
		}

		FM.setTechMode(false);

		if (FM.getLinkState() != FM.MODE_FAVOR) {

			// show warning dialog if no wifi connection
			boolean isOnline = false;
			isOnline = CommonFun.isOnline(mThis);
			if (isOnline) // WiFi connected
			{
				Log.i("tag", "call stateChanged,isOnline=true");
			} else {// WiFi disconnected
				if (!mAlertNoLink.isShowing()) {
					mAlertNoLink.show();
				}
			}
		}

	}

	/**
	 * Unregisters receivers and unbinds music, then runs the common teardown and closes any
	 * ErrMsgCtrl message.
	 */
	@Override
	protected void onDestroy() {
		if (mWifiReceiver != null) {
			unregisterReceiver(mWifiReceiver);
		}

		if (mMusicServiceCtrl != null) {
			mMusicServiceCtrl.disconnectFromService();
		}

		if (mScrReceiver != null) {
			unregisterReceiver(mScrReceiver);
		}

		doDisconnectedAction();

		// getInstance is called with this activity before the static close, the same pattern used
		// in onRestart and onGPSNotSupported.
		ErrMsgCtrl.getInstance(mThis);
		ErrMsgCtrl.close();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// When CommonFun.isAppOnForeground reports true, the next onRestart skips the reconnect
		// and clears the flag; otherwise reconnecting stays allowed.
		if (CommonFun.isAppOnForeground(this)) {
			Log.i("tag", "onStop MainPage Foreground");
			FM.setDoNotReConnect(true);
		} else {
			Log.i("tag", "onStop MainPage Background");
			FM.setDoNotReConnect(false);
		}
		super.onStop();
	}

	/**
	 * For each mDNS result, asks the device on port 80 for its info and, when the model filter
	 * says so, sends an HNAP time set using the address and credentials in SettingInfo. Once a
	 * sync is sent, later calls in the process skip all of this.
	 */
	protected void syncCameraTime() {
		if (isTimeSynced == false) {
			List<MdnsPacket> mdnsList = FM.getMdnsList();
			if (mdnsList != null) {
				for (MdnsPacket p : mdnsList) {
					// set Setting Info & Get Model Name
					SettingInfo si = FM.getInstance().getSettingInfo();
					DLinkDeviceInfo devInfo = CommonFun.getDLinkDeviceInfo(p.getAddress().getHostAddress(), 80);

					if (devInfo != null) {
						String model = devInfo.model;

						boolean isNeedSync = FM.getFilterCtl().isNeedSyncTime(model);

						if (isNeedSync) {
							isTimeSynced = true;
							HnapKits hnk = new HnapKits();
							hnk.HnapSetTime(si.getIp(), si.getId(), si.getPwd());
						}
					}
				}
			}
		}
	}

	/**
	 * Called from worker threads because it probes the network: port 80 in local mode, after a
	 * time sync, otherwise the port from FM.getPortFromCam. The result feeds initGF, rebuilt on
	 * the UI thread so the ipcam entry appears or disappears.
	 */
	protected void checkCamAlive() {
		int setPort = 80;
		if(FM.getLinkState() != FM.MODE_LOCAL ){
			setPort = FM.getPortFromCam();
		}else{
			syncCameraTime();
		}

		SettingInfo si = FM.getInstance().getSettingInfo();
		mIsCameraAlive = CommonFun.isCamAlive(si.getIp(), setPort, "dcs-300");
		if (mIsCameraAlive) {
			Log.i("tag", "Check camera Alive = true");
		} else {
			Log.i("tag", "Check camera Alive = false");
		}

		runOnUiThread(new Runnable() {
			public void run() {
				initGF();
				initArrow();
			}
		});
	}

	/**
	 * True when the first row of the running-status query reports STATUS_RUNNING; an empty cursor
	 * gives false.
	 */
	private boolean isDownloadManagerRunning(){ 
	    DownloadManager mdm = (DownloadManager) mThis.getSystemService(Context.DOWNLOAD_SERVICE);
	    DownloadManager.Query mQueri = new DownloadManager.Query (); 
	    
	    // only running downloads
	    mQueri.setFilterByStatus(DownloadManager. STATUS_RUNNING);     
	    Cursor mCurso = mdm.query(mQueri);   
	    
	    boolean toReturn = false;
	    if(mCurso.moveToFirst())   {   
	      int mStatusCol = mCurso.getColumnIndex(DownloadManager. COLUMN_STATUS);
	      if(mCurso.getInt(mStatusCol) == DownloadManager.STATUS_RUNNING) {
	          toReturn = true;
	      }
	    }
	    return toReturn;
	  }
	
	/**
	 * Decides whether to reconnect on return. The first matching condition wins: the
	 * do-not-reconnect flag (cleared), loading shown, pending transfers, background music, an
	 * opened file (cleared), favorite mode, favorite-only, or a return from settings. Only when
	 * none holds does it close messages, show loading and reconnect by link state.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	
		// The download count is forced to 0 when DownloadManager has nothing running, so stale
		// entries do not block a reconnect.
		int nDmCount = 0;
		List<FlowPage.DownloadItem> listDMS = FM.getDownloadArr();
		List<DrwsFilePath> fileUpload = FM.getFileUpload();
		nDmCount = ( listDMS != null )? listDMS.size() : 0;
		
		int nUpCount = 0;
		nUpCount = ( fileUpload != null )? fileUpload.size() : 0;
		// first check Download manager's status
		boolean isRunning = isDownloadManagerRunning();
		if( !isRunning )
		{
			Log.i("tag","onRestart.isDownloadManagerRunning=false");
			// reset DM
			clearDmData();
			nDmCount = 0;
			
		}else{
			Log.i("tag","onRestart.isDownloadManagerRunning=true");
		}
		
		if (FM.getDoNotReConnect()) 
		{
			Log.i("tag", "onRestart.getDoNotReConnect=true");
			FM.setDoNotReConnect(false);
		}  else if (mProgLoading.getVisibility() == View.VISIBLE) {
			Log.i("tag", "onRestart.mProgLoading = show");
		}else if ((nDmCount > 0) || (nUpCount > 0)){
			Log.i("tag","onRestart.up or dm is running,nDmCount="+nDmCount+",nUpCount="+nUpCount);
		}else if (ReConnectCtrl.getInstance(this.getApplicationContext()).isMusicBackround()) 
		{
			Log.i("tag",	"onRestart.isMusicBackround");
		}else if (FM.getIsOpenFile()) {
			Log.i("tag", "onRestart.IsOpenFile=true");
			FM.setIsOpenFile(false);
		} else if (FM.getLinkState() == FM.MODE_FAVOR) {
			Log.i("tag", "onRestart.MODE_FAVOR");
		} else if (FM.getInstance().isFavoriteOnly()) {
			Log.i("tag", "onRestart.isFavoriteOnly=true");
		} else if (backFromSetting) {
			// SettingPage->MainPage->restart
			backFromSetting = false;
		} else {
			// hide Error Message Ctl
			runOnUiThread(new Runnable() {
				public void run() {
					ErrMsgCtrl.getInstance(mThis);
					ErrMsgCtrl.close();
				}
			});

			mainPageProgRunning(true);
			if (FM.getLinkState() == FM.MODE_LOCAL) {
				// do local connect.
				try {
					Log.i("tag", "onRestart.ReConnect local");
					ReConnectCtrl.doLocalConnect(mThis.getApplicationContext());
					mConnectInit = 1;

				} catch (Exception e) {
					mConnectInit = 9002;
					e.printStackTrace();
				}finally{
					mainPageProgRunning(false);
					if (mConnectInit != 1) {
						drwsReconnectErrAlertMsg((int) mConnectInit, getResources().getString(R.string.QueryIpError) + "[9002]");
					}
				}
				Log.i("tag", "onRestart.init=" + mConnectInit);
			} else if (FM.getLinkState() == FM.MODE_DIRECT) {
				// do direct connect
				Log.i("tag", "onRestart.ReConnect direct");
				// Direct and relay both send RECONNECT_DEVICE, and TunnelHandler picks the call by
				// link state; the login success callbacks hide the loading overlay afterwards.
				handler.sendMessage(handler.obtainMessage(Command.RECONNECT_DEVICE.ordinal()));
			} else if (FM.getLinkState() == FM.MODE_RELAY) {
				// do relay connect
				Log.i("tag", "onRestart.ReConnect relay");
				handler.sendMessage(handler.obtainMessage(Command.RECONNECT_DEVICE.ordinal()));
			} else {
				Log.i("tag", "onRestart.ReConnect unknow");
				mainPageProgRunning(false);
			}
		}
	}
	
	/**
	 * Posts to the UI thread, so tunnel and login callbacks can call it from any thread. Hiding
	 * also starts a camera probe, which rebuilds the gallery.
	 */
	void mainPageProgRunning(final boolean bIsShow){
		runOnUiThread(new Runnable() {
			public void run() {
				if (bIsShow) {
					Log.i("tag", "mainPageProgRunning.mProgLoading.setVisibility(View.VISIBLE)");
					mProgLoading.setVisibility(View.VISIBLE);
					mBtnSetting.getDrawable().mutate().setAlpha(70);
					mImgRadioGlay.setVisibility(View.VISIBLE);
					mImgRadioColor.setVisibility(View.INVISIBLE);
				} else {
					mImgRadioGlay.setVisibility(View.INVISIBLE);
					mImgRadioColor.setVisibility(View.VISIBLE);
					mProgLoading.setVisibility(View.INVISIBLE);
					mBtnSetting.getDrawable().mutate().setAlpha(100);	
					new Thread(new Runnable() {
						@Override
						public void run() {
							checkCamAlive();
						}
					}).start();
				}	
			}
		});
	}
	
	/**
	 * Touches views directly, so it must run on the UI thread; the error click handlers call it.
	 * Locks to Favorite (index 4) and sets the buttons: flag or tech mode shows logout, relabelled
	 * device-list under FLOW_20, otherwise only settings.
	 */
	void mainPageFavorStatus(){
		mCategoryLock = true;
		showMainPageLoading(false);
		mGallery.setSelection(4);
		FM.setLinkState(FM.MODE_FAVOR);
		if ((IS_MYDLINK_APP) || (FM.isTechMode())) {
			mBtnLogout.setVisibility(View.VISIBLE);
			mBtnSetting.setVisibility(View.INVISIBLE);
			if (FM.getLinkState() == FM.MODE_LOCAL || FM.getShowLoginString()) {
				mBtnLogout.setText(getResources().getString(R.string.login));
			} else {
				mBtnLogout.setText(getResources().getString(R.string.back));
			}
			if (IS_MYDLINK_APP_FLOW_20) {
				mBtnSetting.setVisibility(View.VISIBLE);

				mBtnLogout.setVisibility(View.VISIBLE);
				mBtnLogout.setText(getResources().getString(R.string.devlist));
			}
		} else {
			mBtnLogout.setVisibility(View.INVISIBLE);
			mBtnSetting.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Shows errCode with the query-IP text plus [9002]; the click disconnects and switches to
	 * favorite mode.
	 */
	void drwsReconnectErrAlertMsg(final int errCode, final String errMsg) {
		runOnUiThread(new Runnable() {
			public void run() {
				String Msg = getResources().getString(R.string.QueryIpError) + "[9002]";
				ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, errCode, getResources().getString(R.string.error), Msg, true, true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doDisconnectedAction();
						mainPageFavorStatus();
					}
				});
			}
		});
	}

	@Override
	public void onGetLocalRealIpError() {
	}

	@Override
	public void onTunnelError(Device relay, TunnelWorker.TunnelConnState tcs, final TunnelWorker.TunnelErrorCode errCode) {
		Log.i("tag", "onTunnelError Device=" + relay.get_device_name() + " code=" + errCode.name());

		// The tunnel-error flag is set before the dialog, so the homepage check in
		// onActivityResult sees it; the message appends the error enum's name in brackets.
		FM.setIsTunnelErr(true);
		// show connect error message
		runOnUiThread(new Runnable() {
			public void run() {
				String Msg = getResources().getString(R.string.QueryIpError) + "[mC" + errCode.name() + "]";
				ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, 0, getResources().getString(R.string.error), Msg, true, true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doDisconnectedAction();
						mainPageFavorStatus();
					}
				});
			}
		});
	}

	@Override
	public void onSendError(int id, String errMsg) {
		Log.i("tag", "onSendError id=" + id + ", Error=" + errMsg);
		drwsReconnectErrAlertMsg(id, errMsg);
	}

	/**
	 * Each login or re-login success callback hides loading and starts a camera probe through
	 * mainPageProgRunning; each matching error callback shows the reconnect error.
	 */
	@Override
	public void onTunnelDrwsLoginSuccess() {
		Log.i("tag", "onTunnelDrwsLoginSuccess");
		
		mainPageProgRunning(false);
	}

	@Override
	public void onTunnelDrwsLoginError(int id, String errMsg) {
		Log.i("tag", "onTunnelDrwsLoginError,id="+id+",Err=" + errMsg);
		drwsReconnectErrAlertMsg(id, errMsg);
	}

	@Override
	public void onDirectDrwsLoginSuccess() {
		Log.i("tag", "onDirectDrwsLoginSuccess");
		
		mainPageProgRunning(false);
	}

	@Override
	public void onDirectDrwsLoginError(int id, String errMsg) {
		Log.i("tag", "onDirectDrwsLoginError,id="+id+",Err=" + errMsg);
		drwsReconnectErrAlertMsg(id, errMsg);
	}

	@Override
	public void onTunnelDrwsReLoginSuccess() {
		Log.i("tag", "onDirectDrwsReLoginSucces");
		
		mainPageProgRunning(false);
	}

	@Override
	public void onTunnelDrwsReLoginError(int id, String errMsg) {
		Log.i("tag", "onDirectDrwsReLoginError,id="+id+", Err=" + errMsg);
		drwsReconnectErrAlertMsg(id, errMsg);
	}

	/*******************************************************
	 *
	 * Service Action
	 *
	 ********************************************************/
	@Override
	protected void onServiceAvailable(SharePortService service) {

		// handler exists only from here on, and a new TunnelHandler replaces the old one each time
		// the service becomes available; STOP_TUNNEL and RECONNECT_DEVICE messages need it.
		sharePortService = service;
		sharePortService.setTunnelListener(this);
		handler = new TunnelHandler();
	}

	@Override
	protected void onServiceDisconnecting(SharePortService service) {
		sharePortService = service;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void standbyToChangePort(SettingInfo si) {
		// Logs in directly at the new address and port when the service is bound; otherwise the
		// call does nothing.
		if (sharePortService != null) {
			sharePortService.driectDrwsLogin(si.getIp(), si.getPort());
		}

	} 
	
	TunnelHandler handler;

	/**
	 * Messages carry the ordinal in msg.what and TunnelHandler maps it back with values()[what],
	 * so a what outside 0 to 2 would throw there.
	 */
	enum Command {
		RECONNECT_DEVICE, STOP_TUNNEL, TRY_WISHPORT_BACKGROUND;
	}

	@Override
	public void unSupportGPS() {
	}

	@Override
	public void onGPSNotSupported() {
		// Same teardown as onDestroy, but each receiver is set to null after unregistering, so the
		// onDestroy that follows finish skips it.
		if (mWifiReceiver != null) {
			unregisterReceiver(mWifiReceiver);
			mWifiReceiver = null;
		}

		if (mMusicServiceCtrl != null) {
			mMusicServiceCtrl.disconnectFromService();
		}

		if (mScrReceiver != null) {
			unregisterReceiver(mScrReceiver);
			mScrReceiver = null;
		}

		doDisconnectedAction();

		ErrMsgCtrl.getInstance(mThis);
		ErrMsgCtrl.close();

		finish();
	}

	@Override
	public void readyToTryWishPortBackground() {

	}

	@Override
	public void unSupportGetDirectServer() {

	}

	@Override
	public void onGetDirectServerError(DrwsSvrInfo dsi) {

	}

	@Override
	public void onNotSupportGetDirectServer() {
	}

	@Override
	public void onGetDirectServerSuccess(DrwsSvrInfo dsi) {
	}

	@Override
	public void onReadyWishportBackground() {
	}

	@Override
	public void onStandbyChangePort() {
	}

	/**
	 * Bound to the looper of the thread that calls onServiceAvailable; each command starts its own
	 * thread for the blocking service call.
	 */
	class TunnelHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Command command = Command.values()[msg.what];

			switch (command) {
			case RECONNECT_DEVICE:
				// Reconnect and stop need a kept device; without one the message is dropped.
				if (FM.getKeepDevice() != null) {
					doReConnect();
				}
				break;
			case STOP_TUNNEL:
				if (FM.getKeepDevice() != null) {
					doStopTunnel();
				}
				break;
			case TRY_WISHPORT_BACKGROUND:
				doTryWishportBackground();
				break;
			default:
				break;
			}
		}

		void doReConnect() {
			// handle in thread
			new Thread(new Runnable() {
				public void run() {
					// The tunnel-error flag is set before trying; relay rebuilds the tunnel to the
					// kept device, direct logs in again at the stored address and port, and any
					// other state does nothing.
					FM.setIsTunnelErr(true);
					if (FM.getLinkState() == FM.MODE_RELAY) {
						sharePortService.createTunnel(FM.getKeepDevice());
					} else if (FM.getLinkState() == FM.MODE_DIRECT) {
						sharePortService.driectDrwsLogin(FM.getDirectIP(), FM.getDirectPort());
					}
				}
			}).start();
		}

		void doStopTunnel() {
			// handle in thread
			new Thread(new Runnable() {
				public void run() {
					sharePortService.stopTunnel();
				}
			}).start();
		}

		void doTryWishportBackground() {
			// handle in thread
			new Thread(new Runnable() {
				public void run() {
					sharePortService.tryWishportBackground();
				}
			}).start();
		}

	}
}
