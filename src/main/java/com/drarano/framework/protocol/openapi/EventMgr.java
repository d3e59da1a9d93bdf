/*
 * Keeps a list of IEventOpenApi listeners and delivers each event code and payload to them in
 * registration order. Registration skips any listener that is already present by equals. Delivery
 * catches and logs each listener's exception, so the rest still receive the event.
 */
package com.drarano.framework.protocol.openapi;

import android.content.Context;

import com.drarano.framework.misc.log.L;

import java.util.ArrayList;
import java.util.List;

public class EventMgr implements IEventSubject {
	protected Context mCtx;
	private static final String TAG = "EventMgr";
	/**
	 * Static, so calling enableEventDispatch on any instance changes the value that every instance
	 * sees.
	 */
	public static boolean isActivity = true;
			
	// arraylist for all observer
	public List<IEventOpenApi> mObservers = new ArrayList<IEventOpenApi>();

	public EventMgr(Context context) {
		this.mCtx = context;
	}

	public EventMgr() {
	}

	public void enableEventDispatch(boolean isActivity) {
		EventMgr.isActivity = isActivity;
	}
	
	@Override
	public void regListener(IEventOpenApi observer) {
		try {
			boolean isFound = false;
			// A linear equals scan, so registering the same listener twice leaves one entry.
			for (IEventOpenApi typeTemp : mObservers) {
				if (typeTemp.equals(observer)) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				mObservers.add(observer);
			}
		} catch (Exception e) {
			L.e( TAG,
					"regListener (Exception)", e.getMessage());
		}
	}

	@Override
	public void removeListener(IEventOpenApi observer) {
		try {		
			// remove(Object) drops only the first equal entry, and regListener keeps entries
			// unique.
			int isFound = mObservers.indexOf(observer); 
			if (isFound >= 0) {
				mObservers.remove(observer);
			}
			
		} catch (Exception e) {
			L.e(TAG,
					"removeListener (Exception)", e.getMessage());
		}
	}

	@Override
	public void upateMsg(int eventType, Object data) {
		try {
			int i;
			for (i = 0; i < mObservers.size(); i++) {
				// Each listener has its own catch, so a failing listener is logged and the loop
				// moves on to the next index.
				try {
					mObservers.get(i).onOpenApiRcv(eventType,data);					
				} catch (Exception e) {
					e.printStackTrace();
						L.e(TAG,
								"upateMsg (Exception)",
								e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			L.e(TAG, "upateMsg (Exception)",
					e.getMessage());
		}
	}
	public enum EventMgrType {
		EVENT_TYPE_HNAP,
		EVENT_TYPE_OPENAPI,
		EVENT_TYPE_TUNNEL
	}

}
