/*
 * Bounded bitmap cache keyed by string. It holds soft references in a map and keeps the keys in
 * insertion order in a list, so the oldest key is always at index 0. Adding past nMaxSize entries
 * evicts that oldest key and recycles its bitmap.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageBufCtrl {
    int nMaxSize = 5;
    private HashMap<String, SoftReference<Bitmap>> mMemCache = new HashMap<String, SoftReference<Bitmap>>();
    private List<String> mMemArray = new ArrayList<String>();
    
    /**
     * Adding a key that is already present keeps its place and ignores the new bitmap. With
     * nMaxSize 5, adding a sixth distinct key makes the list 6 long, so the first key is evicted.
     */
    public void addBmpToMem(String key, Bitmap bitmap) {
        if (getBmpFromMem(key) == null) {
            SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
            mMemCache.put(key, softReference);
            mMemArray.add(key);
        }
        Log.i("tag", "addBmpToMem key=" + key);
        if (mMemArray.size() > nMaxSize) {
        	removeBmpFromMem(mMemArray.get(0));
        }
    }
    
    /**
     * Returns true even when the soft reference has been cleared by the garbage collector.
     */
    public boolean isContent(String key) {
    	return mMemCache.containsKey(key);
    }

    public void removeBmpFromMem(String key) {
    	if (key == null) {
    		return;
    	}
    	Log.i("tag", "removeBmpFromMem key=" + key);
        SoftReference<Bitmap> softReference = getBmpFromMem(key);
        if (softReference != null) {
            Bitmap bitmap = softReference.get();
            if (bitmap != null) {
                // After recycling, the bitmap can no longer be drawn by anyone still holding it.
                bitmap.recycle();
            }
            System.gc();
        }
        mMemCache.remove(key);
        mMemArray.remove(key);
    }
    
    /**
     * Puts the bitmap under one key under another, in the same place of the eviction order,
     * without recycling it.
     */
    public void moveBmpInMem(String from, String to) {
        SoftReference<Bitmap> softReference = mMemCache.remove(from);
        if (softReference != null) {
            mMemCache.put(to, softReference);
            // Swapping the key in place keeps the map and the order list in step.
            mMemArray.set(mMemArray.indexOf(from), to);
        }
    }

    public SoftReference<Bitmap> getBmpFromMem(String key) {
        return mMemCache.get(key);
    }
}
