/*
 * Runs queued downloads one at a time for bound callers. A caller gets the service through
 * LocalBinder, calls regMessenger with a Messenger and context, then calls requestDownload. A
 * DownloadMonitor thread, started in onCreate, waits for an Observable signal, peeks the queue
 * head and starts it with getFileWithDM. The listener's error or taskCompleted updates FM's
 * download list and favorites, reports to the Messenger, and calls notifyFinish, which polls the
 * head and signals the monitor again. stopService and onDestroy make the monitor exit, clear the
 * queue and cancel downloads.
 */
package com.drarano.srd1.app.shareport.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.ctrl.DownloadParam;
import com.drarano.srd1.app.shareport.ctrl.FavCtrl;
import com.drarano.srd1.app.shareport.page.FlowPage;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadQueueService extends Service {

	public enum QueueMsg {
		DOWNLOAD_ERROR, DOWNLOAD_COMPLETED
	}

	public static final String REQUEST_STOP_SERVICE = "stop";
	public static final String REQUEST_FINISH_DOWNLOAD = "finish_download";
	public static final String REQUEST_PARAM = "param";
	public static final String RESPOND_HANDLER = "handler";
	/**
	 * The item being downloaded, or null when idle; it is set by the monitor thread and cleared
	 * from download callbacks.
	 */
	volatile DownloadParam curDownloadParam;
	String tag = "DownloadService";
	Queue<DownloadParam> downloadQueue;
	Messenger msgenger;
	/**
	 * Set by requestDownload and cleared when the monitor accepts the request or a task finishes.
	 */
	volatile boolean isRequestFromUI = false;
	List<Long> mDonwloadID;
	FavCtrl mFavCtrl;
	/**
	 * Set by regMessenger and passed to getFileWithDM, so regMessenger must come before any
	 * download starts.
	 */
	static Context mCtx;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(tag, "DownloadQueueService.onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(tag, "DownloadQueueService.onRebind");
		super.onRebind(intent);
	}

	/**
	 * what is the QueueMsg ordinal, 0 for DOWNLOAD_ERROR and 1 for DOWNLOAD_COMPLETED; a send
	 * failure, or no registered Messenger, is only printed.
	 */
	void rspMsg(int type, Object obj) {
		Message msg = new Message();

		msg.what = type;
		msg.obj = obj;

		try {
			msgenger.send(msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void sendEndTask() {
		Log.i(tag, "sendEndTask");
		this.notifyFinish();
	}

	/**
	 * Linear search of FM's download list by id; returns "" when nothing matches.
	 */
	private String getDownloadPathById(int id) {
		List<FlowPage.DownloadItem> downloadArr = FM.getInstance().getDownloadArr();
		for (FlowPage.DownloadItem item : downloadArr) {
			if (item.id == id)
				return item.path;
		}
		return "";
	}

	private int getDownloadIndexByPath(String path) {
		int i = 0;
		List<FlowPage.DownloadItem> downloadArr = FM.getInstance().getDownloadArr();
		for (FlowPage.DownloadItem item : downloadArr) {
			// Matches the same reference or an equal string, so a null path finds an item whose
			// path is null.
			if (item.path == path || (path != null && path.equals(item.path)))
				return i;
			i++;
		}
		return -1;
	}

	public void doNextDownload(DownloadParam downloadParam) {
		Log.i(tag, "doNextDownload");
		List<DrwsFilePath> dfp = new ArrayList<DrwsFilePath>();
		DrwsFilePath fp = new DrwsFilePath();
		fp.setID(downloadParam.getId());
		fp.setFileName(downloadParam.getName());
		fp.setVolid(downloadParam.getVolumId());
		fp.setRemotePath(downloadParam.getPath());// path
		// With working folder W and name a.jpg, the file is saved to W/a.jpg.
		fp.setLocalPath(FM.getInstance().getWorkingFolder() + "/"+ downloadParam.getName());
		dfp.add(fp);
		try {
			mDonwloadID = FM.getInstance().getDrws()
					.getFileWithDM(mCtx, dfp, new IDrwsListener() {
						public void progress(int done, int total) {

						}

						public void error(int errno, String error) {
							Log.i(tag, "getFileWithDM error" + errno);
							if (mFavCtrl != null) {
								HashMap<String, Boolean> mapDownloading = mFavCtrl
										.getmMapDownloading();
								// The errno value is looked up as a download id; an empty result
								// leaves the download list untouched.
								String path = getDownloadPathById(errno);
								mapDownloading.remove(path);
								List<FlowPage.DownloadItem> downloadArr = FM.getInstance().getDownloadArr();
								if (!path.equals("")){
									int index = getDownloadIndexByPath(path);
									if (index != -1)
										downloadArr.remove(index);
								}
							}
							
							rspMsg(QueueMsg.DOWNLOAD_ERROR.ordinal(), errno);
							sendEndTask();
						}

						public void taskCompleted(long ID, String RemotePath,
								String LocalPath) {
							Log.i(tag, "taskCompleted id=" + ID + ",RemotePath="
									+ RemotePath + ",LocalPath=" + LocalPath);
							DrwsFilePath fp = new DrwsFilePath();
							fp.setID(downloadParam.getId());
							fp.setFileName(downloadParam.getName());
							fp.setRemotePath(RemotePath);// path
							fp.setLocalPath(LocalPath);
							// The file is added to favorites, and completion reported, only if it
							// is not already a favorite.
							if (!mFavCtrl.isFavFile(fp)) {
								mFavCtrl.addFav(fp);
								rspMsg(QueueMsg.DOWNLOAD_COMPLETED.ordinal(),
										RemotePath);
							}
							int index = getDownloadIndexByPath(RemotePath);
							List<FlowPage.DownloadItem> downloadArr = FM.getInstance().getDownloadArr();
							if (index != -1) {
								Log.i(tag, "remove dm file="
										+ downloadArr.get(index).name);
								downloadArr.remove(index);
							}
							sendEndTask();
						}
					});
		} catch (Exception e) {
			// If the download cannot be started, the task is still ended so the queue moves on to
			// the next item.
			this.sendEndTask();
		}
	}

	@Override
	public void onDestroy() {
		Log.i(tag, "DownloadService.onDestroy");
		stopMonitor();
		super.onDestroy();
	}

	public void startMonitor() {
		Log.i(tag, "start download Monitor");
		// bLeave allows only one monitor thread; it is true before the first start and set again
		// when the monitor exits.
		if (bLeave) {
			dm = new DownloadMonitor();
			new Thread(dm).start();
			bLeave = false;
		}
	}

	private void stopMonitor() {
		if (dm != null)
			dm.stopMonitor();
	}

	public final class LocalBinder extends Binder {
		public DownloadQueueService getService() {
			return DownloadQueueService.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return new LocalBinder();
	}

	DownloadMonitor dm;
	boolean bLeave;

	@Override
	public void onCreate() {
		dm = null;
		bLeave = true;
		// The queue must exist before startMonitor, because the monitor thread reads it at once.
		downloadQueue = new ConcurrentLinkedQueue<DownloadParam>();
		startMonitor();
		super.onCreate();
	}

	public void stopService() {
		stopMonitor();
	}

	public void notifyFinish() {
		// Removes the head that the monitor only peeked. curDownloadParam is cleared before the
		// signal so the monitor can accept the next item.
		downloadQueue.poll();
		isRequestFromUI = false;
		curDownloadParam = null;
		dm.getDownloadObserver().notifyRsp();
	}

	public void regMessenger(Context ctx, Messenger ms) {
		msgenger = ms;
		mCtx = ctx;
		mFavCtrl = FM.getInstance().getFavCtrl(mCtx);
	}

	public void requestDownload(DownloadParam param) {
		if (param != null) {
			try {
				downloadQueue.offer(param);
			} catch (Exception e) {
				Log.i("tag", e.getMessage());
			}
			Log.i(tag, "requestDownload " + param.getName());
			isRequestFromUI = true;
			// A signal is sent only when the queue was empty. Adding A to an empty queue gives
			// size 1 and starts it; adding B while A runs gives size 2, and B starts after A's
			// notifyFinish.
			if (downloadQueue.size() <= 1)
				dm.getDownloadObserver().notifyRsp();
		}
	}

	class DownloadObserver extends Observable {
		public void notifyRsp() {
			Log.i(tag, "notifyRsp");
			// Observable sends no update unless setChanged is called first.
			this.setChanged();
			this.notifyObservers();
		}
	}

	/**
	 * Observers run on the notifying thread, so update only sets readyToDownload, and run polls
	 * that flag every millisecond.
	 */
	class DownloadMonitor implements Runnable, Observer {
		DownloadObserver observer = new DownloadObserver();
		private volatile boolean stopMonitor;
		volatile boolean readyToDownload;

		public DownloadMonitor() {
			observer.addObserver(this);
			stopMonitor = false;
			readyToDownload = false;
		}

		public void stopMonitor() {
			stopMonitor = true;
			observer.notifyRsp();
		}

		public DownloadObserver getDownloadObserver() {
			return observer;
		}

		public void run() {
			while (true) {
				// a stop request seen before waiting skips the download step
				monitorStep: try {
					while (true) {
						Log.i(tag, "waitting for download request");
						if (stopMonitor)
							break monitorStep;

						while (!readyToDownload) {
							Thread.sleep(1);
							if (stopMonitor)
								break;
						}
						if (isRequestFromUI) {
							// A UI request starts a download when nothing is downloading, or when
							// it is the single queued item and not already the current one.
							if (curDownloadParam == null || (downloadQueue.size() <= 1
									&& !downloadQueue.peek().equals(curDownloadParam))) {
								isRequestFromUI = false;
								break;
							}
						} else
							break;
					}
					// Cleared before starting, so the next wait needs a fresh signal.
					readyToDownload = false;
					Log.i(tag, "resume download loop");
					if (!downloadQueue.isEmpty()) {
						Log.i(tag, "downloadQueue.size=" + downloadQueue.size());
						// peek, not poll: the item stays at the head until notifyFinish removes
						// it.
						DownloadParam param = downloadQueue.peek();
						curDownloadParam = param;
						readyToDownloadNext(param);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (stopMonitor) {
					// On exit, observers are removed, pending items dropped, downloads cancelled,
					// and bLeave is set so startMonitor can start a new monitor.
					observer.deleteObservers();
					downloadQueue.clear();
					DrwsProtocol drwsProtoocl = FM.getDrws();
					if (drwsProtoocl != null)
						drwsProtoocl.cancelAllWitDM();
					bLeave = true;
					Log.i(tag, "leave downloadMonitor");
					break;
				}
			}
		}

		public void update(Observable observable, Object data) {
			Log.i(tag, "DownloadObserver receive update");
			readyToDownload = true;
		}

		void readyToDownloadNext(DownloadParam param) {
			doNextDownload(param);
		}
	}

}
