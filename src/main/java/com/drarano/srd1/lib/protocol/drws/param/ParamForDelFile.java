/*
 * Arguments of a delete: volume, folder, and the names of the files there.
 */
package com.drarano.srd1.lib.protocol.drws.param;

import java.util.ArrayList;

public class ParamForDelFile {
	public String volid, path;
	public ArrayList<String> arrFileName;
}
