/*
 * Callbacks for progress by position and size, completion with key and result, and errors.
 */
package com.drarano.srd1.lib.protocol.drws;

public interface IDrwsListener {
	void progress(int a_nPos, int a_nSize);
	void taskCompleted(long a_nPos, String a_szKey, String a_szResult);
	
	/** 에러 발생 알림 */
	void error(int a_nPos, String a_szKey);
}
