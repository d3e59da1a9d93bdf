/*
 * Shows a list of remote photo entries full screen, one ImageView per index inside a ViewFlipper,
 * and lets the user swipe through them, run a slideshow, mark favourites, delete, share or open a
 * photo in another app. A swipe moves the shared index mCurSel, and after a 500 ms debounce
 * preLoad adds views for the index and its neighbours and showView flips to the child whose tag
 * equals mCurSel. A bitmap comes from the memory cache, else from the local picture folder, else
 * from a remote URL on a GetBmpTask thread that also saves a copy (shrunk when large) to that
 * folder and caches it under the view's tag. The toolbar actions and the slideshow run on worker
 * threads and hop back to the UI thread, and flags such as mIsSlideShow, mIsFling and mIsFinish
 * tie these threads to the timers posted on one Handler.
 */
package com.drarano.srd1.app.shareport.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.ctrl.DownloadParam;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.app.shareport.ctrl.FavCtrl;
import com.drarano.srd1.app.shareport.ctrl.ImageBufCtrl;
import com.drarano.srd1.app.shareport.service.DownloadQueueService;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;
import com.drarano.srd1.lib.protocol.drws.param.ParamForDelFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SliderPage extends Activity implements View.OnClickListener {
	/**
	 * Swipe limits in pixels (distance and off-axis drift) and pixels per second (velocity),
	 * checked in onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Milliseconds both before the toolbar hides itself after a tap and between slideshow steps.
	 */
	private static final int SLIDESHOW_TIMMING = 2000;
	private static final int WAIT_TIMMING_IF_NO_IMG = 30000;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	/**
	 * Neighbour indexes last computed by preLoad, wrapping at both ends of mInfos.
	 */
	int mPrevSel = 0;
	int mNextSel = 0;
	/**
	 * Index into mInfos of the photo meant to be on screen. It is static, so every instance shares
	 * it, and onCreate resets it to the CURRENT_SEL extra or 0, except when the list is empty.
	 */
	static int mCurSel;
	ImageBufCtrl mImgCtrl;
	ViewFlipper imageFrame;
	ProgressBar mProgress;
	List<DrwsFileInfo> mInfos;
	/**
	 * Set at the start of each fling and cleared by delayShow(int) right after the 500 ms task is
	 * posted; the posted task does nothing while it is true.
	 */
	boolean mIsFling;
	/**
	 * True while the slideshow runs and cleared by any fling; it makes showView update only the
	 * title and makes GetBmpTask hide the progress bar for any finished image.
	 */
	boolean mIsSlideShow;
	/**
	 * Set by onPause and onBackPressed and cleared by a slider click; once set, the slideshow step
	 * no longer posts the next one.
	 */
	boolean mIsFinish;

	/**
	 * Local folder where fetched photos are saved and read back; every file written or read there
	 * must pass isWithinDir.
	 */
	static String mPicDir;
	/**
	 * Volume id that isSliderFavor puts into its favourite lookup.
	 */
	String mCurrentVolumId = "0";
	FavCtrl mSliderFavCtrl;

	/**
	 * Created in onCreate; runnable is the one pending task, either the toolbar auto-hide or the
	 * next slideshow step, so removeCallbacks(runnable) cancels whichever of the two is current.
	 */
	Handler handler;
	Runnable runnable;

	RelativeLayout mSliderTitleBtn;
	ImageButton mFavChkBtn;
	ImageButton mSliderBtn;
	ImageButton mDeleteBtn;
	ImageButton mShareBtn;
	ImageButton mOpeninBtn;
	LinearLayout mToolbarSlider;
	TextView mTextName;
	/**
	 * Handoff from a delete to showView: mViewForDel is taken out of the flipper on showView's
	 * next run, and mNeedDel says that run is pending.
	 */
	String mCurKey = "";
	boolean mNeedDel = false;
	ImageView mViewForDel = null;
	/**
	 * Guard against asking for the same index twice while its download is pending; handleError
	 * clears it, and handleComplete clears it only when the file counts as a favourite.
	 */
	boolean mIsDowning = false;
	int mSelID = -1;
	/**
	 * Set after any successful delete so onBackPressed can report it to the caller.
	 */
	boolean mIsDelImage = false;
	SliderPage mThis;
	protected DownloadQueueService mDownloadService;
	/**
	 * Last dialog built by showDlg; each new dialog replaces it, and closeDlg dismisses only this
	 * one.
	 */
	AlertDialog mDlg;
	/**
	 * Built during field initialisation, so its Handler is bound to the Looper of the thread that
	 * constructs the activity; the download service sends its results here.
	 */
	DownloadHandler downloadHandler = new DownloadHandler();

	/**
	 * Debounced follow-up to a fling: loads the new index and its neighbours, then flips to it.
	 */
	Runnable delayShow = new Runnable() {
		public void run() {
			if (!mIsFling) {
				preLoad(mCurSel);
				showView();
				Log.i("tag", "delayShow sel=" + mCurSel);
			}
		}
	};

	/**
	 * Turns taps on the flipper into showing the toolbars and horizontal flings into paging.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Shows the toolbar and title bar and schedules hiding them after SLIDESHOW_TIMMING;
		 * removing the old runnable first restarts the countdown, but it also cancels a pending
		 * slideshow step, and because the field now holds the hide task, a running slideshow step
		 * that later reposts runnable posts the hide task instead, which ends the slideshow.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			mSliderBtn = (ImageButton) findViewById(R.id.imgSlide);
			mToolbarSlider.setVisibility(View.VISIBLE);
			mSliderTitleBtn.setVisibility(RelativeLayout.VISIBLE);
			handler.removeCallbacks(runnable);
			runnable = new Runnable() {
				public void run() {
					mToolbarSlider.setVisibility(View.INVISIBLE);
					mSliderTitleBtn.setVisibility(RelativeLayout.INVISIBLE);
				}
			};
			handler.postDelayed(runnable, SLIDESHOW_TIMMING);
			return true;
		}

		/**
		 * Any fling, even one rejected below, stops slideshow mode and shows the progress bar.
		 * Example: a start x of 500 and an end x of 300 give 200 > 120, and with |velocityX| above
		 * 200 this pages to the next photo; the mirrored motion pages back. It always returns
		 * false.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				mProgress.setVisibility(View.VISIBLE);
				mIsSlideShow = false;

				// Drift of more than 250 pixels up or down means the gesture was not a horizontal
				// swipe.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;

				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					handler.removeCallbacks(runnable);
					flingToNext();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					handler.removeCallbacks(runnable);
					flingToPrev();
				}
			} catch (Exception e) {
			}
			return false;
		}
	}

	/**
	 * Builds the page and shows the starting photo; the order preLoad, showTitle, showView matters
	 * because showView can only flip to a view that preLoad has already added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while the page is open, since a slideshow can run for a long time
		// without touches.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.slidershow);

		imageFrame = (ViewFlipper) findViewById(R.id.imageFrames);
		mProgress = (ProgressBar) findViewById(R.id.progress);

		mImgCtrl = new ImageBufCtrl();
		mInfos = FM.getFileInfos();
		mIsFinish = false;
		mIsSlideShow = false;
		mIsDelImage = false;
		mPicDir = FM.getPicDir();
		mThis = this;

		mDownloadService = FM.getInstance().getDownloadService();
		// Registers with the download service so that the results of favourite downloads reach
		// DownloadHandler.
		Messenger messenger = new Messenger(downloadHandler);
		mDownloadService.regMessenger(FM.getInstance().getMainContext(),
				messenger);

		// With no entries the page stays blank: the handler, gestures and toolbar are never set up
		// and mCurSel keeps its earlier value.
		if (mInfos == null || mInfos.size() == 0) {
			return;
		}
		gestureDetector = new GestureDetector(getApplicationContext(),
				new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		};

		handler = new Handler();
		imageFrame.setOnClickListener(this);
		imageFrame.setOnTouchListener(gestureListener);

		mSliderTitleBtn = (RelativeLayout) findViewById(R.id.photoTitle);
		mSliderTitleBtn.setVisibility(RelativeLayout.VISIBLE);
		mTextName = (TextView) findViewById(R.id.photoName);

		mToolbarSlider = (LinearLayout) findViewById(R.id.toolbarLinearLayout_slider);
		mFavChkBtn = (ImageButton) findViewById(R.id.imgFavChk);

		mSliderBtn = (ImageButton) findViewById(R.id.imgSlide);
		mDeleteBtn = (ImageButton) findViewById(R.id.imgDel);
		mShareBtn = (ImageButton) findViewById(R.id.imgShare);
		mOpeninBtn = (ImageButton) findViewById(R.id.imgOpenin);

		setToolbarBtnListeners();

		mCurSel = 0;
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// The caller picks the first photo through CURRENT_SEL; without it, index 0 is shown.
			mCurSel = bundle.getInt("CURRENT_SEL", 0);
		}

		preLoad(mCurSel);
		showTitle();
		showView();

		// When started with no extras at all, the slideshow starts at once through the slider
		// button's own listener.
		if (bundle == null) {
			mSliderBtn.performClick();
		}
	}

	/**
	 * A lang setting of 0 uses the device default locale and any other value forces US English;
	 * updateConfiguration changes this activity's resources, so the strings read after it follow
	 * the chosen language.
	 */
	private void initLang() {
		Resources resources = getResources();
		Configuration config = new Configuration();
		int lang = FM.getInstance().getSettingInfo().getLang();

		if (lang == 0) {
			config.locale = java.util.Locale.getDefault();
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		} else {
			config.locale = Locale.US;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}

	/**
	 * One slideshow step: advances mCurSel with wrap (for 5 entries, 4 goes to 0), loads that
	 * photo and the next, then flips to it.
	 */
	private void doSlideShow() {
		mProgress.setVisibility(View.VISIBLE);
		mIsSlideShow = true;
		imageFrame.setInAnimation(inFromRightAnimation());
		imageFrame.setOutAnimation(outToLeftAnimation());
		mCurSel++;
		if (mCurSel > (mInfos.size() - 1)) {
			mCurSel = 0;
		}
		preLoadSlide(mCurSel);
		showView();
	}

	/**
	 * Wires the five toolbar buttons; each handler reads mCurSel when it runs, so it acts on
	 * whatever photo is current at that moment.
	 */
	private void setToolbarBtnListeners() {
		// The worker thread only hops back to the UI thread, so the toggle itself runs on the UI
		// thread. A favourite is removed at once; otherwise a download is requested and the icon
		// turns filled only in handleComplete, once the service reports completion and the file
		// counts as a favourite.
		mFavChkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				new Thread(new Runnable() {
					public void run() {
						Log.i("tag", "favor");

						runOnUiThread(new Runnable() {
							public void run() {
								List<DrwsFilePath> pathList = new ArrayList<DrwsFilePath>();
								DrwsFilePath paths = new DrwsFilePath();
								paths.setID(mCurSel);
								paths.setFileName(mInfos.get(mCurSel).getName());
								paths.setVolid(mInfos.get(mCurSel).getVolid());
								paths.setRemotePath(mInfos.get(mCurSel)
										.getPath());
								paths.setLocalPath(FM.getInstance()
										.getWorkingFolder()
										+ "/"
										+ mInfos.get(mCurSel).getName());

								pathList.add(paths);

								mSliderFavCtrl = FM.getFavCtrl(FM
										.getInstance().getMainContext());

								if (mSliderFavCtrl.isFavFile(paths)) {
									mSliderFavCtrl.removeFav(paths, true);
									mFavChkBtn
											.setImageResource(R.drawable.fav_icon64);
								} else {

									// A second tap on the same photo while its download is pending
									// is ignored; a tap on another photo starts another request
									// and takes over mSelID.
									if (mIsDowning && mSelID == mCurSel) {
										return;
									}
									mIsDowning = true;
									mSelID = mCurSel;

									Messenger messenger = new Messenger(
											downloadHandler);
									mDownloadService.regMessenger(FM
											.getInstance().getMainContext(),
											messenger);
									DownloadParam param = new DownloadParam(
											mCurSel, mInfos.get(mCurSel)
													.getVolid(), mInfos
													.get(mCurSel).getPath(),
											mInfos.get(mCurSel).getName());
									mDownloadService.requestDownload(param);
								}
							}
						});
					}
				}).start();
			}
		});

		// Each click schedules the first step after 500 ms. A step advances the photo, then a
		// worker waits for the current index's bitmap in the memory cache, sleeping 200 ms per
		// check plus 3000 ms while it is missing, and gives up once cnt passes 100 (about 326
		// seconds). Either way it then hides the progress bar and, unless mIsFinish is set,
		// reposts runnable after 2000 ms, which chains the next step.
		mSliderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mIsFinish = false;
				runnable = new Runnable() {
					public void run() {
						doSlideShow();

						new Thread(new Runnable() {

							public void run() {
								int cnt = 0;
								Bitmap bmp = null;
								while (bmp == null) {
									// The index is read again on each check, so a change of photo
									// during the wait is followed.
									int sel = mCurSel;
									SoftReference<Bitmap> bmpSoftReferenced = mImgCtrl
											.getBmpFromMem(String.valueOf(sel));
									if (bmpSoftReferenced != null) {
										bmp = bmpSoftReferenced.get();
									}

									if (bmp == null) {
										SystemClock.sleep(3000);
										if (cnt > 100) {
											break;
										}
										cnt++;
									}

									try {
										SystemClock.sleep(200);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								runOnUiThread(new Runnable() {

									public void run() {
										mProgress.setVisibility(View.INVISIBLE);
										if (mIsFinish == false) {
											handler.removeCallbacks(runnable);
											handler.postDelayed(runnable,
													SLIDESHOW_TIMMING);
											System.gc();
										}
									}
								});
							}
						}).start();
					}
				};

				handler.postDelayed(runnable, 500);
			}
		});

		// The confirm dialog is built on the UI thread; initLang runs first so that the message is
		// formatted in the chosen language.
		mDeleteBtn.setOnClickListener((new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {

								initLang();

								String strMsg = String.format(
										getResources().getString(
												R.string.DoDeleteFileName),
										mInfos.get(mCurSel).getName());

								View dlg = showDlg("Warning", strMsg,
										R.layout.edit_dlg, true, true);

								EditText edit = (EditText) dlg
										.findViewById(R.id.editName);
								edit.setVisibility(View.GONE);
								Button okBtn = (Button) dlg
										.findViewById(R.id.btnOK);
								Button cancelBtn = (Button) dlg
										.findViewById(R.id.btnCancel);

								okBtn.setOnClickListener(new View.OnClickListener() {
									// The server delete runs on its own thread; only when it
									// succeeds are the list, views and cache updated on the UI
									// thread.
									public void onClick(View view) {

										new Thread(new Runnable() {
											public void run() {
												ParamForDelFile prms = new ParamForDelFile();
												DrwsProtocol drws = FM
														.getInstance()
														.getDrws();
												ArrayList<String> fileName = new ArrayList<String>();
												String strFileName = mInfos.get(
														mCurSel).getName();

												try {
													// The name is URL-encoded with spaces as %20 and
													// then cut out of the entry's path to leave the
													// folder part; for example, with the name a b.jpg
													// and a path ending in /a%20b.jpg, the folder keeps
													// its trailing slash.
													strFileName = URLEncoder
															.encode(strFileName,
																	"UTF-8");
													strFileName = strFileName
															.replace("+",
																	"%20");
												} catch (UnsupportedEncodingException e1) {
													e1.printStackTrace();
												}

												fileName.add(strFileName);
												String strPath = mInfos.get(
														mCurSel).getPath();
												strPath = strPath.replace(
														strFileName, "");

												prms.volid = mInfos.get(mCurSel)
														.getVolid();
												prms.path = strPath;
												prms.arrFileName = fileName;

												try {
													// A false result or an exception closes the dialog
													// and leaves the list, views and cache unchanged.
													if (!drws.delFile(
															prms, null)) {
														mThis.closeDlg();
														return;
													}
													Log.i("tag",
															"do delete from slider show, file name="
																	+ mInfos.get(
																			mCurSel)
																			.getName());
												} catch (Exception e) {
													e.printStackTrace();
													mThis.closeDlg();
													return;
												}

												mThis.closeDlg();

												runOnUiThread(new Runnable() {

													public void run() {
														mInfos.remove(mCurSel);
														mViewForDel = (ImageView) imageFrame
																.getCurrentView();
														mViewForDel
																.setImageResource(R.drawable.empty_photo);
														mNeedDel = true;
														Integer strTag = (Integer) mViewForDel
																.getTag();
														mCurKey = String
																.valueOf(strTag);
														// The views after the deleted one move down one index, as mInfos does.
														for (int i = 0; i < imageFrame.getChildCount(); i++) {
															View v = imageFrame.getChildAt(i);
															if ((Integer) v.getTag() > mCurSel) {
																v.setTag((Integer) v.getTag() - 1);
															}
														}
														// So do their cached bitmaps. The deleted one goes now,
														// as its view shows empty_photo, and not in showView,
														// whose key then holds the photo that follows.
														mImgCtrl.removeBmpFromMem(mCurKey);
														mCurKey = null;
														// After the removal mInfos.size() equals the old
														// highest index, so the loop moves every cached
														// bitmap after the deleted one down by one; with 5
														// entries and index 2 deleted, keys 3 and 4 move to
														// 2 and 3.
														for (int i = mCurSel + 1; i <= mInfos.size(); i++) {
															mImgCtrl.moveBmpInMem(String.valueOf(i), String.valueOf(i - 1));
														}

														mIsDelImage = true;
														// flingToNext adds the 1 back, so the photo that
														// took the deleted index is shown next. Deleting
														// index 2 of 5 ends on index 2 of 4; deleting index
														// 0 goes from -1 to 0; deleting the last index wraps
														// to 0.
														mCurSel--;

														if (mInfos != null
																&& mInfos
																		.size() > 0) {
															flingToNext();
														} else {
															// With the last photo gone the page closes, and
															// since mIsDelImage is set, the caller still gets
															// the slider_del result.
															onBackPressed();
														}
													}
												});
											}
										}).start();
									}
								});

								cancelBtn
										.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												mThis.closeDlg();
											}
										});
							}
						});
					}
				}).start();
			}
		}));

		// On a worker thread, writes the cached bitmap of the current index as a quality 100 JPEG
		// named after the entry into the _share folder, then sends it with ACTION_SEND. If the
		// cache has no entry, the dereference throws and the outer catch ends the share; if the
		// soft reference was cleared, an empty file is sent.
		mShareBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				new Thread(new Runnable() {
					public void run() {

						SoftReference<Bitmap> bmpSoftReference = mImgCtrl
								.getBmpFromMem(String.valueOf(mCurSel));

						try {
							FM fm = FM.getInstance();
							String cacheDir = fm.getShareportStoreDir()
									+ "/_share";
							File dirCache = new File(cacheDir);
							// mkdir creates only the last folder level, so the store folder must
							// already exist.
							if (false == dirCache.exists()
									|| dirCache.isFile()) {
								dirCache.mkdir();
							}

							String imgPath = cacheDir + "/"
									+ mInfos.get(mCurSel).getName();

							File cacheFile = new File(imgPath);
							// The entry name can contain path parts, so the resolved file must
							// stay inside _share or nothing is written.
							if (!isWithinDir(cacheDir, cacheFile)) {
								return;
							}

							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(cacheFile));
							Bitmap bmp = bmpSoftReference.get();
							if (bmp != null) {
								bmp.compress(Bitmap.CompressFormat.JPEG, 100,
										bos);
							}
							bos.flush();
							bos.close();

							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								try {
									Log.i("tag", "api 23 upper");
									Uri uri = FileProvider.getUriForFile(
											SliderPage.this,
											"com.drarano.srd1.app.shareport.fileprovider",
											cacheFile);
									if (uri != null) {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_SEND);
										intent.putExtra(Intent.EXTRA_STREAM,
												uri);
										intent.setType("image/*");
										startActivity(intent);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								Log.i("tag", "api 22 lower");
								Intent share = new Intent(
										"android.intent.action.SEND");
								Uri uri = Uri.fromFile(cacheFile);
								share.putExtra(Intent.EXTRA_STREAM, uri);
								share.setType("image/*");
								startActivity(share);
							}

							Log.i("tag", "do share from slider show");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

		// Like share, but writes a quality 90 JPEG to the dlcache path itself, as a file rather
		// than a folder, and opens it with ACTION_VIEW; onDestroy deletes that file.
		mOpeninBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				new Thread(new Runnable() {
					public void run() {
						try {
							SoftReference<Bitmap> bmpSoftReference = mImgCtrl
									.getBmpFromMem(String.valueOf(mCurSel));

							FM fm = FM.getInstance();
							String cacheDir = fm.getShareportStoreDir()
									+ "/dlcache";

							File cacheFile = new File(cacheDir);

							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(cacheFile));
							Bitmap bmp = bmpSoftReference.get();
							if (bmp != null) {
								bmp.compress(Bitmap.CompressFormat.JPEG, 90,
										bos);
							}
							bos.flush();
							bos.close();

							Intent openin = new Intent(Intent.ACTION_VIEW);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								openin.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								Uri uri = FileProvider.getUriForFile(
										SliderPage.this,
										"com.drarano.srd1.app.shareport.fileprovider",
										cacheFile);
								openin.setDataAndType(uri, "image/*");
								startActivity(openin);
							} else {
								openin.setDataAndType(
										Uri.fromFile(cacheFile), "image/*");
								startActivity(openin);
								Log.i("tag", "do openin from slider show");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Inflates layoutID as the dialog body and returns it, so the caller can find its buttons.
	 * bHasCancel only adds the warning icon; bAppSkinCtrl drops the title bar, sets a 7% vertical
	 * margin and applies a window animation. The dialog is shown before returning and is kept in
	 * mDlg.
	 */
	protected View showDlg(String strTitle, String strMsg, int layoutID,
			boolean bHasCancel, boolean bAppSkinCtrl) {
		View layout = LayoutInflater.from(this).inflate(layoutID, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(strTitle);

		if (bHasCancel) {
			builder.setIcon(R.drawable.warning_icon48);
		}

		if (strMsg != "") {
			builder.setMessage(strMsg);
		}

		builder.setView(layout);

		mDlg = builder.create();

		if (bAppSkinCtrl == true) {
			mDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			WindowManager.LayoutParams wmlp = mDlg.getWindow().getAttributes();
			wmlp.verticalMargin = 0.07f;
			mDlg.getWindow().setAttributes(wmlp);
			mDlg.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
		}

		mDlg.show();
		return layout;
	}

	/**
	 * Does nothing when no dialog exists or it is already dismissed, so it can be called on every
	 * exit path.
	 */
	void closeDlg() {
		if (mDlg != null && mDlg.isShowing()) {
			mDlg.dismiss();
		}
	}

	/**
	 * Works out the neighbours with wrap: with 5 entries, index 0 gives 4, 0, 1 and index 4 gives
	 * 3, 4, 0. It then loads those three, or only the current one in relay mode. It touches the
	 * flipper, so it must run on the UI thread.
	 */
	private void preLoad(int sel) {
		int prev = sel;
		int current = sel;
		int next = sel;

		if (sel == 0) {
			prev = mInfos.size() - 1;
			current = sel;
			next = sel + 1;
		} else if (sel == mInfos.size() - 1) {
			prev = sel - 1;
			current = sel;
			next = 0;
		} else {
			prev = sel - 1;
			current = sel;
			next = sel + 1;
		}

		Integer[] integers = { prev, current, next };
		mPrevSel = prev;
		mNextSel = next;

		// in link state 4 only the current image is loaded
		if (FM.getLinkState() == FM.MODE_RELAY) {
			loadBmp(sel, imageFrame);
		} else {
			for (Integer value : integers) {
				loadBmp(value, imageFrame);
			}
		}
	}

	/**
	 * Loads the given index and the one after it with wrap (with 5 entries, 4 loads 4 and then 0),
	 * or only the given index in relay mode.
	 */
	private void preLoadSlide(int sel) {

		if (FM.getLinkState() == FM.MODE_RELAY) {
			loadBmp(sel, imageFrame);
		} else {
			for (int i = 0; i < 2; i++) {
				if (sel > (mInfos.size() - 1)) {
					sel = 0;
				}
				loadBmp(sel, imageFrame);
				sel++;
			}
		}
	}

	/**
	 * Adds a view tagged with the index. A cached bitmap is added only if no child has that tag
	 * yet; otherwise a placeholder view is always added and filled later by a GetBmpTask thread.
	 */
	@SuppressWarnings("deprecation")
	public void loadBmp(int sel, ViewFlipper vw) {
		try {
			Log.i("tag", "call loadBmp id:" + sel + " Current sel=" + mCurSel);

			String strKey = String.valueOf(sel);
			SoftReference<Bitmap> bmpSoftReference;

			bmpSoftReference = mImgCtrl.getBmpFromMem(strKey);

			ImageView image = new ImageView(SliderPage.this);
			image.setTag(sel);

			if (bmpSoftReference != null && bmpSoftReference.get() != null) {
				image.setImageBitmap(bmpSoftReference.get());
				if (vw.findViewWithTag(sel) == null)
					vw.addView(image);
			} else {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				image.setImageResource(R.drawable.empty_photo);

				Thread t = new Thread(new GetBmpTask(image, sel));
				t.start();

				image.setLayoutParams(lp);
				vw.addView(image);
				Log.i("tag", "loadBmp add view:" + image.getTag());
			}

			// keep at most five views in the flipper
			if (vw.getChildCount() > 5) {
				// Each call adds at most one view, so dropping the oldest child, the one at
				// position 0, keeps the count at five.
				int oldID = (Integer) vw.getChildAt(0).getTag();
				vw.removeViewAt(0);
			}

			showTitle();
		} catch (Exception ex) {
			Log.i("tag", ex.getMessage());
		}
	}

	/**
	 * Posts to the UI thread the counter and name, such as 3/10 and the name for index 2 of 10,
	 * and the favourite icon state.
	 */
	private void showTitle() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					String strName = mInfos.get(mCurSel).getName();
					mTextName.setText((mCurSel + 1) + "/" + mInfos.size()
							+ " " + strName);

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (isSliderFavor()) {
					mFavChkBtn.setImageResource(R.drawable.fav_icon64b);
				} else {
					mFavChkBtn.setImageResource(R.drawable.fav_icon64);
				}
			}
		});
	}

	/**
	 * Used while the slideshow runs: unlike showTitle, it URL-decodes the name as UTF-8 and leaves
	 * the favourite icon alone.
	 */
	private void showNextTitle() {
		runOnUiThread(new Runnable() {
			public void run() {

				int i = ((Integer) imageFrame.getCurrentView().getTag())
						.intValue();
				i++;
				Log.i("tag", "showNextTitle." + "i=" + i + "mCurSel="
						+ mCurSel);

				try {
					String strName = mInfos.get(mCurSel).getName();
					mTextName.setText((mCurSel + 1) + "/" + mInfos.size()
							+ " " + URLDecoder.decode(strName, "utf-8"));

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fills one placeholder view on its own thread: local file first, then the remote URL, saving
	 * a remote copy to mPicDir, then sets the image and caches it on the UI thread.
	 */
	class GetBmpTask implements Runnable {
		SoftReference<Bitmap> mBitmap = null;
		ImageView mImgView = null;
		int mSel = 0;

		public GetBmpTask(ImageView ImgView, int sel) {
			mImgView = ImgView;
			mSel = sel;
		}

		protected void getBmp(final int sel) {
			// Reads the entry from FM's list at sel, so sel must still be a valid index into that
			// list when the thread runs.
			DrwsFileInfo fi = FM.getFileInfos().get(sel);
			if (fi == null) {
				return;
			}

			Bitmap bmp = null;
			SoftReference<Bitmap> bmpSoftReference = null;

			mBitmap = loadBmpFromLocal(fi.getPath());

			if (mBitmap == null) {
				bmp = CommonFun.getRemoteBitmap(FM.makeUrl(fi),
						new IDrwsListener() {
							public void progress(final int func, final int val) {

							}

							public void error(final int result,
									final String result_str) {
								Log.i("tag", "id=" + result + "Error="
										+ result_str);
								if (result == 9004) {
									runOnUiThread(new Runnable() {
										public void run() {

										}
									});
								}
							}

							public void taskCompleted(final long result,
									final String result_path,
									final String object) {

							}

						}, true);
				// mBitmap is not null from here on even when the fetch returned null, so the UI
				// step below still runs and sets and caches a null bitmap.
				bmpSoftReference = new SoftReference<Bitmap>(bmp);
				mBitmap = bmpSoftReference;

				if (mBitmap != null && mBitmap.get() != null) {

					try {
						String strFullPath = mPicDir + "/"
								+ refactorPathToName(fi.getPath());
						imageZoom(mBitmap.get(), strFullPath);
						Log.i("tag", "GetBmpTask load bitmap from remote, id="
								+ sel);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.i("tag", "GetBmpTask load bitmap from local, id=" + sel);
			}

			// The cache key is the view's tag read when this runs, not sel, so if a delete
			// renumbered the tags in the meantime the bitmap is filed under its new index.
			runOnUiThread(new Runnable() {
				public void run() {
					if (mBitmap != null) {
						if (mImgView != null) {
							mImgView.setImageBitmap(mBitmap.get());
						}

						// Outside a slideshow, the progress bar hides only when the finished view
						// is the current photo; during a slideshow, any finished image hides it.
						if (mIsSlideShow == false) {
							Integer strTag = (Integer) mImgView.getTag();
							Log.i("image", "strTag=" + strTag + "CurSel="
									+ mCurSel);
							if (strTag != null && strTag.intValue() == mCurSel) {
								mProgress.setVisibility(View.INVISIBLE);
							}
						} else {
							mProgress.setVisibility(View.INVISIBLE);
						}

						String strKey = mImgView.getTag().toString();
						mImgCtrl.addBmpToMem(strKey, mBitmap.get());
					}
				}
			});

		}

		/**
		 * Saves the bitmap to strFullPath, first compressing it in memory to measure its size in
		 * whole kilobytes (rounded down). Above 400 KB both sides are divided by the square root
		 * of the size ratio, so the pixel count shrinks by that ratio: 1600 KB at 4000x3000 gives
		 * a ratio of 4 and 2000x1500. PNG is used when the path contains .png or .PNG anywhere,
		 * JPEG otherwise.
		 */
		private void imageZoom(Bitmap bitMap, String strFullPath)
				throws Exception {
			if (!isWithinDir(mPicDir, new File(strFullPath))) {
				throw new IOException("Path outside picture folder: "
						+ strFullPath);
			}
			FileOutputStream fout = new FileOutputStream(strFullPath);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int options = 100;

			if (strFullPath.contains(".png") == true
					|| strFullPath.contains(".PNG") == true) {
				bitMap.compress(Bitmap.CompressFormat.PNG, options, os);
			} else {
				bitMap.compress(Bitmap.CompressFormat.JPEG, options, os);
			}

			double iSize = (os.toByteArray().length) / 1024;

			// scale images above 400 KB down to about 400 KB
			double size = 400;
			Bitmap portraitBm;
			if (iSize > size) {
				double dPos = iSize / size;
				double newWeightSize = bitMap.getWidth() / Math.sqrt(dPos);
				double newHeightSize = bitMap.getHeight() / Math.sqrt(dPos);
				portraitBm = zoomImage(bitMap, newWeightSize, newHeightSize);

			} else {
				portraitBm = bitMap;
			}

			if (portraitBm != null) {
				if (strFullPath.contains(".png") == true
						|| strFullPath.contains(".PNG") == true) {
					portraitBm.compress(Bitmap.CompressFormat.PNG, 100, fout);
				} else {
					portraitBm.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				}
			}
			fout.flush();
			fout.close();
		}

		/**
		 * Scales by the ratio of the target size to the current size on each axis (2000/4000 =
		 * 0.5) and creates a filtered copy of the whole source.
		 */
		private Bitmap zoomImage(Bitmap bitMap, double newWeightSize,
				double newHeightSize) {
			float width = bitMap.getWidth();
			float height = bitMap.getHeight();

			Matrix matrix = new Matrix();
			matrix.postScale((float) newWeightSize / width,
					(float) newHeightSize / height);

			Bitmap bitMapCut = Bitmap
					.createBitmap(bitMap, 0, 0, (int) width, (int) height,
							matrix, true);
			return bitMapCut;
		}

		/**
		 * Any failure is only logged, and the view keeps its placeholder.
		 */
		@Override
		public void run() {
			try {
				getBmp(mSel);
			} catch (Exception e) {
				Log.i("tag", e.getMessage());
			}
		}
	}

	/**
	 * Returns a reference only when the path stays inside mPicDir and the file exists and decodes;
	 * otherwise it returns null, which makes GetBmpTask fetch the remote copy.
	 */
	private SoftReference<Bitmap> loadBmpFromLocal(String strPath) {

		String strFullPath = mPicDir + "/" + refactorPathToName(strPath);
		if (!isWithinDir(mPicDir, new File(strFullPath))) {
			return null;
		}

		Bitmap bitMap = BitmapFactory.decodeFile(strFullPath);
		SoftReference<Bitmap> retBMP = new SoftReference<Bitmap>(bitMap);

		if (retBMP.get() != null) {
			return retBMP;
		}

		return null;
	}

	/**
	 * Canonical paths resolve .. and symbolic links before the comparison, and the trailing
	 * separator stops a sibling such as /pics2/a from matching /pics. The folder itself does not
	 * count as inside, and any IOException gives false.
	 */
	private static boolean isWithinDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Drops every encoded slash %2F and then URL-decodes the rest, turning a remote path into one
	 * file name: photos%2Fa%20b.jpg becomes photosa b.jpg.
	 */
	private String refactorPathToName(String strPath) {
		String strRet = strPath.replace("%2F", "");
		try {
			strRet = URLDecoder.decode(strRet, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return strRet;
	}

	/**
	 * On the UI thread, first finishes a pending delete, then flips to the first child tagged
	 * mCurSel. Outside a slideshow it also refreshes the title and hides the progress bar when the
	 * view has a drawable, and the placeholder counts as one. If no child matches, or a child has
	 * no tag, the flipper stays where it is.
	 */
	void showView() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (mNeedDel == true) {
						mNeedDel = false;
						imageFrame.removeView(mViewForDel);
						mImgCtrl.removeBmpFromMem(mCurKey);
					}

					for (int i = 0; i < imageFrame.getChildCount(); i++) {
						Integer strTag = (Integer) imageFrame.getChildAt(i)
								.getTag();

						if (strTag == null) {
							return;
						}

						if (strTag.intValue() == mCurSel) {
							Log.i("tag", "setDisplayedChild " + strTag);
							imageFrame.setDisplayedChild(i);
							Log.i("tag", "setDisplayedChild End " + strTag);

							if (mIsSlideShow == true) {
								showNextTitle();
								return;
							}
							showTitle();

							ImageView img = (ImageView) imageFrame
									.getChildAt(i);
							if (img.getDrawable() != null) {
								mProgress.setVisibility(View.INVISIBLE);
							}

							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Each call cancels the pending task before posting again, so a burst of flings loads and
	 * shows only the last index, 500 ms after the last fling.
	 */
	void delayShow(int sel) {
		handler.removeCallbacks(delayShow);
		handler.postDelayed(delayShow, 500);
		mIsFling = false;
	}

	/**
	 * Sets the animations and the new index but does not flip; the flip happens in showView once
	 * the delayed task runs. For example, with 5 entries index 4 wraps to 0.
	 */
	void flingToNext() {
		try {
			mIsFling = true;
			imageFrame.setInAnimation(inFromRightAnimation());
			imageFrame.setOutAnimation(outToLeftAnimation());
			mCurSel++;
			if (mCurSel > (mInfos.size() - 1)) {
				mCurSel = 0;
			}
			delayShow(mCurSel);
			Log.i("tag", "flingToNext id:" + imageFrame.getCurrentView().getTag());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Mirror of flingToNext: with 5 entries, index 0 wraps to 4.
	 */
	void flingToPrev() {
		try {
			mIsFling = true;
			imageFrame.setInAnimation(inFromLeftAnimation());
			imageFrame.setOutAnimation(outToRightAnimation());
			mCurSel--;
			if (mCurSel < 0) {
				mCurSel = mInfos.size() - 1;
			}
			delayShow(mCurSel);

			Log.i("tag", "flingToPrev id:" + imageFrame.getCurrentView().getTag());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * These four slides move a view 1.2 parent widths horizontally over 500 ms, speeding up, and
	 * are paired as in from right with out to left and in from left with out to right.
	 */
	private Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.2f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private Animation outToLeftAnimation() {
		Animation outToLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.2f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outToLeft.setDuration(500);
		outToLeft.setInterpolator(new AccelerateInterpolator());
		return outToLeft;
	}

	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.2f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());	
		return inFromLeft;
	}

	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.2f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(500);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;

	}

	/**
	 * Registered on the flipper in onCreate but does nothing; taps reach the gesture detector
	 * through the touch listener.
	 */
	public void onClick(View v) {

	}


	public String getCurrentVolumId() {
		return mCurrentVolumId;
	}

	public void setCurrentVolumId(String curretnVolumId) {
		this.mCurrentVolumId = curretnVolumId;
	}

	/**
	 * Asks FavCtrl whether the current entry is a favourite, using mCurrentVolumId as the volume
	 * id. Any exception shows an error dialog and returns false.
	 */
	public boolean isSliderFavor() {
		try {
			boolean bRet = false;
			String name = mInfos.get(mCurSel).getName();
			String path = mInfos.get(mCurSel).getPath();

			List<DrwsFilePath> pathlist = new ArrayList<DrwsFilePath>();
			DrwsFilePath paths = new DrwsFilePath();
			paths.setID(mCurSel);
			paths.setFileName(name);
			paths.setVolid(getCurrentVolumId());
			paths.setRemotePath(path);
			paths.setLocalPath(FM.getInstance().getWorkingFolder() + "/" + name);
			pathlist.add(paths);

			FavCtrl fc = new FavCtrl(getApplicationContext());
			fc = FM.getFavCtrl(FM.getInstance().getMainContext());

			if (fc.isFavFile(paths)) {
				return true;
			}

		} catch (Exception ex) {
			ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, 0,
					getResources().getString(R.string.error), ex.getMessage(),
					true, true, new View.OnClickListener() {
						public void onClick(View view) {
						}
					});
		}
		return false;
	}

	/**
	 * msg.what is an ordinal of QueueMsg; an error carries the request id as an Integer, and a
	 * completion carries the remote path as a String.
	 */
	class DownloadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			DownloadQueueService.QueueMsg queue = DownloadQueueService.QueueMsg.values()[msg.what];
			switch (queue) {
			case DOWNLOAD_ERROR:
				handleError((Integer) msg.obj);
				break;
			case DOWNLOAD_COMPLETED:
				handleComplete((String) msg.obj);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}

		/**
		 * Shows the path error and clears the download guard so the same photo can be requested
		 * again.
		 */
		public void handleError(final int id) {
			runOnUiThread(new Runnable() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							ErrMsgCtrl.getInstance(mThis).outputMsg(
									SliderPage.this, id,
									getResources().getString(R.string.error),
									getResources().getString(R.string.patherror),
									true, true, null);
						}
					});

					mIsDowning = false;
					mSelID = -1;
				}
			});
		}

		/**
		 * Builds the lookup from the photo shown now rather than the one downloaded. Only when
		 * that photo counts as a favourite does the icon fill and the guard clear; otherwise taps
		 * on the same photo stay ignored.
		 */
		public void handleComplete(String remotePath) {
			DrwsFilePath drwsPath = new DrwsFilePath();
			drwsPath.setID(mCurSel);
			drwsPath.setFileName(mInfos.get(mCurSel).getName());
			drwsPath.setRemotePath(remotePath);

			mSliderFavCtrl = FM.getFavCtrl(FM.getInstance().getMainContext());

			if (mSliderFavCtrl.isFavFile(drwsPath)) {
				mFavChkBtn.setImageResource(R.drawable.fav_icon64b);
				mIsDowning = false;
				mSelID = -1;
			}
		}
	}

	/**
	 * The result must be set before super.onBackPressed finishes the activity; slider_del tells
	 * the caller that at least one photo was deleted.
	 */
	@Override
	public void onBackPressed() {
		if (mIsDelImage == true) {
			Intent intent = new Intent();
			intent.putExtra("slider_del", 1);
			setResult(Activity.RESULT_OK, intent);
		}

		super.onBackPressed();
		mIsFinish = true;
	}

	/**
	 * Stops the slideshow from rescheduling itself; a step already posted still runs once.
	 */
	@Override
	protected void onPause() {
		mIsFinish = true;
		super.onPause();
	}

	/**
	 * Removes the dlcache file written by open-in, then the files in _share, then the _share
	 * folder itself. File.delete does not recurse, so a non-empty subfolder is left behind.
	 */
	@Override
	protected void onDestroy() {
		FM fm = FM.getInstance();
		String cacheDir = fm.getShareportStoreDir() + "/dlcache";
		File dirCache = new File(cacheDir);

		if (dirCache.exists() || dirCache.isFile()) {
			dirCache.delete();
		}

		// clear the share folder
		cacheDir = fm.getShareportStoreDir() + "/_share";
		dirCache = new File(cacheDir);
		File entry = null;
		if (dirCache.exists() && dirCache.isDirectory()) {
			File[] files = dirCache.listFiles();
			if (files != null) {
				int cnt = files.length - 1;
				
				for (int i = cnt; i > -1; i--) {
					entry = files[i];
					entry.delete();
				}
				
			}
		}
		
		dirCache.delete();
		super.onDestroy();
	}
}
