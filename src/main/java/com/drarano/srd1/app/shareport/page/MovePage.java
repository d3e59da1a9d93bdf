/*
 * Lets the user pick a destination folder for the items selected on FolderPage, then moves them
 * there on the remote drive. It starts from the source listing held in FolderPage's static fields.
 * Each showList call fetches a directory through mDrws on a worker thread, keeps only what
 * ExtractType returns, and records the URL-encoded path in mDstPath. The paste button calls
 * doMove, which sends one moveFile request from the source path and volume to mDstPath and
 * mDstVolumid, then finishes with a result intent. The new-folder button adds a directory at that
 * same destination and lists it again.
 */
package com.drarano.srd1.app.shareport.page;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.param.ParamForAddDir;
import com.drarano.srd1.lib.protocol.drws.param.ParamForMoveFile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MovePage extends FlowPage {

	protected Button mBtnNewFolder;
	protected Button mBtnPaste;
	protected Button mBtnCancel;
	ButtonListener mBtnListener;
	protected View mToolbarPaste;

	protected String mCurrentPath = "";
	protected String mSrcPath = "";
	/**
	 * mDstPath stays empty until a listing has run, and doMove and doCreateFolder then fall back
	 * to mSrcPath. mDstVolumid uses "-1" as its no-volume value, the same value getCurrentVolumId
	 * is checked against.
	 */
	protected String mDstPath = "";
	protected String mDstVolumid = "-1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FM mFm = FM.getInstance();

		// The starting remote directory is pushed as the first entry of the navigation stack.
		mLastFolder = mFm.getCurrentRemoteDir();
		mPathArray.add(mLastFolder);

		mSrcPath = FolderPage.srcPath;

		mTxtStatus.setVisibility(View.VISIBLE);
		// The item count comes from the source page's selection and is shown in the status bar,
		// which also takes focus.
		mTxtStatus.setText("Move " + FolderPage.nSelCnt + " Item to...");

		TextView temptxt = (TextView) findViewById(R.id.txtStatus);
		temptxt.setFocusable(true);
		temptxt.setFocusableInTouchMode(true);
		temptxt.requestFocus();

		mToolbarPaste = setToolbar(R.layout.toolbar_paste);
		mToolbarPaste.setVisibility(View.VISIBLE);

		mBtnNewFolder = (Button) mToolbarPaste
				.findViewById(R.id.btnNewFolder);
		mBtnPaste = (Button) mToolbarPaste.findViewById(R.id.btnPaste);
		mBtnCancel = (Button) mToolbarPaste.findViewById(R.id.btnCancel);

		mBtnListener = new ButtonListener();
		mBtnNewFolder.setOnClickListener(mBtnListener);
		mBtnPaste.setOnClickListener(mBtnListener);
		mBtnCancel.setOnClickListener(mBtnListener);

		mDestAdapter.regAdapterNotify(MovePage.this);
		// The first listing reuses the source page's entries instead of asking the server. They
		// are assigned off the UI thread and then announced with message 8.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mFileInfos = FolderPage.srcInfos;
				sendMsg(8);
			}
		}).start();

	}

	/**
	 * Lists mParam on a worker thread while a load progress is shown. When mParam has no volume or
	 * path, it falls back to the source volume and path. Listener errors and thrown exceptions
	 * both close the progress and show an error, but the filtering and message 8 below still run
	 * on whatever mFileInfos holds.
	 */
	protected void showList(boolean doNotReturnRoot) {
		mProgHandler.sendEmptyMessage(ID_PROGRESS_LOAD);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					if (mParam.volid == null) {
						mParam.volid = FolderPage.srcVolumId;
					}

					if (mParam.path == null) {
						mParam.path = mSrcPath;
					}

					mFileInfos = mDrws.listFile(mParam, new IDrwsListener() {
						@Override
						public void progress(int id, int progs) {
							Log.i("tag", "listFile.id=" + id + ",progs="
									+ progs);
						}

						@Override
						public void taskCompleted(long id, String srPath,
								String taskCompletedString) {
							Log.i("tag", "listFile.taskCompleted" + " id=" + id
									+ ",RemotePath=" + srPath + ",LocalPath="
									+ taskCompletedString + "");
						}

						@Override
						public void error(final int id, final String desc) {
							runOnUiThread(new Runnable() {

								public void run() {
									mProgHandler
											.sendEmptyMessage(ID_PROGRESS_CLOSE);
									ErrMsgCtrl.getInstance(mThis).outputMsg(
											MovePage.this,
											id,
											getResources().getString(
													R.string.error), desc,
											true, true, null);
								}
							});
						}
					});

				} catch (Exception e) {
					runOnUiThread(new Runnable() {

						public void run() {
							mProgHandler
									.sendEmptyMessage(ID_PROGRESS_CLOSE);
							ErrMsgCtrl.getInstance(mThis).outputMsg(
									MovePage.this,
									0,
									getResources().getString(R.string.error),
									"Exception listFile", true, true, null);
						}
					});
				}

				List<DrwsFileInfo> fileinfos = MovePage.this.mFileInfos;
				List<DrwsFileInfo> infosFolder = new ArrayList<DrwsFileInfo>();

				if (fileinfos != null) {

					// The loop ends only if ExtractType removes an entry from the list on every
					// call. Entries for which it returns null are dropped, and the rest are tagged
					// with the volume that was listed.
					while (fileinfos.size() > 0) {
						DrwsFileInfo tem = MovePage.this
								.ExtractType(fileinfos);
						if (tem != null) {
							tem.setVolid(MovePage.this.mParam.volid);
							infosFolder.add(tem);
						}
					}
				}
				// The old list is emptied before the filtered list replaces it.
				if (MovePage.this.mFileInfos != null) {
					MovePage.this.mFileInfos.clear();
				}
				MovePage.this.mFileInfos = infosFolder;
				for (DrwsFileInfo info : mFileInfos) {
					String str = "";
					try {
						str = java.net.URLDecoder.decode(mParam.path, "utf-8")
								+ "/" + info.getName();
						str = URLEncoder.encode(str, "utf-8");
						str = str.replace("+", "%20");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					// Each child's path is the parent path, an encoded slash (%2F) and the name,
					// so paths stay in encoded form.
					info.setPath(mParam.path + "%2F"
							+ CommonFun.getUTF8String(info.getName()));
				}
				// The listed path is decoded and re-encoded so that mDstPath uses %20 for spaces.
				// For example, a%2Fb%20c decodes to a/b c, encodes to a%2Fb+c, and becomes
				// a%2Fb%20c. Paste and new-folder both use this as their destination.
				try {
					String str = java.net.URLEncoder.encode(
							java.net.URLDecoder.decode(mParam.path, "utf-8")
									.replace("%2B", "+"), "utf-8");
					str = str.replace("+", "%20");
					MovePage.this.mDstPath = str;
				} catch (java.io.UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				sendMsg(8);
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Below the root only folders can be opened, and tapping a file does nothing. At the root
		// every item goes to the base class.
		if (mIsRoot) {
			super.onItemClick(parent, view, position, id);
		} else {
			DrwsFileInfo fi = mFileInfos.get(position);
			if (fi.getType().contains(DrwsFileInfo.TYPE_FOLDER)) {
				super.onItemClick(parent, view, position, id);
			} else {
				return;
			}
		}
	}

	@Override
	void doCreateFolder() {

		// The destination falls back to the source volume and source path when nothing has been
		// listed yet.
		mDstVolumid = getCurrentVolumId();
		if (mDstVolumid.equals("-1")) {
			mDstVolumid = FolderPage.srcVolumId;
		}

		if (mDstPath.equals("")) {
			mDstPath = mSrcPath;

		}

		initLang();
		String dltMsg = getResources().getString(R.string.new_folder);
		View dlgView = showDlg(dltMsg, "", R.layout.edit_dlg, false, false);

		final EditText editFolderName = (EditText) dlgView
				.findViewById(R.id.editName);
		Button btnOk = (Button) dlgView.findViewById(R.id.btnOK);
		Button btnCancel = (Button) dlgView.findViewById(R.id.btnCancel);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {

						final String GroupName = editFolderName.getText()
								.toString();

						// An empty name ends the thread without closing the dialog, so the user
						// can type again.
						if (GroupName.equals("")) {
							return;
						}

						// check special character
						boolean bIsSpecial = isSpecialChar(GroupName);
						if (bIsSpecial) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									initLang();
									ErrMsgCtrl.getInstance(mThis).outputMsg(
											MovePage.this,
											0,
											getResources().getString(
													R.string.error),
											getResources().getString(
													R.string.specialChar),
											true, true, null);
								}
							});
							return;

						}

						ParamForAddDir param = new ParamForAddDir();
						String strName = "";
						// URLEncoder uses form encoding, which turns spaces into +. They are
						// rewritten so that "New Folder" is sent as New%20Folder.
						try {
							strName = java.net.URLEncoder.encode(GroupName,
									"UTF-8");
							strName = strName.replace("+", "%20");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						param.volid = mDstVolumid;
						param.path = mDstPath;
						param.dirName = strName;

						try {
							FM.getDrws().addDir(param, new IDrwsListener() {
								@Override
								public void progress(int id, int progs) {
									Log.i("tag", "addDir.id=" + id + ",progs="
											+ progs);
								}

								@Override
								public void taskCompleted(long id,
										String srPath, String DstPath) {
									Log.i("tag",
											"addDir taskCompleted:" + "id="
													+ id + ",remotePath="
													+ srPath + ",localPath="
													+ DstPath);
								}

								@Override
								public void error(final int id,
										final String desc) {
									runOnUiThread(new Runnable() {

										public void run() {

											ErrMsgCtrl.getInstance(mThis)
													.outputMsg(
															MovePage.this,
															id,
															getResources()
																	.getString(
																			R.string.error),
															desc, true, true,
															null);
										}
									});
								}
							});

						} catch (Exception e) {
							runOnUiThread(new Runnable() {

								public void run() {
									ErrMsgCtrl.getInstance(mThis).outputMsg(
											MovePage.this,
											0,
											getResources().getString(
													R.string.error),
											"Exception addDir", true, true,
											null);
								}
							});
						}

						// These steps run whether addDir reported an error or not. The list is
						// then reloaded on the UI thread so the new folder appears.
						sendMsg(8);
						closeSWKeybord(editFolderName);
						closeDlg();

						runOnUiThread(new Runnable() {

							public void run() {
								showList(false);
							}
						});

					}
				});

				t.start();

			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSWKeybord(editFolderName);
				closeDlg();
			}
		});
	}

	@Override
	void doMove() {

		mDstVolumid = getCurrentVolumId();
		if (mDstVolumid.equals("-1")) {
			mDstVolumid = FolderPage.srcVolumId;
		}

		if (mDstPath.equals("")) {
			mDstPath = mSrcPath;

		}

		// Moving items into the folder they already sit in, on the same volume, is rejected before
		// any request is sent.
		if (mDstPath.equals(mSrcPath)
				&& TextUtils.equals(mDstVolumid, FolderPage.srcVolumId)) {
			initLang();
			ErrMsgCtrl.getInstance(mThis).outputMsg(
					MovePage.this,
					0,
					getResources().getString(R.string.error),
					getResources().getString(R.string.patherror), true, true,
					null);
			return;
		}

		mProgHandler.sendEmptyMessage(ID_PROGRESS_MOVE);
		new Thread(new Runnable() {
			public void run() {

				// With no selection indexes, the progress shown by ID_PROGRESS_MOVE is never dismissed.
				if (FolderPage.srcArrSelIndex == null) {
					return;
				}

				ParamForMoveFile param = new ParamForMoveFile();
				ArrayList<String> arrFileName = new ArrayList<String>();

				// Names come from the source page's entries at the selected indexes. Each is
				// encoded with %20 for spaces, like folder names.
				for (int i : FolderPage.srcArrSelIndex) {
					String name = FolderPage.srcFileInfos.get(i).getName();
					String strFileName = "";
					try {
						strFileName = java.net.URLEncoder.encode(name, "UTF-8");
						strFileName = strFileName.replace("+", "%20");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					arrFileName.add(strFileName);
				}

				param.volid = FolderPage.srcVolumId;
				param.path = mSrcPath;
				param.arrFileName = arrFileName;
				param.dstVolid = mDstVolumid;
				param.dstPath = mDstPath;

				try {
					mDrws.moveFile(param, new IDrwsListener() {
						@Override
						public void progress(int id, int progs) {
							Log.i("tag", "moveFile progress:" + "id=" + id
									+ " progs=" + progs);
						}

						@Override
						public void taskCompleted(long id, String srPath,
								String DstPath) {
							Log.i("tag",
									"moveFile taskCompleted:" + "id=" + id
											+ " remotePath=" + srPath
											+ " localPath=" + DstPath);
						}

						@Override
						public void error(final int id, final String desc) {
							runOnUiThread(new Runnable() {
								public void run() {
									ErrMsgCtrl.getInstance(mThis).outputMsg(
											MovePage.this,
											id,
											getResources().getString(
													R.string.error), desc,
											true, true, null);
								}
							});
						}
					});
					Log.i("tag", "doMove:" + "srcVolid=" + param.volid
							+ " srcPath=" + param.path + " dstVolid="
							+ param.dstVolid + " dstPath=" + param.dstPath);
					// -1 is Activity.RESULT_OK, and the extra move=1 tells the caller a move was
					// attempted. This runs once moveFile returns, whether or not its listener
					// reported an error.
					Intent i = new Intent();
					i.putExtra("move", 1);
					setResult(-1, i);

					mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
					finish();
				} catch (Exception e) {

					// When moveFile throws, the page still returns the same result and closes, and
					// error code 9002 is shown with an empty description.
					runOnUiThread(new Runnable() {
						public void run() {
							Intent i = new Intent();
							i.putExtra("move", 1);
							setResult(-1, i);

							mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
							finish();
							ErrMsgCtrl.getInstance(mThis).outputMsg(
									MovePage.this,
									9002,
									getResources().getString(R.string.error),
									"", true, true, null);
						}
					});
				}

			}
		}).start();
	}

	/**
	 * Returns RESULT_CANCELED (0) with homepage=1 and closes the page.
	 */
	public void putExtraHome() {
		Intent i = new Intent();
		i.putExtra("homepage", 1);
		setResult(0, i);
		finish();
	}

	/**
	 * Routes the three toolbar buttons. Cancel closes the page without setting a result here,
	 * paste starts the move, and new folder opens the name dialog.
	 */
	private class ButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnCancel) {
				finish();
			} else if (id == R.id.btnPaste) {
				doMove();
			} else if (id == R.id.btnNewFolder) {
				doCreateFolder();
			}
		}
	}

	@Override
	public void onClick(View v) {

		// The home icon leaves with the homepage result and sets FM's do-not-reconnect flag. Any
		// other view goes to the base handler.
		if (v.getId() == R.id.imgHome) {
			putExtraHome();
			FM.setDoNotReConnect(true);
		} else {
			super.onClick(v);
		}
	}

}
