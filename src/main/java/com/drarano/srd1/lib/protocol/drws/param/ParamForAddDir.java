/*
 * Arguments of an add-directory request: volume, parent path and new name.
 */
package com.drarano.srd1.lib.protocol.drws.param;

public class ParamForAddDir {
	public String volid, path, dirName;
}
