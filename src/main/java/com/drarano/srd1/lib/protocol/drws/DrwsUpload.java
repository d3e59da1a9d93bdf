/*
 * Uploads queued local files to an HTTP server as multipart/form-data POST requests, one request
 * per file, and reports each file's progress under its ID. doInBackground holds DrwsDownload.mutex
 * and takes entries from the head of m_fileList. For each entry it calls the two-argument
 * doUploadByHttpURL, retrying failures, then publishes a final 100 or -1 and drops the entry. That
 * upload sets m_strDesPath, strSourcePath and strName before makeHeader reads them. It sends a
 * fixed-length body made of the header parts, the raw file bytes and a closing boundary.
 * onProgressUpdate turns published pairs into listener calls: 0 to 100 is progress, -100 is
 * cancel, -1 is failure. The varargs doUploadByHttpURL runs its own loop over the whole list, with
 * the request built inline.
 */
package com.drarano.srd1.lib.protocol.drws;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

public class DrwsUpload extends DrwsDownload {
	/**
	 * Local file to send, set by setSourcePath; read again when the file is opened for streaming.
	 */
	String strSourcePath;
	/**
	 * Last path segment of strSourcePath, written into both the filename field and the file part's
	 * filename attribute.
	 */
	String strName;
	/**
	 * Sent as the timestamp field only when isNewAPI() is true; stays 0 unless setTimeStamp is
	 * called first.
	 */
	long mTimeStamp = 0;
	int nIndex = 0;
	/**
	 * Set by onCancelled and checked between chunks and before each retry, so a cancelled task
	 * stops streaming and stops retrying.
	 */
	boolean bTaskCancel;
	
	/**
	 * Retry counter shared by doInBackground and the per-file upload; the upload sets it to
	 * MAX_RETRY on cancel so the retry loop gives up on that file.
	 */
	int mRtyCnt = 0;
	final int MAX_RETRY = 5;
	
	// the useful delimiter for multi-part request
	final String end = "\r\n";
    final String twoHyphens = "--";
    /**
     * Fixed multipart boundary, sent in the Content-Type header and used to separate every part;
     * the body ends with "--" + boundary + "--".
     */
    final String boundary = "7db1a42b2103b6";
    static List<DrwsFilePath>mUploads;

	/**
	 * Splits on the last "/": for "/sdcard/DCIM/a.jpg" nIndex is 12 and strName becomes "a.jpg";
	 * with no "/" nIndex is -1 and strName is the whole path.
	 */
	public void setSourcePath(String strSourcePath) {
		this.strSourcePath = strSourcePath;
		nIndex = this.strSourcePath.lastIndexOf("/");
		strName = this.strSourcePath.substring(nIndex + 1);
	}
	
	/**
	 * Must be called before an upload for the new API to send a nonzero timestamp field.
	 */
	public void setTimeStamp(long _TimeStamp) {
	    mTimeStamp = _TimeStamp;
	}
	
	/**
	 * Sends one file in one request and returns true only on an HTTP 200 answer; any exception is
	 * logged and yields false. A null filePath returns true at once without sending anything. A
	 * cancel seen before connecting publishes -100 and removes the ID from the cancel list.
	 */
	public boolean doUploadByHttpURL(String strUrl, DrwsFilePath filePath) {
		DataInputStream in = null;
		BufferedOutputStream bdoutbuf = null;
		boolean bResult = false;
		int nID = 0;
	    
	    // for cancel check
	    if(filePath == null)
	        return true;
        nID = filePath.getID();
        if(true == this.checkCancel(nID)) {
            publishProgress(new Integer[]{nID, -100});
            mRtyCnt = MAX_RETRY;
            mArrayForCancel.remove(new Integer(nID));
            return false;
        }
	    
		// Remote paths that contain "/" are URL-encoded here and decoded again in makeHeader, so
		// "a/b c" becomes "a%2Fb+c" and is sent as "a/b c".
		m_strDesPath = filePath.getRemotePath();
		if (m_strDesPath.contains("/"))
			try {
				m_strDesPath = URLEncoder.encode(m_strDesPath, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		setSourcePath(filePath.getLocalPath());
		File mFile = new File(strSourcePath);
		// 10 KB chunks, both for reading the file and for the output buffer.
		int length = 10240;
		byte[] buffer = new byte[length];
		int sum = 0, num = 0;
		int oldPg = 0, curPg = 0;
		// File size in bytes; used as the divisor for the percentage.
		long total = mFile.length();
		
		try {						
			mHttpConn = (HttpURLConnection) new URL(strUrl).openConnection();
			// create http connection
			setHttpProperty(mHttpConn, strUrl, boundary);				
			// create multi-part request
			String strBody = makeHeader();
			String strTail = end + twoHyphens + boundary + twoHyphens + end;				
			// The header and tail are counted with getBytes() and written with getBytes(), so the
			// declared length matches what is written for the same default charset.
			long lTotalLen = mFile.length() + strBody.getBytes().length + strTail.getBytes().length;
			mHttpConn.setRequestProperty("Content-Length", Long.toString(lTotalLen));
			// Fixed-length streaming takes an int, so header, file and tail together must fit in
			// an int; the exact byte count must be written before the response is read.
			mHttpConn.setFixedLengthStreamingMode((int) lTotalLen);
			
			mHttpConn.connect();
			bdoutbuf = new BufferedOutputStream(mHttpConn.getOutputStream(), 10240);
			in = new DataInputStream(
					new FileInputStream(strSourcePath));
			// Header parts go first; the raw file bytes follow directly after the blank line that
			// ends makeHeader's output.
			bdoutbuf.write(strBody.getBytes());						
			while ((num = in.read(buffer)) != -1 && bTaskCancel == false) {							
				sum += num;
				// Multiplying by 100L keeps the product in long range; 5120 of 20480 bytes gives
				// 25. An empty file never enters the loop, so total is never a zero divisor here.
				curPg = (int) (sum * 100L / total);
				bdoutbuf.write(buffer, 0, num);
				// Progress is published only when the percentage changes, and 100 is held back so
				// doInBackground reports completion after the server answers. Cancel is polled
				// only at these points.
				if (curPg != oldPg && curPg != 100) {
					oldPg = curPg;
					publishProgress(new Integer[]{nID, oldPg});
					if(checkCancel(nID)) {
					    publishProgress(new Integer[]{nID, -100});
					    // no retry of this file; the task goes on with the next one
					    mRtyCnt = MAX_RETRY;
					    mArrayForCancel.remove(new Integer(nID));
					    break;
					}
				}
				if(num < length)
				    break;
			}
			
			bdoutbuf.write(strTail.getBytes());
			bdoutbuf.flush();
			// Reading the response code completes the request; only HTTP_OK counts as success.
			int result_code = mHttpConn.getResponseCode();
			String result_msg = mHttpConn.getResponseMessage();
			if(result_code != HttpURLConnection.HTTP_OK) {
			    if(null != result_msg)
			        Log.i("tag", "doUploadByHttpURL fail" + result_msg);
			    
			} else {			
			    bResult = true;
			}
		} catch (Exception e) {
		    Log.i("tag", "doUploadByHttpURL exception=" + e.getMessage());
		    
		} finally {
		    try {
				if (in != null)
				    in.close();
				if (bdoutbuf != null)
					bdoutbuf.close();
				if (mHttpConn != null)
					mHttpConn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		return bResult;
	}
	
	/**
	 * Configures a POST with request body and no caching, carrying the uid cookie, the
	 * Authorization value and a multipart Content-Type that names the boundary. It must run before
	 * connect().
	 */
	void setHttpProperty(HttpURLConnection httpConn, String strUrl, String boundary) throws Exception {
	    // create http connection
        httpConn.setDoInput(true);
        httpConn.setDoOutput(true);
        httpConn.setUseCaches(false);
        httpConn.setRequestMethod("POST");

        httpConn.setRequestProperty("Connection", "Keep-Alive");
        httpConn.setRequestProperty("Charset", "UTF-8");
        httpConn.setRequestProperty("Referer", strUrl);
        httpConn.setRequestProperty("Accept", "*/*");
        httpConn.setRequestProperty("Cookie", "uid=" + m_strUid);
        httpConn.setRequestProperty("Accept-Language", "zh-tw,en-us;q=0.7,en;q=0.3");
        httpConn.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        httpConn.setRequestProperty("Authorization", m_strAuth);
        httpConn.setRequestProperty("Accept-Encoding", "");
        
        // Connect timeout 5 s, read timeout 30 s; the varargs upload uses a 10 s read timeout
        // instead.
        httpConn.setConnectTimeout(5000);
        httpConn.setReadTimeout(30000);
        // Build.VERSION.SDK is the API level as a string. On levels above 13 the Keep-Alive header
        // is replaced with close, and http.keepAlive is set for the whole process.
        if (Build.VERSION.SDK != null
                && Integer.parseInt(Build.VERSION.SDK) > 13) {
             // Android 4.0 (API 14) and above
            mHttpConn.setRequestProperty("Connection", "close");
            System.setProperty("http.keepAlive", "false");
        }
	}
	
	/**
	 * Builds every multipart part except the file bytes: id, then tok with m_strToken on the new
	 * API or token with m_strPwd on the old one, then volid, path, timestamp (new API only) and
	 * filename. It ends with the file part's headers and a blank line. m_strDesPath and strName
	 * must already be set.
	 */
	String makeHeader() throws UnsupportedEncodingException {
	    String strRet = twoHyphens + boundary + end;
        strRet += "Content-Disposition: form-data; name=\"id\"";
        strRet += end + end;

        strRet += m_strID;
        strRet += end;

        strRet += twoHyphens + boundary;
        strRet += end;

        if (isNewAPI()) {
            strRet += "Content-Disposition: form-data; name=\"tok\"";
            strRet += end + end;

            strRet += m_strToken;
            strRet += end;

            strRet += twoHyphens + boundary;
            strRet += end;
        } else {
            strRet += "Content-Disposition: form-data; name=\"token\"";
            strRet += end + end;

            strRet += m_strPwd;
            strRet += end;

            strRet += twoHyphens + boundary;
            strRet += end;
        }

        strRet += "Content-Disposition: form-data; name=\"volid\"";
        strRet += end + end;
        strRet += m_strVolid;
        strRet += end;

        strRet += twoHyphens + boundary;
        strRet += end;

        strRet += "Content-Disposition: form-data; name=\"path\"";
        strRet += end + end;
        // The old API gets a trailing slash, so "music/rock" is sent as "music/rock/"; the new API
        // sends the path as is.
        if (isNewAPI())
            strRet += URLDecoder.decode(m_strDesPath, "utf-8");
        else
            strRet += URLDecoder.decode(m_strDesPath, "utf-8") + "/";
        strRet += end;

        strRet += twoHyphens + boundary;
        strRet += end;

        if (isNewAPI()) {
            strRet += "Content-Disposition: form-data; name=\"timestamp\"";
            strRet += end + end;

            strRet += mTimeStamp;
            strRet += end;

            strRet += twoHyphens + boundary;
            strRet += end;
        }

        strRet += "Content-Disposition: form-data; name=\"filename\"";
        strRet += end + end;

        strRet += strName;
        strRet += end;

        strRet += twoHyphens + boundary;
        strRet += end;
        // The file part's Content-Disposition repeats strName, and its octet-stream type is
        // followed by an empty line so the body bytes come next.
        strRet += "Content-Disposition: form-data; name=\"file\"; filename=\""
                + strName + "\"";
        strRet += end;
        strRet += "Content-Type: application/octet-stream";
        strRet += end + end;

        return strRet;
	}
	
	/**
	 * Drains m_fileList itself, one request per head entry, with 1 MB read buffers and the headers
	 * and body built inline instead of via setHttpProperty and makeHeader. It makes no retries and
	 * returns true once the list is empty.
	 */
	public boolean doUploadByHttpURL(String... strUrl) {
		BufferedInputStream bdin = null;
		DataOutputStream ds = null;
		int length = 1024*1024;
		byte[] buffer = new byte[length];
		double sum = 0;
		int num = 0;
		int oldPg = 0, curPg = 0;
		int nID = 0;
		
		// Every pass removes the head entry in the finally block, so each file is tried once
		// whatever the outcome.
		while (m_fileList.size() > 0) {
			boolean bError = false, bCancel = false;
			try {
				DrwsFilePath path = m_fileList.get(0);
				nID = path.getID();
				Log.i("tag", "doUploadFunc file name=" + path.getFileName() + " id=" + nID);
				// The continue still runs the finally block, which removes this entry; bCancel
				// keeps it from being reported as 100.
				if(true == this.checkCancel(nID)) {
				    bCancel = true;
				    this.mArrayForCancel.remove(new Integer(nID));
				    continue;
				}
			
				m_strDesPath = path.getRemotePath();
				if (m_strDesPath.contains("/"))
					m_strDesPath = URLEncoder.encode(m_strDesPath, "utf-8");
				setSourcePath(path.getLocalPath());
				File mFile = new File(strSourcePath);
			
				mHttpConn = (HttpURLConnection) new URL(strUrl[0])
						.openConnection();
				mHttpConn.setDoInput(true);
				mHttpConn.setDoOutput(true);
				mHttpConn.setUseCaches(false);
				mHttpConn.setRequestMethod("POST");
				mHttpConn.setRequestProperty("Connection", "keep-alive");
				mHttpConn.setRequestProperty("Charset", "UTF-8");
				mHttpConn.setRequestProperty("Referer", strUrl[0]);
				mHttpConn.setRequestProperty("Accept", "*/*");
				mHttpConn.setRequestProperty("Cookie", "uid=" + this.m_strUid);
				mHttpConn.setRequestProperty("Accept-Language", "zh-tw,en-us;q=0.7,en;q=0.3");
				mHttpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
		        mHttpConn.setRequestProperty("Authorization", m_strAuth);
		        mHttpConn.setRequestProperty("Accept-Encoding", "");
		        
				mHttpConn.setConnectTimeout(5000);
				mHttpConn.setReadTimeout(10000);
				if (Build.VERSION.SDK != null
						&& Integer.parseInt(Build.VERSION.SDK) > 13) {
				    // Android 4.0 (API 14) and above
					mHttpConn.setRequestProperty("Connection", "close");
				}
				System.setProperty("http.keepAlive", "false");

				String strBoundary = "--" + boundary + "\r\n";
				strBoundary += "Content-Disposition: form-data; name=\"id\"";
				strBoundary += "\r\n" + "\r\n";
				strBoundary += m_strID;
				strBoundary += "\r\n";
				strBoundary += "--" + boundary;
				strBoundary += "\r\n";

				if (!isNewAPI()) {
					strBoundary += "Content-Disposition: form-data; name=\"token\"";
					strBoundary += "\r\n" + "\r\n";
					strBoundary += m_strPwd;
					strBoundary += "\r\n";
					strBoundary += "--" + boundary;
					strBoundary += "\r\n";
				} else {
					strBoundary += "Content-Disposition: form-data; name=\"tok\"";
					strBoundary += "\r\n" + "\r\n";
					strBoundary += m_strToken;
					strBoundary += "\r\n";

					strBoundary += "--" + boundary;
					strBoundary += "\r\n";
				}
				strBoundary += "Content-Disposition: form-data; name=\"volid\"";
				strBoundary += "\r\n" + "\r\n";
				strBoundary += m_strVolid;
				strBoundary += "\r\n";

				strBoundary += "--" + boundary;
				strBoundary += "\r\n";

				strBoundary += "Content-Disposition: form-data; name=\"path\"";
				strBoundary += "\r\n" + "\r\n";
				if (isNewAPI())
					strBoundary += URLDecoder.decode(m_strDesPath, "utf-8");
				else
					strBoundary += URLDecoder.decode(m_strDesPath, "utf-8") + "/";
				strBoundary += "\r\n";
			
				strBoundary += "--" + boundary;
				strBoundary += "\r\n";
				if (isNewAPI()) {
					strBoundary += "Content-Disposition: form-data; name=\"timestamp\"";
					strBoundary += "\r\n" + "\r\n";

					strBoundary += mTimeStamp;
					strBoundary += "\r\n";
					strBoundary += "--" + boundary;
					strBoundary += "\r\n";
				}
				strBoundary += "Content-Disposition: form-data; name=\"filename\"";
				strBoundary += "\r\n" + "\r\n";
				strBoundary += strName;
				strBoundary += "\r\n";

				strBoundary += "--" + boundary;
				strBoundary += "\r\n";

				strBoundary += "Content-Disposition: form-data; name=\"file\"; filename=\""
						+ strName + "\"";
				strBoundary += "\r\n";
				strBoundary += "Content-Type: application/octet-stream";
				strBoundary += "\r\n" + "\r\n";

				String endBoundary =new StringBuilder().append("\r\n").append("--").append(boundary).append("--").append("\r\n").toString();
				// Content-Length is header plus tail plus file size, as in the other upload.
				long lTotalLen = strBoundary.getBytes().length + endBoundary.getBytes().length;

				long total = mFile.length();
				lTotalLen += total;
				mHttpConn.setRequestProperty("Content-Length", Long.toString(lTotalLen));
				mHttpConn.setFixedLengthStreamingMode((int) lTotalLen);
				
				mHttpConn.connect();

				OutputStream oos = mHttpConn.getOutputStream();
				if (oos != null) {
					ds = new DataOutputStream(oos);
				}
				ds.writeBytes(strBoundary);
				bdin = new BufferedInputStream(new FileInputStream(strSourcePath), length);
				// Progress state is reset per file because these locals live outside the list
				// loop.
				oldPg = curPg = 0;
				sum = 0;
				while ((num = bdin.read(buffer)) != -1) {
					sum += num;
					// Double arithmetic gives the percentage; 256 KB of a 1 MB file gives 25.
					curPg = (int) (100.0 * sum / total);
					ds.write(buffer, 0, num);
					
					if (curPg != oldPg) {
						oldPg = curPg;
						publishProgress(new Integer[] { nID, oldPg });
						if(checkCancel(nID)) {
						    publishProgress(new Integer[]{nID, -100});
						    bCancel = true;
						    mArrayForCancel.remove(new Integer(nID));
						    break;
						}
					}
					// stop once a single read covered the whole file
					if(num >= total)
					    break;
				}
				
				// The CRLF ends the file part and the boundary with trailing "--" ends the body,
				// matching the endBoundary counted in Content-Length.
				ds.writeBytes("\r\n");
				ds.writeBytes(new StringBuilder().append("--").append(boundary).append("--").append("\r\n").toString());
				ds.flush();

				// Runs once; the response is logged, and a non-200 answer counts as an error.
				for (int i = 0; i < 1; i++) {
					try {
						int result_code = mHttpConn.getResponseCode();
						String result_msg = mHttpConn.getResponseMessage();
						Log.i("tag", "Drws.Upload server response code=" + result_code + " Result=" + result_msg);
						if (result_code != HttpURLConnection.HTTP_OK)
							bError = true;
					} catch (IOException e) {
						bError = true;
					}
					SystemClock.sleep(200);
				}
				bdin.close();
				ds.close();
			} catch (IOException e) {
				bError = true;
				Log.i("tag", "Server Exception1=" + e.getMessage());
			} finally {
				try {
				    SystemClock.sleep(200);
				    // 100 is published here only when the response was 200 and the file was not
				    // cancelled.
				    if(bError == false && bCancel == false)
				        publishProgress(new Integer[] { nID, 100});
				    if (ds != null) {
						ds.close();
						ds = null;
					}
					if (bdin != null) {
						bdin.close();
						bdin = null;
					}
					if (mHttpConn != null) {
						mHttpConn.disconnect();
						mHttpConn = null;
					}
					// Index 0 is removed, which matches the entry read at the top of the pass.
					m_fileList.remove(0);// remove the handled file path
				} catch (Exception e) {
					Log.i("tag", "Server Exception2=" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		// Clears pending cancel requests once the list is drained.
		mArrayForCancel.clear();
		return true;
	}
	
	/**
	 * Uploads each queued file through the two-argument doUploadByHttpURL until the list is empty
	 * or the task is cancelled.
	 */
	protected String doInBackground(String... url1) {
		// Holds the lock shared with DrwsDownload for the whole queue, so other code holding that
		// lock cannot run while uploads are in progress.
		synchronized (DrwsDownload.mutex) {
			String strUrl = url1[0];
			boolean flag = true;
			
		    while(!m_fileList.isEmpty() && !isCancelled()) {
		        DrwsFilePath filePath = m_fileList.get(0);
		        // The counter restarts for every file, so each file gets its own retry budget.
		        mRtyCnt = 0;
		        Log.i("tag", "doUploadByHttpURL name=" + filePath.getFileName());
                while(true) {
                    flag = doUploadByHttpURL(url1[0], filePath);
                    // A file is tried at most MAX_RETRY + 1 times: after the sixth failure mRtyCnt
                    // is 5 and the loop stops. Task cancellation or the upload forcing mRtyCnt to
                    // MAX_RETRY also stops retries.
                    if(flag == false && bTaskCancel == false && mRtyCnt < MAX_RETRY) {
                        Log.i("tag", "doUploadByHttpURL retry=" + mRtyCnt);
                        mRtyCnt++;
                        SystemClock.sleep(200);
                        continue;
                    }
                    break;
                }
                if(flag == true)
                    publishProgress(new Integer[]{filePath.getID(), 100});
                else
                    publishProgress(new Integer[]{filePath.getID(), -1});
                // Removal is by object, not by index.
                m_fileList.remove(filePath);
		    }
			mArrayForCancel.clear();
			return null;
		}
	}
	
	/**
	 * pg[0] is the file ID and pg[1] the value. 0 to 100 goes to progress, with 100 also firing
	 * taskCompleted. -100 reports "cancel" and -1 reports "upload file error"; other negatives are
	 * dropped.
	 */
	protected void onProgressUpdate(Integer... pg) {
		if(pg[1].intValue() >= 0) {
			mListener.progress(pg[0], pg[1]);
			if(pg[1].intValue() == 100)
				mListener.taskCompleted(pg[0], "", "");
		} else if(pg[1].intValue() == -100) {
		    mListener.error(pg[0].intValue(), "cancel");
		} else if(pg[1].intValue() == -1) {
		    mListener.error(pg[0].intValue(), "upload file error");
		}
	}
	
	@Override
	protected void onCancelled() {
	    bTaskCancel = true;
	    super.onCancelled();
	}
}
