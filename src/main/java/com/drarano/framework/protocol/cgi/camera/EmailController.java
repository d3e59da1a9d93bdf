/*
 * Reads or writes a camera's e-mail settings in one of two ways, chosen by this class's own camera
 * type field. ALPHA cameras use a plain CGI request whose lines are parsed into a map. Other types
 * fetch an XML document that is parsed with EmailHandler, and a save is confirmed by scanning the
 * reply for an ok code. Every request runs on a new thread and reports only success or failure as
 * a boolean to the listener. The listener must not be null, because it is called without a check.
 */
package com.drarano.framework.protocol.cgi.camera;

import com.drarano.framework.protocol.entity.CameraType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

//==============================================
public class EmailController extends CameraBaseController {
    private static EmailController mInstance;
    /**
     * E-mail path for ALPHA cameras, used for both reading and writing.
     */
    private static final String GET_EMAIL_CGI_ALPHA = "/email.cgi";
    /**
     * E-mail path for every other camera type, used for both reading and writing.
     */
    private static final String GET_EMAIL_CGI = "/cgi/admin/adv_snapshot_cont.cgi";

    public interface OnEmailListener {
        void onEmail(boolean result);
    }

    private EmailController() {
        TAG = "EmailController";
    }

    /**
     * Declared here and set through the setCameraType override, so this class's choice of path
     * defaults to ALPHA until setCameraType is called on this instance.
     */
    private CameraType mCameraType = CameraType.ALPHA;

    @Override
    public void setCameraType(CameraType cameraType) {
        mCameraType = cameraType;
    }

    public static EmailController getInstance() {
        if (mInstance == null)
            mInstance = new EmailController();

        return mInstance;
    }

    public void getEmail(OnEmailListener onEmailListener) {
        if (mCameraType == CameraType.ALPHA)
            getCameraEmailInfoFor93x(GET_EMAIL_CGI_ALPHA, onEmailListener);
        else
            getCameraEmailInfoFor942(GET_EMAIL_CGI, onEmailListener);
    }

    /**
     * operationString is appended as a raw query. For example, "a=1" becomes
     * "/email.cgi?a=1&ConfigReboot=no" on ALPHA, or "/cgi/admin/adv_snapshot_cont.cgi?a=1" on
     * other types.
     */
    public void setEmail(String operationString, OnEmailListener onEmailListener) {
        if (mCameraType == CameraType.ALPHA)
            getCameraEmailInfoFor93x(GET_EMAIL_CGI_ALPHA + "?" + operationString + "&ConfigReboot=no", onEmailListener);
        else
            setCameraEmailInfoFor942(GET_EMAIL_CGI + "?" + operationString, onEmailListener);
    }

    private void setCameraEmailInfoFor942(final String operationString, final OnEmailListener onEmailListener) {
        new Thread() {
            public void run() {
                if (operationString == null) {
                    onEmailListener.onEmail(false);
                    return;
                }

                try {
                    // Sets the shared mBaseExInfo timeout to 20000 ms before the stream is opened,
                    // and the value stays set on that object afterwards.
                    mBaseExInfo.mTimeout = 20 * 1000; // set timeout
                    InputStream isPT = getStream(operationString);
                    boolean isResultOk = false;

                    // The reply is decoded as GBK and read to its end; one matching line anywhere
                    // in it is enough for success.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(isPT, "GBK"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        //code正常，解析成功，返回结果为true
                        if (line.contains("<code>ok</code>")) {
                            isResultOk = true;
                        }
                    }

                    if (isResultOk) {
                        onEmailListener.onEmail(true);
                    } else
                        onEmailListener.onEmail(false);
                } catch (Exception e) {
                    onEmailListener.onEmail(false);
                    e.printStackTrace();
                    LogError("setCameraEmailInfoFor942", e);
                }
            }
        }.start();
    }

    private void getCameraEmailInfoFor942(final String operationString, final OnEmailListener onEmailListener) {
        new Thread() {
            public void run() {
                if (operationString == null) {
                    onEmailListener.onEmail(false);
                    return;
                }

                try {
                    mBaseExInfo.mTimeout = 20 * 1000; // set timeout
                    InputStream isPT = getStream(operationString);
                    // Success means the XML parsed and contained a mail element, since
                    // EmailHandler creates its result only there; the parsed settings themselves
                    // are not passed to the listener.
                    CameraSettingEmail camera_email = parseEmail(isPT);
                    if (camera_email != null) {
                        onEmailListener.onEmail(true);
                    } else
                        onEmailListener.onEmail(false);
                } catch (Exception e) {
                    onEmailListener.onEmail(false);
                    e.printStackTrace();
                    LogError("getCameraEmailInfoFor942", e);
                }
            }
        }.start();
    }

    public void getCameraEmailInfoFor93x(final String operationString, final OnEmailListener onEmailListener) {
        new Thread() {
            public void run() {
                if (operationString == null) {
                    onEmailListener.onEmail(false);
                    return;
                }

                try {
                    // The reply content is not checked, so success only means the request and
                    // listToMap completed without throwing.
                    HashMap<String, String> ret = (HashMap<String, String>) listToMap(performHttpAction(operationString));
                    onEmailListener.onEmail(true);
                } catch (Exception e) {
                    onEmailListener.onEmail(false);
                    e.printStackTrace();
                    LogError("getCameraEmailInfoFor93x", e);
                }
            }
        }.start();
    }

    /**
     * Returns null when the stream is null or when parsing throws for any reason, so callers see a
     * single failure value.
     */
    private CameraSettingEmail parseEmail(InputStream in) {
        if (in != null) {
            try {
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                // the response comes from the device; do not resolve external entities
                saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser saxParser = saxParserFactory.newSAXParser();
                EmailHandler parser = new EmailHandler();
                saxParser.parse(in, parser);
                return parser.getEmailHandler();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
