/*
 * Arguments of a copy: source volume and folder, destination, and file names.
 */
package com.drarano.srd1.lib.protocol.drws.param;

import java.util.ArrayList;

public class ParamForCopyFile {
	public String volid, path, dstVolid, dstPath;
	public ArrayList<String> arrFileName;
}
