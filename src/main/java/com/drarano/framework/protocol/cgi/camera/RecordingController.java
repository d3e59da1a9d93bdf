/*
 * Reads and changes the camera's SD-card recording settings through one recorder CGI path, each
 * call running on its own thread and reporting to a listener from that thread. A response is
 * parsed as XML with a SAX handler into an SDRecordSettings object, and a null record signals
 * failure. setSDcardRecordInfo also accepts a plain-text reply containing "ok" as success.
 * getSDcardRecordInfoEx parses the same XML into a generic map and reports through the inherited
 * mCmdResult.
 */
package com.drarano.framework.protocol.cgi.camera;

import com.drarano.framework.protocol.common.ICmdListener;
import com.drarano.framework.protocol.common.XmltoHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class RecordingController extends CameraBaseController {

	private static final String CMD_RECORDING = "/cgi/admin/recorder.cgi";

	private static RecordingController mInstance;

	private RecordingController() {
		TAG = "RecordingController";
	}

	public static RecordingController getInstance() {
		if (mInstance == null) {
			mInstance = new RecordingController();
		}
		return mInstance;
	}

	public void getSDcardRecordInfo(
			final OnSDcardRecordInfoListener onSDcardRecordInfoListener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String recorderStreamUrl = genCommandString(CMD_RECORDING);
					InputStream stream = getStream(recorderStreamUrl);
					SDRecordSettings record = parseSDRecord(stream);
					onSDcardRecordInfoListener.onSDcardRecordInfo(record);
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception from building the URL, opening the stream, parsing or the
					// listener itself is reported as a null record.
					onSDcardRecordInfoListener.onSDcardRecordInfo(null);
					LogError("getSDcardRecordInfo", e);
				}
			}

		}.start();

	}

	public void setSDcardRecordInfo(final String cmdString,
			final OnSDcardRecordInfoListener onSDcardRecordInfoListener) {
		new Thread() {
			@Override
			public void run() {
				// cmdString is appended after "?" without encoding, so it must already be a
				// well-formed query string.
				String strCMD = CMD_RECORDING + "?" + cmdString;
				try {
					String recorderStreamUrl = genCommandString(strCMD);
					InputStream stream = getStream(recorderStreamUrl);
					SDRecordSettings record = parseSDRecord(stream);
					if (record == null) {
						// When the reply does not parse as a settings record, the same URL is
						// requested a second time and read as text, so the command is sent twice;
						// an "ok" reply then yields an empty default record to signal success.
						String content = readInputStreamToString(getStream(recorderStreamUrl));
						// If readInputStreamToString returned null, this call throws and the
						// exception path reports null to the listener.
						if (content.contains("ok")) {
							record = new SDRecordSettings();
						}
					}
					onSDcardRecordInfoListener.onSDcardRecordInfo(record);
				} catch (Exception e) {
					e.printStackTrace();
					onSDcardRecordInfoListener.onSDcardRecordInfo(null);
					LogError("setSDcardRecordInfo", e);
				}
			}
		}.start();
	}

	private String readInputStreamToString(InputStream stream) {
		String result = null;
		StringBuffer sb = new StringBuffer();
		String line;
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(stream);
			BufferedReader r = new BufferedReader(new InputStreamReader(bis));
			while ((line = r.readLine()) != null) {
				// Lines are joined without any separator, so line breaks in the reply are lost.
				sb.append(line);
			}
			result = sb.toString();
		} catch (Exception e) {
			LogError("Error reading InputStream", e);
			result = null;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					LogError("Error closing InputStream", e);
				}
			}
		}
		return result;
	}

	public static interface OnRecordModeListener {
		public void onRecord(boolean action);
	}

	public static interface OnSDcardRecordInfoListener {
		public void onSDcardRecordInfo(SDRecordSettings record);
	}

	/**
	 * Returns null for null input and for any parser or handler error, so callers cannot tell a
	 * parse failure from a missing stream.
	 */
	public SDRecordSettings parseSDRecord(InputStream in) {
		if (in != null) {
			try {
				final SAXParserFactory sf = SAXParserFactory.newInstance();
				try {
					sf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					sf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (final Exception ignored) {
					// not every parser supports these features
				}
				final SAXParser sp = sf.newSAXParser();
				final SDRecordHandler handler = new SDRecordHandler();
				sp.parse(in, handler);
				return handler.getRecord();
			} catch (final Exception e) {
				LogError("parseSDRecord", e);
			}
		}
		return null;
	}
	
	public void getSDcardRecordInfoEx(final ICmdListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String recorderStreamUrl = genCommandString(CMD_RECORDING);
                    InputStream stream = getStream(recorderStreamUrl);
                    XmltoHashMap xmlTomap = new XmltoHashMap();
                    HashMap<String, Object> list = xmlTomap.getHashMap(stream);
                    // On success only responseData is set and on failure only responseMessage;
                    // this method does not reset the other field, so it keeps whatever an earlier
                    // call left in the shared result.
                    mCmdResult.responseData = list;
                } catch (final Exception e) {
                    mCmdResult.responseMessage = getErrorMessage(e);
                    e.printStackTrace();
                    LogError("getSDcardRecordInfoEx", e);
                }
                
                // The listener is optional; with null the result is stored in mCmdResult but never
                // delivered.
                if(listener != null){
                    listener.onCmdRcv(mCmdResult);
                }
            }
        }.start();
    }
}
