/*
 * Fetches the camera's stream information from one CGI path on a background thread and delivers it
 * through an ICmdListener, wrapped in the inherited mCmdResult object. A lazily created singleton
 * holds the controller.
 */
package com.drarano.framework.protocol.cgi.camera;

import com.drarano.framework.protocol.common.ICmdListener;

import java.util.Map;

public class VideoController extends CameraBaseController {
    private String CMD_STREAM_INFO = "/config/stream_info.cgi";


    private VideoController() {
        TAG = "VideoController";
    }

    private static VideoController mInstance;

    public static VideoController getInstance() {
        if (mInstance == null) {
            mInstance = new VideoController();
        }
        return mInstance;
    }


    /**
     * get Stream Information
     * @param listener
     */
    public void getStreamInfo(final ICmdListener listener){
        new Thread(){
            @Override
            public void run() {

                try {
                    Map<String,String> maps = listToMap(performHttpAction(CMD_STREAM_INFO));
                    // responseData is assigned only on success. After an exception, mCmdResult
                    // keeps whatever it already held.
                    mCmdResult.responseData = maps;

                } catch (Exception e) {
                    e.printStackTrace();
                    LogError("getStreamInfo", e);
                }

                // The listener is called on the worker thread after both success and failure,
                // always with the same mCmdResult object.
                if(listener != null)
                    listener.onCmdRcv(mCmdResult);
            }

            ;
        }.start();
    }

}
