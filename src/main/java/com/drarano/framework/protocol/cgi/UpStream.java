/*
 * Base for upload streams to a device: holds the target address, camera type and credentials, plus
 * the HttpEngine that subclasses open in connect and write to. Callers set ip and port, call
 * connect, write frames, then close.
 */
package com.drarano.framework.protocol.cgi;

import com.drarano.framework.protocol.common.HttpEngine;
import com.drarano.framework.protocol.entity.CameraType;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * 上行流基类
 *
 */
public abstract class UpStream {

    protected String mServerAddr;

    String ip;
    int port;

    private CameraType mCameraType;

    public void setIpPort(String ip, int port){
        this.ip = ip;
        this.port = port;
    }

    private  String account;
    private  String password;
    protected HttpEngine mHttp;
    protected OutputStream mOutputStream;

    /**
     * Subclasses call this first so that mServerAddr is ready before they build URLs.
     */
    public void connect() throws Exception {
        initServer();
    }

    public abstract void write(MediaFrame frame) throws Exception;

    public void write(byte[] data) throws Exception {

    }

    /**
     * Drops the buffer silently when no connection is open, for example after close.
     */
    public void write(ByteBuffer buff) throws Exception {
        if(mHttp != null){
            mHttp.getChannel().write(buff);

        }
    }


    /**
     * Clearing mHttp makes repeated close calls harmless.
     */
    public void close() {
        if (mHttp != null) {
            System.out.println("[upload] upstream close");
            mHttp.close();
            mHttp = null;
        }
    }

    public void initServer(){
        mServerAddr = ip+":"+port;
    }

    public HttpEngine getHttp(){
        return mHttp;
    }

    public void setCameraType(CameraType type) {
        mCameraType = type;
    }

    public CameraType getCameraType() {
        return mCameraType;
    }

    protected String getDeviceAccount(){
        return  account;
    }

    protected String getDevicePassword(){
        return password;
    }


}
