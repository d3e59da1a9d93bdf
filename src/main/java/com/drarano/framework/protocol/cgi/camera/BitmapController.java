/*
 * Fetches a JPEG snapshot from the camera as an Android Bitmap. getThumbnail tries the plain
 * snapshot path first and uses the digest path only when that yields no bitmap. convertBitmap
 * accepts a reply that is already a Bitmap, or decodes a non-empty byte array. getBitmap runs this
 * on a new thread and calls the success or fail callback on that thread.
 */
package com.drarano.framework.protocol.cgi.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapController extends CameraBaseController {

	protected final static String IPCAM_SNAPSHOT_API = "/image/jpeg.cgi";
	protected final static String IPCAM_SNAPSHOT_DIGEST_API = "/image2/jpeg.cgi";
	private static BitmapController mInstance = null;

	private BitmapController() {
		TAG = "BitmapController";
	}

	public static BitmapController getInstance() {
		if (mInstance == null) {
			mInstance = new BitmapController();
		}
		return mInstance;
	}
	
	public interface OnGetBitmap{
		public void GetBitmapSuccess(Bitmap bitmap);
		public void GetBitmapFail();
	}
	
	public void getBitmap(final OnGetBitmap getBitmap){
		new Thread(){
			public void run() {
				Bitmap bitMap = getThumbnail();
				if(bitMap!=null){
					getBitmap.GetBitmapSuccess(bitMap);
				}else{
					getBitmap.GetBitmapFail();
				}
				super.run();
			}
		}.start();
	}

	/**
	 * get thumbnail.
	 * 
	 * @return Bitmap
	 */
	public Bitmap getThumbnail() {
		Bitmap bmp=null;
		try {
			Object obj = sendCommand(IPCAM_SNAPSHOT_API, null, null, METHOD_GET);
			bmp = convertBitmap(obj);
			// A null reply or undecodable bytes both lead to the digest retry. An exception skips
			// the retry and the method returns null.
			if(bmp==null){
				obj = sendCommand(IPCAM_SNAPSHOT_DIGEST_API, null, null, METHOD_GET);
				bmp = convertBitmap(obj);
			}
		} catch (Exception e) {
			LogError("getThumbnail", e);
		}	
		return bmp;
	}

	private Bitmap convertBitmap(Object obj) {
		Bitmap bmp = null;
		try {
			if (obj != null && Bitmap.class.isInstance(obj)) {
				bmp = (Bitmap) obj;
			} else if (obj != null && byte[].class.isInstance(obj)) {
				byte[] buf = (byte[]) obj;
				if (buf.length > 0) {
					bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length);
				}
			}
		} catch (Exception e) {
		}

		return bmp;
	}
}
