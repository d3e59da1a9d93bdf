/*
 * Looks up the public IP with CheckIP on a background thread while the calling thread polls for
 * the result. If the first lookup has not produced a dotted value within about five seconds, a
 * second lookup is started. getPublicIP blocks through both waits, then returns the first result
 * that passes isIP, preferring realIP1, or null.
 */
package com.drarano.srd1.app.shareport.flow.impl.dns;

import android.util.Log;

import com.drarano.srd1.lib.net.CheckIP;

public class DynServer implements IDNSrv {
	/**
	 * Written by the worker threads and read by the polling caller; both are reset to empty before
	 * each lookup.
	 */
	String realIP1 = "", realIP2 = "";

	private boolean isIP(String ip)
	{
		// Only counts dot-separated parts, so any four-part string such as "a.b.c.d" passes, while
		// an empty string splits to one part and fails.
		String[] str = ip.split("\\.");
		return str.length == 4 ? true : false;
	}

	void getLocalRealIPFromDYNServer()
    {
        realIP1 = "";
        realIP2 = "";

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					realIP1 = CheckIP.getRealIpAdr("http://checkip.dyndns.org", 10000);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		// Polls every 100 ms, and cnt adds up the sleep time, so the wait lasts at most 50 rounds,
		// about 5000 ms.
		int cnt = 0;
		try {
			while(!isIP(realIP1) && cnt < 5000)
			{
				Thread.sleep(100);
				cnt += 100;
			}
		} catch (Exception e) {
			Log.i("tag","Exception msg="+e.getMessage());
		}


		// The first thread is not stopped, so it may still succeed during the second wait. The
		// second lookup uses a 5000 timeout instead of 10000.
		if(!isIP(realIP1))
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						realIP2 = CheckIP.getRealIpAdr("http://checkip.dyndns.org", 5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		cnt = 0;
		try {
			// Ends as soon as either thread stores a four-part value, so the whole call blocks for
			// at most about ten seconds.
			while(!isIP(realIP1) && !isIP(realIP2) && cnt < 5000)
			{
				Thread.sleep(100);
				cnt += 100;
			}
		} catch (Exception e) {
			Log.i("tag","Exception msg="+e.getMessage());
		}
	}

	@Override
	public String getPublicIP() {
		String ip = null;
		getLocalRealIPFromDYNServer();
		if(isIP(realIP1) || isIP(realIP2))
		{
			ip = isIP(realIP1)?realIP1:realIP2;
			 Log.i("tag","getLocalRealIPFromDYNServer="+ip);
		}
		else
		{
			 Log.i("tag","getLocalRealIPFromDYNServer.(timeout)");
		}
		return ip;
	}

}
