/*
 * Arguments of a rename: volume, folder, current and new file name.
 */
package com.drarano.srd1.lib.protocol.drws.param;

public class ParamForRenameFile {
	public String volid, path, fileName, dstFileName;
}
