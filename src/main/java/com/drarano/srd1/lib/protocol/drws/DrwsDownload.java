/*
 * Downloads a queue of files over HTTP in the background and reports progress per file to a
 * listener on the UI thread. Callers set the listener, the settings and the file list, then
 * execute the task with a base URL. doInBackground takes the head of the queue, records it by id
 * and downloads it. It then publishes one final code and removes the item, repeating until the
 * queue is empty or the task is cancelled. onProgressUpdate turns each pair of id and value into a
 * listener call and finds the item again by its id.
 */
package com.drarano.srd1.lib.protocol.drws;

import android.os.AsyncTask;
import android.util.Log;

import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transfer task of DRWS files: this class downloads (GET of each file's remote path), DrwsUpload
 * uploads. The task keeps its own queue: setFileList copies the given items into it, also while
 * the task runs, so the caller may go on editing its own list.
 */
public class DrwsDownload extends AsyncTask<String, Integer, String> {
	/** Held by a running transfer, so that one transfer runs at a time. */
	protected static final Object mutex = new Object();
	/**
	 * The connection of the file being downloaded; only one is open at a time, under the mutex.
	 */
	protected HttpURLConnection mHttpConn;
	protected IDrwsListener mListener;
	/**
	 * Synchronized because setFileList may add items while the worker reads and removes them.
	 */
	protected List<DrwsFilePath> m_fileList = Collections.synchronizedList(new ArrayList<DrwsFilePath>());
	/**
	 * Copy-on-write, so the UI thread can add marks while the worker checks them after every
	 * buffer.
	 */
	protected List<Integer> mArrayForCancel = new CopyOnWriteArrayList<Integer>();
	protected String m_strID, m_strPwd, m_strVolid, m_strUid, m_strToken, m_strAuth, m_strDesPath;
	boolean mIsNewAPI = false;
	/**
	 * Set on the UI thread and read by getThreadStatus from any thread, hence volatile.
	 */
	volatile boolean mRunning = false;
	/**
	 * Every item taken from the queue, keyed by id, so onProgressUpdate still finds it after it
	 * left the queue; entries stay for the life of the task.
	 */
	Map<Integer, DrwsFilePath> mItems = new HashMap<Integer, DrwsFilePath>();

	public void setDelegate(IDrwsListener listener) {
		mListener = listener;
	}

	/** "id:pwd", sent as it is in the Authorization header. */
	public void setAuth(String auth) {
		m_strAuth = auth;
	}

	public void setDesPath(String desPath) {
		m_strDesPath = desPath;
	}

	public void setSettings(String id, String pwd, String volid, String uid, String tok) {
		m_strID = id;
		m_strPwd = pwd;
		m_strVolid = volid;
		m_strUid = uid;
		m_strToken = tok;
	}

	/**
	 * Queues the items of the list that are not queued yet.
	 */
	public void setFileList(List<DrwsFilePath> fileList) {
		// Holding the list's lock makes contains-then-add atomic, and contains falls back to
		// identity here, so only the same instance counts as already queued.
		synchronized (m_fileList) {
			for (DrwsFilePath fp : fileList) {
				if (!m_fileList.contains(fp))
					m_fileList.add(fp);
			}
		}
	}

	/** True while the task runs and has files left to transfer. */
	public boolean getThreadStatus() {
		return mRunning && !m_fileList.isEmpty();
	}

	public void setIsNewAPI(boolean isNewAPI) {
		mIsNewAPI = isNewAPI;
	}

	public boolean isNewAPI() {
		return mIsNewAPI;
	}

	/** Marks the transfer of this file id as cancelled; the task skips or stops it. */
	public void setCancel(int id) {
		// Duplicates are not added, so the single remove in doInBackground clears the mark.
		if (!mArrayForCancel.contains(id))
			mArrayForCancel.add(id);
	}

	public boolean checkCancel(int id) {
		return mArrayForCancel.contains(id);
	}

	@Override
	protected void onPreExecute() {
		mRunning = true;
	}

	/**
	 * Downloads each queued file from url[0] + its remote path to its local path.
	 */
	@Override
	protected String doInBackground(String... url) {
		// The mutex is static, so a run of another instance waits here until this one has finished
		// its whole queue.
		synchronized (mutex) {
			while (!m_fileList.isEmpty() && !isCancelled()) {
				// The head stays queued while it downloads, so getThreadStatus stays true until
				// the last file ends.
				DrwsFilePath fp = m_fileList.get(0);
				int id = fp.getID();
				synchronized (mItems) {
					mItems.put(id, fp);
				}
				// A file cancelled before its turn is not fetched at all.
				boolean ok = !checkCancel(id) && download(url[0], fp);
				// Checked again after the download, so a cancel that lands mid-file reports -100
				// rather than -1; removing the mark keeps a later item with the same id from being
				// skipped.
				if (checkCancel(id)) {
					mArrayForCancel.remove(Integer.valueOf(id));
					publishProgress(id, -100);
				} else {
					publishProgress(id, ok ? 100 : -1);
				}
				m_fileList.remove(fp);
			}
			mArrayForCancel.clear();
			return null;
		}
	}

	boolean download(String strUrl, DrwsFilePath fp) {
		InputStream in = null;
		OutputStream out = null;
		int id = fp.getID();
		try {
			// The remote path is appended as it is; the uid and the volume id go in the query, and
			// the uid also goes in a cookie.
			mHttpConn = (HttpURLConnection) new URL(strUrl + fp.getRemotePath() + "?uid=" + m_strUid
					+ "&volid=" + m_strVolid).openConnection();
			mHttpConn.setConnectTimeout(5000);
			mHttpConn.setReadTimeout(30000);
			mHttpConn.setRequestProperty("Cookie", "uid=" + m_strUid);
			// Any status but 200 fails the file before the local file is opened.
			if (mHttpConn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			// -1 when the server sends no length; progress then stays at 0 until the final 100.
			long total = mHttpConn.getContentLength();
			in = new BufferedInputStream(mHttpConn.getInputStream());
			out = new FileOutputStream(fp.getLocalPath());
			byte[] buf = new byte[10240];
			long sum = 0;
			int oldPg = 0, num;
			while ((num = in.read(buf)) != -1) {
				out.write(buf, 0, num);
				sum += num;
				// Percent of the bytes so far; e.g. 51200 of 204800 bytes gives 25. sum * 100 is
				// computed in long, so large files do not overflow.
				int curPg = (total > 0) ? (int) (sum * 100 / total) : 0;
				// Only changed values below 100 are published, so 100 comes once, from
				// doInBackground, after the whole body was read.
				if (curPg != oldPg && curPg < 100) {
					oldPg = curPg;
					publishProgress(id, curPg);
				}
				// Checked after each buffer, so a cancel stops within about 10 KB and leaves the
				// partial local file in place.
				if (checkCancel(id) || isCancelled())
					return false;
			}
			return true;
		} catch (Exception e) {
			Log.i("tag", "DrwsDownload exception=" + e.getMessage());
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs on every path, including the early return on a non-200 status.
			if (mHttpConn != null)
				mHttpConn.disconnect();
		}
	}

	/**
	 * pg[0] is the file id, pg[1] the progress; 100 completes the file, -1 is an error and -100 a
	 * cancel.
	 */
	@Override
	protected void onProgressUpdate(Integer... pg) {
		if (mListener == null)
			return;
		DrwsFilePath fp;
		synchronized (mItems) {
			// The item was stored before any progress for its id was published, so the lookup
			// finds it.
			fp = mItems.get(pg[0]);
		}
		if (pg[1] >= 0) {
			mListener.progress(pg[0], pg[1]);
			// Completion follows the 100 progress call and passes the item's remote and local
			// paths.
			if (pg[1] == 100)
				mListener.taskCompleted(pg[0], fp.getRemotePath(), fp.getLocalPath());
		} else if (pg[1] == -100) {
			mListener.error(pg[0], "cancel");
		} else {
			mListener.error(pg[0], "download file error");
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Cleared on normal end and, below, on cancel, so getThreadStatus turns false either way.
		mRunning = false;
	}

	@Override
	protected void onCancelled() {
		mRunning = false;
	}
}
