/*
 * Native binding taking year, month and day strings; the hnapkits library loads on class
 * initialization.
 */
package com.drarano.srd1.crossover.hnap;

public class HnapKits {
	public native void HnapSetTime(String year, String moth, String day);
	
	static{
        System.loadLibrary("hnapkits");
    }
}
