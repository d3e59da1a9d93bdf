/*
 * Callback interface through which music playback reports its end, current position, buffering
 * percentage, total duration and errors.
 */
package com.drarano.srd1.app.shareport.ctrl;

public interface MusicDelegate {

	public void endPlay();				// 音乐播放结束
	public void seekPos(int Position);	// 播放时间
	public void bufferPos(int Percent);  // 播放缓冲
	public void durationOfMusic(int Maxposition);  // 设定该音乐播放
	public void err(int what, int extra);
}
