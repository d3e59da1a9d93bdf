/*
 * Callbacks MyScrollView fires after a released edge drag, asking for previous or next content.
 */
package com.drarano.srd1.lib.ui.scroll;

public interface IMyScrollListener {
	public abstract void needRefreshPrev();
	public abstract void needRefreshNext();
}
