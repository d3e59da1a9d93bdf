/*
 * Declares Java entry points whose bodies live in the native listfilter library, which the static
 * block loads when the class initializes.
 */
package com.drarano.srd1.crossover.filterctl;

public class FilterCtrl {
	public native boolean init(String rootPath, String authfilelogPath, String modelname, String ver, String vercfg);
	public native void close();
	public native boolean isNeedSyncTime(String filename);
	public native void syncFilterlist();
	public native boolean isFilterMode(String modename);
	public native boolean getImagePath(String path);
	
	static{
        System.loadLibrary("listfilter");
    }
}
