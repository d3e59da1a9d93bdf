/*
 * A DRWS protocol listener whose completion, progress and error callbacks all do nothing.
 */
package com.drarano.srd1.app.shareport.flow.impl;

import com.drarano.srd1.lib.protocol.drws.IDrwsListener;

class DrwsListener implements IDrwsListener {

	@Override
	public void taskCompleted(long id, String command, String event_data) {
	}

	@Override
	public void progress(int id, int progress) {
	}

	@Override
	public void error(int id, String message) {
	}

}
