/*
 * Opens a connection path to one device by running up to three attempts at once and reporting the
 * outcome to a single listener: LocalThread probes the device on its LAN address, RemoteThread
 * probes its public address, and RelayThread asks a signaling server for relay parameters and
 * drives TsaController to build a relay tunnel. createTunnel hands the current mTunnelIndex to
 * each thread, and stopTunnel increments that counter so threads from an older attempt stay
 * silent. A successful local or remote probe calls setConnType, which interrupts the slower
 * attempts; the relay thread joins the other two and claims the connection only if they did not.
 * Once a relay is ready, ListenTunnelStateThread polls once a second for keep-alive failures and
 * closed tunnels, and getTunnel maps a service type to the port to use on the chosen path.
 * stopTunnel releases relay keys on a background thread and stops the controller; an optional
 * multi-tunnel mode keeps a list of relay configs instead of one.
 */
package com.drarano.mydlink;

import com.drarano.mydlink.controller.TsaController;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.exception.DeviceNotReadyException;
import com.drarano.mydlink.exception.FailConnectRelayServerException;
import com.drarano.mydlink.exception.InvalidRelayIpException;
import com.drarano.mydlink.exception.MaxConnException;
import com.drarano.mydlink.exception.MsgNotSentException;
import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.ServerFullException;
import com.drarano.mydlink.exception.SocketException;
import com.drarano.mydlink.util.ConnectionMode;
import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlink.util.LogUtil;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SignalingApiHelper;
import com.drarano.mydlink.util.SystemConfig;
import com.drarano.signal.Encryption;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class TunnelWorker {

	/**
	 * Logged by newInstance, by the constructor and by each createTunnel call.
	 */
	public static final String TUNNEL_WORKER_VERSION = "1.4.1";

	/**
	 * Both probe timeouts are in milliseconds and serve as the connect and the read timeout of
	 * each info-page or service probe; RemoteThread uses the remote value and LocalThread the
	 * local one.
	 */
	public static final int CONNECTION_TIMEOUT_REMOTE = 3000; // ms
	public static final int CONNECTION_TIMEOUT_LOCAL = 3000; // ms
	public static final int RELAY_PROXY_PORT = 50000; 
	/**
	 * Loopback host that relayShareport pairs with the local port returned by the relay setup, so
	 * the shareport probe goes through the tunnel.
	 */
	public static final String RELAY_TUNNEL_CONN_IP = "127.0.0.1";

	// Format String
	public static final String SHAREPORT_HTTP_STRING_FORMAT = "http://%s:%d/dws/api/Login";
	/**
	 * Each format takes a host (%s) and a port (%d); the probe threads fill in the info.cgi
	 * formats, and the Login formats spell out the same path that tryShareport appends itself.
	 */
	public static final String SHAREPORT_HTTPS_STRING_FORMAT = "https://%s:%d/dws/api/Login";
	public static final String HTTP_INFO_CGI_STRING_FORMAT = "http://%s:%d/common/info.cgi";
	public static final String HTTPS_INFO_CGI_STRING_FORMAT = "https://%s:%d/common/info.cgi";

	// Default Port
	public static final int DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT = 5150;
	/**
	 * The playback port here and the live-view port above are fixed NVR ports: getLocalPort and
	 * getRelayPort return them for UPPLAY and UPVIEW, and LocalThread probes them directly, while
	 * the remote path reads the device's own upplay/upview ports.
	 */
	public static final int DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT = 5160;
	public static final int DEFAULT_DEVICE_LOCAL_HTTP_PORT = 80;
	public static final int DEFAULT_DEVICE_LOCAL_HTTPS_PORT = 443;
	public static final int DEFAULT_SHAREPORT_HTTP_PORT = 8181;
	public static final int DEFAULT_SHAREPORT_HTTPS_PORT = 4433;
	public static final int DEFAULT_SHAREPORT_CHECK_HTTP_PORT = 8182;
	public static final int DEFAULT_LIVEVIEW_HTTP_PORT = 8185;
	public static final int DEFAULT_LIVEVIEW_HTTPS_PORT = 8186;

	// TAG
	public static final String TAG = "TunnelWorker";
	public static final String SERVC_PROXY = "servc_proxy";
	/**
	 * Remembered connection mode per device, keyed by the device's number; the map passed to the
	 * constructor is stored, not copied, so the caller sees the relay modes that
	 * relayConnectByMode writes. createTunnel reads it to pick which probes to start and
	 * createRelayTunnelForCamera to pick the relay order; when it is null every mode is tried.
	 */
	private HashMap<Integer, ConnectionMode> m_lastConnMap;
	/**
	 * Signaling server base URL; the relay setup and, for sites other than two fixed domains,
	 * _release_key prefix their paths with it, so it should be set before createTunnel.
	 */
	private String mSevAddress;
	/**
	 * Attempt threads from the latest createTunnel call; each field stays null until its thread is
	 * first created and keeps pointing at the thread after it finishes, so cancelAllThreads and
	 * waitLocalAndRemote only null-check them.
	 */
	private ConnectThread mLocalConn;
	private ConnectThread mRemoteConn;
	private ConnectThread mRelayConn;
	/**
	 * Device of the current tunnel, set by createTunnel and read by the port lookups, the probes
	 * and stopTunnel; stopTunnel returns early while it is still null.
	 */
	private Device mDevice;
	private TsaController mController;
	private OnTunnelWorkerListener mListeners;
	/**
	 * Generation counter for tunnel attempts: createTunnel hands the current value to every thread
	 * it starts, stopTunnel increments it, and the attempt threads and the watcher compare their
	 * copy with it, so a stopped attempt does not report READY once the counter has moved.
	 */
	private int mTunnelIndex;
	private ListenTunnelStateThread mTunnelStateListenThread;

	/**
	 * Which path won: INIT while attempts run, then LOCAL, REMOTE or RELAY; only setConnType
	 * changes it, and getTunnel uses it to choose where a port comes from.
	 */
	private ConnType mConnType;
	/**
	 * Keep-alive failure threshold; ListenTunnelStateThread reports a relay error once the
	 * config's failed count is strictly greater, so with the default of 3 a count of 4 fires and 3
	 * does not.
	 */
	private int mRetryCount = 3;
	/**
	 * When set, each successful relay config is appended to the device's multi-tunnel list,
	 * RelayThread builds a second camera tunnel, and stopTunnel, key release and the watcher work
	 * on that list.
	 */
	private boolean isMultiTunnelEnabled = false ;

	/**
	 * Capability flags reported by the server.
	 */
	public static final int CAP_EXT_FIELD = 0x01;
	/**
	 * Each capability is one bit, tested against device.get_cap() with &; within this class only
	 * CAP_SSL_ENABLED, CAP_HTTP_TUNNEL and CAP_AUTH_REQUIRED are consulted.
	 */
	public static final int CAP_SSL_ENABLED = 0x02;
	public static final int CAP_ACCESS_KEY = 0x04;
	public static final int CAP_SECURE_CONN = 0x08;
	public static final int CAP_HTTP_TUNNEL = 0x10;
	public static final int CAP_RANDOM_ID = 0x20;
	public static final int CAP_RELAY_PORTS = 0x40;
	public static final int CAP_UDP_TUNNEL = 0x80;
	public static final int CAP_PROXY_V2 = 0x100;
	public static final int CAP_AUTH_REQUIRED = 0x200;
	public static final int CAP_REMOTE_LOGIN = 0x400;

	public static class TunnelInfo {
		public String host;
		public int port;

		public TunnelInfo(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}

	/**
	 * Service types are distinct bits, so device.getServcType() can combine several and the probe
	 * threads test each bit with &, while the port lookups and getTunnelServcTypeName expect one
	 * value. For example a mask of 2|32 = 34 makes LocalThread check the HTTP info page and then
	 * the shareport login page.
	 */
	public class TunnelServcType {
		public static final int TUNNEL_SERVC_TYPE_DEFAULT = 1;
		public static final int TUNNEL_SERVC_TYPE_HTTP = 2;
		public static final int TUNNEL_SERVC_TYPE_HTTPS = 4; 
		public static final int TUNNEL_SERVC_TYPE_UPPLAY = 16; 
		public static final int TUNNEL_SERVC_TYPE_UPVIEW = 8; 
		public static final int TUNNEL_SERVC_TYPE_SHAREPORT_HTTP = 32; 
		public static final int TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS = 64; 
		public static final int TUNNEL_SERVC_TYPE_SHAREPORT_CHECK = 512; 
		public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP = 128; 
		public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS = 256; 
	}

	public class TunnelUsedByType {
		public static final int TUNNEL_USED_BY_TYPE_STREAM = 0; 
		public static final int TUNNEL_USED_BY_TYPE_CONTROL = 1; 
	}

	/**
	 * Factory that logs the version and builds a worker around the shared last-mode map; the
	 * constructor then logs it once more.
	 */
	public static TunnelWorker newInstance(HashMap<Integer, ConnectionMode> LastModeMap ) {
		LogUtil.d(TAG, "TunnelWorker version: " + TUNNEL_WORKER_VERSION);
		return new TunnelWorker(LastModeMap);
	}

	/**
	 * Each worker owns its own TsaController; no device is set yet, so the port lookups and
	 * multi-tunnel helpers assume createTunnel has run first.
	 */
	public TunnelWorker(HashMap<Integer, ConnectionMode> mMap) {
		m_lastConnMap = mMap;
		mController = new TsaController();
		mListeners = null;
		mTunnelIndex = 0;
		mConnType = ConnType.INIT;
		LogUtil.d(TAG, "TunnelWorker version: " + TUNNEL_WORKER_VERSION);
	}

	/**
	 * Returns the relay-side local port for a service on one tunnel of a multi-tunnel setup: the
	 * device port from getRelayPort is registered with the controller under that tunnel's bid, and
	 * the mapped port is read back and stored in the config. With an mtNumber other than 1 or 2
	 * the unmapped device port is returned.
	 */
	public synchronized int getMultiTunnelFor(int servcType, int portIndex) {		
		SystemConfig temp_cfg;
		int port = 0;

		port = getRelayPort(servcType);

		// With a single tunnel portIndex is ignored and entry 0 is always used.
		if ( mDevice.getMtNumber() == 1 ) { /* the first tunnel is created */
			temp_cfg = mDevice.getMTSystemConfig().get(0);
			mController.tsa_add_dst_port(temp_cfg.getMyBid(), port, servcType);
			port = mController.tsa_get_port_mapping(temp_cfg.getMyBid(), port);
			// Stored as a string so printMultiTunnelInfo can log it next to the bid.
			temp_cfg.setMTRelayPort(new Integer(port).toString());
			LogUtil.d(TAG, "getMultiTunnelFor returned, port = " + port
					+ " getMyBid: " + temp_cfg.getMyBid());		
		} else if (mDevice.getMtNumber() == 2) { /* the 2nd tunnel is created */
			// portIndex selects the list entry here, so it must be a valid index into the
			// multi-tunnel list.
			temp_cfg = mDevice.getMTSystemConfig().get(portIndex);
			mController.tsa_add_dst_port(temp_cfg.getMyBid(), port, servcType);
			port = mController.tsa_get_port_mapping(temp_cfg.getMyBid(), port);
			temp_cfg.setMTRelayPort(new Integer(port).toString());
			LogUtil.d(TAG, "getMultiTunnelFor returned, port = " + port
					+ " getMyBid: " + temp_cfg.getMyBid());
		}

		return port;
	}

	/**
	 * Swaps the order of the two tunnels by moving the last one to the front.
	 */
	public synchronized void switchTunnel() {
		// Acts only with two tunnels, where moving the last entry to the front swaps them, e.g.
		// [A, B] becomes [B, A], so code reading entry 0 now gets the other tunnel.
		if (mDevice.getMtNumber() == 2) {
			// The cast requires getMTSystemConfig() to return a LinkedList; any other List type
			// throws ClassCastException.
			LinkedList<SystemConfig> list = (LinkedList<SystemConfig>) mDevice
					.getMTSystemConfig();
			SystemConfig removeFirst = list.removeLast();
			list.addFirst(removeFirst);
			printMultiTunnelInfo();
		}
	}

	/**
	 * print multi-tunnel information
	 */
	public synchronized void printMultiTunnelInfo() {

		// An mtNumber of 0 is logged as no tunnel without looking at the list, even if it holds
		// entries.
		if (mDevice.getMtNumber() == 0) { /* no tunnel */
			LogUtil.d(TAG, "printMultiTunnelInfo no any tunnel created now");
		} else {
			List<SystemConfig> list = mDevice.getMTSystemConfig();
			int index = 0;
			while (index < list.size()) {
				LogUtil.d(TAG, "printMultiTunnelInfo port index: "
						+ index + ", Mybid = " + list.get(index).getMyBid()
						+ ", MTRelayPort = " + list.get(index).getMTRelayPort());
				index++;
			}
		}
	}

	/**
	 * Runs under the worker's lock, the same one addTunnelWorkerListener and
	 * removeTunnelWorkerListener take, so the listener cannot be swapped during the call.
	 */
	private synchronized void onDeviceInfo(Device device) {
		if (mListeners != null) {
			mListeners.onDeviceInfo(device);
		}
	}

	/**
	 * Interrupts the attempts that lost to the newly set type: REMOTE stops the relay thread,
	 * LOCAL stops both remote and relay, and INIT or RELAY stop nothing. setConnType calls this
	 * inside a catch-all, so an exception here does not undo the type change.
	 */
	private void canncelThreads() {
		switch (connType()) {
		case REMOTE:
			mRelayConn.interrupt();
			break;
		case LOCAL:
			if (mRemoteConn != null) mRemoteConn.interrupt();
			mRelayConn.interrupt();
			break;
		default:
			break;
		}
	}

	/**
	 * Interrupts whichever attempt threads exist; interrupting a thread that has already finished
	 * has no effect, and any exception is ignored.
	 */
	public void cancelAllThreads() {
		try {
			if(mLocalConn != null) mLocalConn.interrupt();
			if(mRemoteConn != null) mRemoteConn.interrupt();
			if(mRelayConn != null) mRelayConn.interrupt();
		} catch (Exception e) { }
	}

	/**
	 * The type is set before the losers are interrupted, so an interrupted thread that checks
	 * connType() already sees the winner; synchronized together with connType() so all threads
	 * read a consistent value.
	 */
	private synchronized void setConnType(ConnType connType) {
		mConnType = connType;

		try {
			canncelThreads();
		} catch (Exception e) { }
	}

	public synchronized ConnType connType() {
		return mConnType;
	}

	/**
	 * Listener callbacks run on the calling thread while the worker's lock is held, so a listener
	 * that blocks also holds up every other synchronized method of this worker.
	 */
	private synchronized void onTunnelState(Device device, TunnelConnState state,
			TunnelConnType type, TunnelErrorCode code) {
		if (mListeners != null) {
			mListeners.onTunnelState(device, state, type, code);
		}
	}

	/*
	 * setting server address
	 */
	public void setSevAddress(String mSevAddress) {
		this.mSevAddress = mSevAddress;
	}

	public String getSevAddress() {
		return mSevAddress;
	}

	/*
	 * returns 0 for an unknown 'tunnelServcType'
	 */
	private int getLocalPort(int tunnelServcType) {
		// deviceInfo holds ports as strings: entry 0 is the local HTTP port and entry 1 the local
		// HTTPS port, and parseInt throws NumberFormatException if an entry is not a number;
		// DEFAULT and HTTP share the HTTP port.
		switch (tunnelServcType) {
		case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT:
		case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP:
			return Integer.parseInt(mDevice.getDeviceInfo()[0]);

		case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS:
			return Integer.parseInt(mDevice.getDeviceInfo()[1]);

		case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY:
			return DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT;

		case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW:
			return DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT;

		case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP:
			// The sharePort and liveView arrays are read as [local HTTP, local HTTPS, remote HTTP,
			// remote HTTPS], and spc as [local, remote].
			return mDevice.getSharePort()[0];

		case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS:
			return mDevice.getSharePort()[1];

		case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
			return mDevice.getLiveView()[0];

		case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
			return mDevice.getLiveView()[1];

		case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK:
			return mDevice.getSpc()[0];

		default:
			return 0;
		}

	}

	/**
	 * Remote counterpart of getLocalPort: deviceInfo entries 2 and 3, the remote halves of the
	 * sharePort and liveView arrays, entry 1 of spc, and the device's own upplay/upview ports
	 * instead of the fixed NVR ones; 0 for unknown types.
	 */
	private int getRemotePort(int tunnelServcType) {
		switch (tunnelServcType) {
		case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT:
		case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP:
			return Integer.parseInt(mDevice.getDeviceInfo()[2]);

		case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS:
			return Integer.parseInt(mDevice.getDeviceInfo()[3]);

		case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY:
			return mDevice.getUpplay();

		case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW:
			return mDevice.getUpview();

		case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP:
			return mDevice.getSharePort()[2];

		case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS:
			return mDevice.getSharePort()[3];

		case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
			return mDevice.getLiveView()[2];

		case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
			return mDevice.getLiveView()[3];

		case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK:
			return mDevice.getSpc()[1];

		default:
			return 0;
		}

	}

	/**
	 * Returns the device-side port that a relay tunnel forwards to; it matches getLocalPort case
	 * for case and is 0 for unknown types.
	 */
	public int getRelayPort(int tunnelServcType) {
		int port = 0;

		switch (tunnelServcType) {
		case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT:
			port = Integer.parseInt(mDevice.getDeviceInfo()[0]);
			break;

		case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP:
			port = Integer.parseInt(mDevice.getDeviceInfo()[0]);
			break;

		case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS:
			port = Integer.parseInt(mDevice.getDeviceInfo()[1]);
			break;

		case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY:
			port = DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT;
			break;

		case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW:
			port = DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT;
			break;

		case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP:
			port = mDevice.getSharePort()[0];
			break;

		case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS:
			port = mDevice.getSharePort()[1];
			break;

		case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
			port = mDevice.getLiveView()[0];
			break;

		case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
			port = mDevice.getLiveView()[1];
			break;

		case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK:
			port = mDevice.getSpc()[0];
			break;

		default:
			break;
		}

		return port;
	}

	/**
	 * Returns the port a client should use for a service on the winning path: the local or remote
	 * device port, or for a relay the local port that the controller maps to the device port.
	 * Before any path has won (INIT) it returns 0 without logging.
	 */
	public int getTunnel(int tunnelServcType) {
		int port = 0;

		Logers.d("getTunnel " + getTunnelServcTypeName(tunnelServcType));
		ConnType connType = connType();
		switch (connType) {
		case LOCAL:
			port = getLocalPort(tunnelServcType);
			break;

		case REMOTE:
			port = getRemotePort(tunnelServcType);
			break;

		case RELAY:
			port = getRelayPort(tunnelServcType);

			// Registers the device port under the single config's bid and reads back the mapping;
			// e.g. for HTTP with a local port entry "80" the controller's mapping of 80 is
			// returned.
			SystemConfig config = mDevice.getSystemConfig();
			mController.tsa_add_dst_port(config.getMyBid(), port, tunnelServcType);
			port = mController.tsa_get_port_mapping(config.getMyBid(), port);
			break;

		case INIT:
			return 0;
		}
		Logers.d(connType.name() + " " + getTunnelServcTypeName(tunnelServcType) + " " + port); 
		return port;
	}

	/**
	 * Starts a new attempt: resets the type to INIT, queries device info from the signaling
	 * server, notifies the listener, reports NOT_READY and starts the probe and relay threads. It
	 * returns right after starting them; results arrive later through onTunnelState.
	 */
	public void createTunnel(Device device) {
		// Resetting to INIT interrupts nothing, since canncelThreads ignores INIT; threads from an
		// older attempt are silenced by the generation check instead.
		setConnType(ConnType.INIT);
		mDevice = device;

		// Snapshot of the generation; if stopTunnel runs during queryDeviceInfo the counter moves
		// and the check below skips starting any thread.
		int tunnelIndex = mTunnelIndex;

		LogUtil.d(TAG, "TunnelWorker version: " + TUNNEL_WORKER_VERSION);
		LogUtil.d(TAG, "createTunnel: " + device.get_mydlinkno() + " tunnelIndex: "
				+ tunnelIndex);
		// Done before onDeviceInfo and before any thread starts, so the listener and the probes
		// see the device as it is after this query.
		SignalingApiHelper.queryDeviceInfo(mSevAddress, device);
		onDeviceInfo(device);

		if (tunnelIndex == mTunnelIndex) {
			ConnectionMode mode = null;
			onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_NOT_READY,
					TunnelConnType.TUNNEL_CONN_TYPE_UNKNOW,
					TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
			// With a remembered mode only the matching probe runs: LocalConnect starts just the
			// local probe, RemoteConnect just the remote one, and a relay mode starts both; the
			// relay thread starts in every case.
			if(m_lastConnMap != null) {
				mode = m_lastConnMap.get(device.get_mydlinkno());
				LogUtil.d(TAG,"The last connect mode is " + mode);
			}
			if(mode != null){
				switch (mode) {
				case LocalConnect:
					mLocalConn = new LocalThread(device, tunnelIndex);
					mLocalConn.start();

					break;
				case RemoteConnect:
					mRemoteConn = new RemoteThread(device, tunnelIndex);
					mRemoteConn.start();

					break;
				default:
					mLocalConn = new LocalThread(device, tunnelIndex);
					mRemoteConn = new RemoteThread(device, tunnelIndex);
					mLocalConn.start();
					mRemoteConn.start();
					break;
				}
				mRelayConn = new RelayThread(device, tunnelIndex);
				mRelayConn.start();
			} else {
			    // No map or no entry for this device: all three attempts run.
			    mLocalConn = new LocalThread(device, tunnelIndex);
	            mRemoteConn = new RemoteThread(device, tunnelIndex);
	            mRelayConn = new RelayThread(device, tunnelIndex);
	            mLocalConn.start();
	            mRemoteConn.start();
	            mRelayConn.start();
			}
		} else {
			LogUtil.d(TAG, "user canneled. tunnelIndex: " + tunnelIndex + " newIndex: " + mTunnelIndex);
		}
	}
	
	/**
	 * Starts only the thread for the requested path, so there is no race between paths; UNKNOW and
	 * MAX start nothing. A relay thread started here still joins whatever threads the local and
	 * remote fields hold.
	 */
	public void createTunnel(Device device, TunnelConnType tunnelType) {
		setConnType(ConnType.INIT);
		mDevice = device;

		int tunnelIndex = mTunnelIndex;

		LogUtil.d(TAG, "TunnelWorker version: " + TUNNEL_WORKER_VERSION);
		LogUtil.d(TAG, "createTunnel: " + device.get_mydlinkno() + " tunnelIndex: "
				+ tunnelIndex);
		SignalingApiHelper.queryDeviceInfo(mSevAddress, device);
		onDeviceInfo(device);

		if (tunnelIndex == mTunnelIndex) {
			onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_NOT_READY,
					TunnelConnType.TUNNEL_CONN_TYPE_UNKNOW,
					TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);

			switch (tunnelType) {
			case TUNNEL_CONN_TYPE_LOCAL:
				mLocalConn = new LocalThread(device, tunnelIndex);
				mLocalConn.start();
				break;
			case TUNNEL_CONN_TYPE_REMOTE:
				mRemoteConn = new RemoteThread(device, tunnelIndex);
				mRemoteConn.start();
				break;
			case TUNNEL_CONN_TYPE_RELAY:
				mRelayConn = new RelayThread(device, tunnelIndex);
				mRelayConn.start();
				break;
			default:
				break;
			}
		} else {
			LogUtil.d(TAG, "user canneled. tunnelIndex: " + tunnelIndex + " newIndex: " + mTunnelIndex);
		}
	}
	
	/**
	 * Reports CLOSED to the listener when the watcher is still running or was never started.
	 */
	public void stopTunnel(){
	    stopTunnel(true);
	}

	/**
	 * Tears down the current attempt: increments the generation, interrupts the attempt threads,
	 * releases relay keys in the background, stops the controller and clears the multi-tunnel
	 * list. With isClosed false, as the relay thread passes on failure, no CLOSED event is sent,
	 * so the caller can report its own error instead.
	 */
	public void stopTunnel(boolean isClosed) {
		// Incremented first, so threads that check the generation after this point see a stale
		// index before they are even interrupted.
		mTunnelIndex++;
		cancelAllThreads();
		boolean isListeningThreadRunning = true;
		// Before the first createTunnel there is nothing else to stop.
		if(mDevice == null) {
			return;
		}
		LogUtil.d(TAG, "stopTunnel: mydlinkno: "
				+ mDevice.get_mydlinkno());
		// Key release runs on its own thread; this call only starts it and returns.
		closeXstuntAndRelay(mDevice);
		Logers.d("Success stop and terminate all the tunnel and set the tas state to idle");
		// Stops the controller's work for the single config's bid, terminates the controller as a
		// whole and resets the keep-alive failure count, so a later tunnel starts from zero.
		SystemConfig config = mDevice.getSystemConfig();
		if(config != null) {
			mController.tsa_stop(config.getMyBid());
			mController.tsa_terminate();
			config.resetFailedCount();
		}
		
		// In multi-tunnel mode the list is cleared and mtNumber set to 0 right away, which is why
		// closeXstuntAndRelay copies the list before returning.
		if(isMultiTunnelEnabled()) {
			List<SystemConfig> systemConfigs = mDevice.getMTSystemConfig();
			if(systemConfigs != null) {
				systemConfigs.clear();
				mDevice.setMtNumber(0);
			}
			if(config != null) {
				config.resetFailedCount();
			}
		}
		
		// If the watcher has already stopped on its own (after reporting CLOSED, on a stale
		// generation or on an exception), the CLOSED event below is skipped; a running watcher is
		// told to leave its loop.
		if(mTunnelStateListenThread != null){
			isListeningThreadRunning = mTunnelStateListenThread.getRuningState();
			Logers.d("The tunnel listen state thread running state is " + isListeningThreadRunning);
			if(isListeningThreadRunning){
				mTunnelStateListenThread.setState(false);
			}
		}
		// With no watcher the flag keeps its initial true, so CLOSED is sent whenever isClosed is
		// set.
		if(isClosed&&isListeningThreadRunning){
		    onTunnelState(mDevice,TunnelConnState.TUNNEL_CONN_STATE_CLOSED,TunnelConnType.TUNNEL_CONN_TYPE_RELAY, TunnelErrorCode.TUNNEL_ERROR_CODE_UNKNOWN);
		}
	}

	/**
	 * Releases relay keys either for every multi-tunnel config or for the single config. In
	 * multi-tunnel mode an entry is removed from the device list only after its release succeeds,
	 * and SUCCESS comes back only when all were released; a null list counts as SUCCESS and so
	 * does an empty one (0 of 0).
	 */
	private String release_key(Device dev) {
		if (isMultiTunnelEnabled()) {
			List<SystemConfig> MTSystemConfig = mDevice.getMTSystemConfig();
			if (MTSystemConfig == null) {
				return "SUCCESS";
			}

			int deleteCount = 0;
			int index = 0, size = MTSystemConfig.size();
			LogUtil.d(TAG,
					"delete from MTSystemConfig for tunnel size: " + size);
			if (size > 0) {
				// Walks from the end so removing an entry never shifts one still to be visited;
				// e.g. with [A, B], B is tried first and removing it leaves A at index 0.
				for (index = size - 1; index >= 0; index--) {
					String ret = _release_key(dev, MTSystemConfig.get(index));
					if (ret != null && ret.startsWith("SUCCESS")) {
						LogUtil.d(TAG,
								"delete from MTSystemConfig for tunnel: "
										+ index);
						mDevice.deleteMTSystemConfig(mDevice
								.getMTSystemConfig().get(index));
						LogUtil.d(TAG, "release key for tunnel " + index
								+ " successfully");
						deleteCount++;
					}
				}
			}

			return ((deleteCount == size) ? "SUCCESS" : "FAILURE");
		} else {
			// Single mode returns the server's reply as it is, or null when there is no config or
			// the request fails.
			return _release_key(dev, dev.getSystemConfig());
		}
	}

	/**
	 * release key to the relay server
	 */
	private String _release_key(Device dev, SystemConfig config) {
		// Sends one key-release request for a config's bid and peer id and returns the response
		// body, or null when the config is null, the status is not 200, there is no body or an I/O
		// error occurs; callers treat a body starting with SUCCESS as released.
		LogUtil.d(TAG, "release key");
		if (config == null) {
			return null;
		}
		String ret;
		String releaseKey_url;
		// Two fixed sites are reached directly by host name; any other site goes through the
		// signaling server address with a longer path.
		if (dev.get_site().contains("mydlink.com")
				|| dev.get_site().contains("mydlink.net.cn")) {
			releaseKey_url = "http://" + dev.get_site()
					+ "/tssmc.php?bid=" + config.getMyBid() + "&did="
					+ config.getPeerId();
		} else {
			releaseKey_url = mSevAddress
					+ "/8D/tssm/tssmc.php?bid=" + config.getMyBid() + "&did="
					+ config.getPeerId();
		}
		DefaultHttpClient httpClient = HttpClientHelper
				.getClient(releaseKey_url);
		// Five-second connect and read timeouts bound each attempt, and the client is shut down in
		// finally on every path, including the early returns.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
		LogUtil.d(TAG, "releaseKey_url = " + releaseKey_url);
		HttpGet httpGet = new HttpGet(releaseKey_url);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			LogUtil.d(TAG, "statusCode = " + statusCode);
			if (statusCode != 200) {
				return null;
			}
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return null;
			}
			ret = EntityUtils.toString(entity);
			return ret;
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Releases relay keys off the calling thread, trying up to five times until a reply starts
	 * with SUCCESS; an exception ends the retries.
	 */
	private synchronized void closeXstuntAndRelay(final Device dev) {
		// The multi-tunnel list is copied here because stopTunnel clears the device's list right
		// after this call returns, before the background thread reads it. In single mode the copy
		// is null and release_key reads the device's config at the time it runs.
		final List<SystemConfig> mtConfigs = (isMultiTunnelEnabled() && dev.getMTSystemConfig() != null)
				? new LinkedList<SystemConfig>(dev.getMTSystemConfig()) : null;
		new Thread() {
			public void run() {
				String ret = null;
				try {
					// retry up to 5 times in case the release fails
					int count = 0;
					// Tries follow one another with no pause; e.g. three FAILURE replies followed
					// by SUCCESS stop after the fourth try.
					while (count < 5) {
						ret = (mtConfigs != null) ? releaseKeys(dev, mtConfigs) : release_key(dev);
						if (ret != null && ret.startsWith("SUCCESS")) {
							LogUtil.d(TAG, "release key successfully");
							break;
						} else {
							LogUtil.d(TAG, "cuntinue release key()");
							count++;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	/**
	 * Releases keys for the copied configs, dropping each one that succeeds, so a retry from
	 * closeXstuntAndRelay only resends those still held; SUCCESS once the copy is empty. Goes
	 * backwards for the same index-shift reason as release_key.
	 */
	private String releaseKeys(Device dev, List<SystemConfig> configs) {
		for (int index = configs.size() - 1; index >= 0; index--) {
			String ret = _release_key(dev, configs.get(index));
			if (ret != null && ret.startsWith("SUCCESS")) {
				configs.remove(index);
			}
		}
		return configs.isEmpty() ? "SUCCESS" : "FAILURE";
	}

	/**
	 * Extracts a MAC from an info page: finds the first "macaddr" (or, failing that, "Macaddr"),
	 * skips the key and one separator character, takes the next 17 characters and removes the
	 * colons.
	 */
	private String getMacAddress(String input) {
		String macKey = "macaddr";
		int macIndex = input.indexOf(macKey);
		if (macIndex == -1) {
			macIndex = input.indexOf(macKey.replaceFirst("m", "M"));
		}

		// E.g. for "macaddr=00:11:22:33:44:55" the key starts at index 0, so characters 8 to 24
		// are taken and the result is "001122334455"; text too short for that throws
		// StringIndexOutOfBoundsException, which getMacAddressByIp catches.
		int start = macIndex + 8;
		int length = 17;
		String mac = input.substring(start, start + length);
		// remove characters ':'
		mac = mac.replaceAll(":", "");

		return mac;
	}

	/**
	 * GETs an info page with the given timeout for both connect and read, and returns the
	 * colon-free MAC it contains for the probe threads to compare case-insensitively with
	 * device.get_mac(). When the request itself throws, the result stays null and the threads
	 * treat the probe as failed.
	 */
	protected String getMacAddressByIp(String script, int timeout) {
		String result = null;
		int connectionTimeout = timeout;
		int socketTimeout = timeout;
		HttpGet httpGet = new HttpGet(script);
		DefaultHttpClient httpClient = HttpClientHelper.getClient(script);

		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(),
				socketTimeout);
		// Stale checking makes the client test a pooled connection before reusing it.
		HttpConnectionParams.setStaleCheckingEnabled(httpClient.getParams(),
				true);

		try {
			result = HttpClientHelper.getString(httpClient, httpGet);
			LogUtil.d(TAG, "" + result);
			result = getMacAddress(result);

			LogUtil.d(TAG, "MAC = " + result);

		} catch (NetAccessException e) {
			e.printStackTrace();
		} catch (ResponseNot200Exception e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ResponseIsEmptyException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * True when the page answers with a body and no exception; the content itself is not checked.
	 */
	protected boolean checkLiveViewByIp(String script, int timeout) {
		boolean result = true;
		int connectionTimeout = timeout;
		int socketTimeout = timeout;
		HttpGet httpGet = new HttpGet(script);
		DefaultHttpClient httpClient = HttpClientHelper.getClient(script);

		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(),
				socketTimeout);
		HttpConnectionParams.setStaleCheckingEnabled(httpClient.getParams(),
				true);

		try {
			result = true;
			String temp = HttpClientHelper.getString(httpClient, httpGet);
			LogUtil.d(TAG, "" + temp);

		} catch (NetAccessException e) {
			result = false;
			e.printStackTrace();
		} catch (ResponseNot200Exception e) {
			result = false;
			e.printStackTrace();
		} catch (SocketException e) {
			result = false;
			e.printStackTrace();
		} catch (ResponseIsEmptyException e) {
			result = false;
			e.printStackTrace();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * True only when the page body contains one of two marker strings; a failed request, a null
	 * body or a body with neither marker gives false.
	 */
	protected boolean checkUpplayOrUpviewByIp(String script, int timeout) {
		boolean result = true;
		int connectionTimeout = timeout;
		int socketTimeout = timeout;
		HttpGet httpGet = new HttpGet(script);
		DefaultHttpClient httpClient = HttpClientHelper.getClient(script);

		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(),
				socketTimeout);
		HttpConnectionParams.setStaleCheckingEnabled(httpClient.getParams(),
				true);

		try {
			String temp = HttpClientHelper.getString(httpClient, httpGet);
			LogUtil.d(TAG, "" + temp);
			if (temp == null) {
				result = false;
			} else {
				if (temp.contains("NUSP") || temp.contains("NUPP")) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch (NetAccessException e) {
			result = false;
			e.printStackTrace();
		} catch (ResponseNot200Exception e) {
			result = false;
			e.printStackTrace();
		} catch (SocketException e) {
			result = false;
			e.printStackTrace();
		} catch (ResponseIsEmptyException e) {
			result = false;
			e.printStackTrace();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Drops the first and last character, e.g. the element abc wrapped in double quotes becomes
	 * abc; an element shorter than two characters throws StringIndexOutOfBoundsException.
	 */
	private String chat(String str) {
		return str.substring(1, str.length() - 1);
	}

	/**
	 * Builds a relay tunnel for a router or NAS: asks the server for relay parameters with a
	 * signed, encoded query, stores them in a new SystemConfig, tries up to three relay variants
	 * through the controller and returns the local port of the tunnel. Returns -1 when the reply
	 * is missing or malformed and throws for the server's error replies.
	 */
	private int createRelayTunnelForRouter(String sevAddress, Device device)
			throws NetAccessException, ResponseNot200Exception,
			SocketException, ResponseIsEmptyException, MaxConnException,
			InvalidRelayIpException,
			DeviceNotReadyException {
		String url;
		int number = device.get_mydlinkno();
		int cap = device.get_cap();
		if (device.get_site().contains("mydlink.com")
				|| device.get_site().contains("mydlink.net.cn")) {
			url = "http://" + device.get_site() + "/tssmw.php";
		} else {
	        url = sevAddress + "/8D/tssm/tssmw.php";

		}
		LogUtil.d(TAG, "try relay router url is " + url);
		// The query carries the device number, a fixed policy of 2 and the capability bits; the
		// signature is computed over exactly this text before the s= field is appended, and then
		// the whole query is encoded.
		String content = String.format("no=%s&policy=2&caps=%d", number, cap);

		String signature = SignalingApiHelper.getSignature(device.get_interface(), content);
		
		Encryption encryption = new Encryption();
		content = String.format("%s&s=%s", content, signature);
		content = encryption.encodeMessage(content);
		url = url + "?" + content;

		DefaultHttpClient httpClient = HttpClientHelper.getClient(url);
		HttpGet httpGet = new HttpGet(url);
		
		// Fifteen-second connect and read timeouts for the parameter request.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
	    HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);

		String ret = HttpClientHelper.getString(httpClient, httpGet);
		ret = encryption.decodeMessage(ret);
		
		if (ret == null) {
			return -1;
		}
		// Error replies are recognised by prefix: -1 raises MaxConnException, -2
		// InvalidRelayIpException and -3 DeviceNotReadyException.
		if (ret.startsWith("-1")) {
			throw new MaxConnException();
		} else if (ret.startsWith("-2")) {
			throw new InvalidRelayIpException("-2");
		} else if (ret.startsWith("-3")) {
			throw new DeviceNotReadyException("-3");
		}

		// A valid reply is a bracketed list: the text between the first character and the first
		// ']' is split on commas, and chat strips the character around each element.
		int endIndex = ret.indexOf("]");
		if (endIndex == -1) {
			LogUtil.d(TAG, "error = " + ret);
			return -1;
		}

		ret = ret.substring(1, endIndex);
		LogUtil.d(TAG, ret);

		String[] results = ret.split(",");
		for (int i = 0; i < results.length; i++) {
			results[i] = chat(results[i]);
			LogUtil.d(TAG, results[i]);
		}

		// Field layout: 0 and 1 are the two XStunt servers, 2 the relay server, 3 the peer id and
		// 4 this client's bid. With exactly 8 fields, 5 and 6 are the relay ports and 7 the auth
		// token; with 6 or 7 fields the ports default to 443/80 and field 5 is the token; with 5
		// the ports default and there is no token; fewer gives -1.
		endIndex = results.length;
		String mydlinkno = null;
		String myBid = null;
		String authToken = null ;
		RelayPort relayPort = null;
		if (endIndex > 5) {
			if (8 == endIndex) {
				relayPort = new RelayPort(Integer.parseInt(results[5]),
						Integer.parseInt(results[6]));
				authToken = results[7] ;
			} else {
				relayPort = new RelayPort(443, 80);
				authToken = results[5] ;
			}	
			mydlinkno = results[3];
			myBid = results[4];
		} else if (endIndex == 5) {
			relayPort = new RelayPort(443, 80);
			mydlinkno = results[3];
			myBid = results[4];
		} else {
			return -1;
		}

		SystemConfig config = new SystemConfig();
		config.setXStuntServerIp1(results[0]);
		config.setXStuntServerIp2(results[1]);
		config.setRelayServerIp(results[2]);
		config.setPeerId(mydlinkno);
		config.setMyBid(myBid);
		config.setRelayPort(relayPort);
		device.setSystemConfig(config);
		config.setDevice(device);
		config.setServAddr(mSevAddress);
		// The access key and auth token are attached only when the device reports
		// CAP_AUTH_REQUIRED; after a 5-field reply the token stays null.
		if( (device.get_cap() & CAP_AUTH_REQUIRED) != 0 ) {
			config.setAccessKey(device.get_interface());
			config.setAuthToken(authToken);
			LogUtil.d( TAG, "Auth Key and Auth Token set");
		}
		
		LogUtil.d( TAG, "try legacy relay (2047/2048)");
		
		// First try: feed the server addresses and reply ports to the controller, and only if that
		// returns 0 stop any session under this bid and connect; 0 is the success value
		// throughout.
		int result = mController.tsa_input(results[0], results[1], results[2], relayPort);
		config.setUseHttpTunnel(false);
		
		if(result == 0) {
			config.setRelayPort( relayPort );
			mController.tsa_stop( myBid ); 
			result = mController.tsa_client_connect(config, device.get_cap(), device );
		}
		
		LogUtil.d( TAG, "legacy relay (2047/2048) ret = " + result);
		
		// Second try, only after a failure and only when the device has CAP_HTTP_TUNNEL: the same
		// config switched to the HTTP tunnel and connected again without a new tsa_input.
		if( (result != 0) && ((device.get_cap() & CAP_HTTP_TUNNEL) != 0)) {
			LogUtil.d( TAG, "try httptunnel");
			config.setUseHttpTunnel(true);
			mController.tsa_stop( myBid ); 
			result = mController.tsa_client_connect(config, device.get_cap(), device );
			
			LogUtil.d( TAG, "http tunnel ret = " + result);
		}
		
		// Last try with ports 443/80 over the plain relay; its status is logged, and the outcome
		// is read from tsa_get_result below.
		if( result != 0 ) {
			LogUtil.d( TAG, "legacy relay (443/80)");
			
			RelayPort rp = new RelayPort(443, 80);
			config.setUseHttpTunnel(false);
			
			mController.tsa_stop( myBid ); 
			
			int ret2 = mController.tsa_input(results[0], results[1], results[2], rp);
			if(ret2 == 0)
			{
				config.setRelayPort( rp );
				ret2 = mController.tsa_client_connect(config, device.get_cap(), device );
			}
			
			LogUtil.d( TAG, "legacy relay (443/80) ret = " + ret2);
		}
		
		// Waits up to one second on the config's monitor, returning early if anything notifies it,
		// before the controller is asked for the result; wait needs the monitor held, hence the
		// block.
		synchronized (config) {
			try {
				config.wait(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		
		// The result is a comma-separated string whose second field is the local tunnel port or
		// -1; e.g. a second field of 50001 makes this method return 50001.
		ret = mController.tsa_get_result(config.getMyBid(), device.getDeviceInfo());
		Logers.d("== Setup XStunt Result ==" + ret);
		results = ret.split(",");
		LogUtil.d(TAG, "result is " + ret);
		if ("-1".equals(results[1])) {
			throw new NetAccessException("127.0.0.1" + ":" + results[1]);
		}
		// The port is also recorded through RelayPort's static setter.
		RelayPort.setRelayport(results[1]);
		int port = Integer.parseInt(results[1]);
		// For a shareport service the login page is probed through the new tunnel on the loopback
		// address; the probe result is only logged and does not change the return value.
		if (device.getServcType() == TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP
				|| device.getServcType() == TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS) {
			LogUtil.d(TAG, "try relayShareport result is " + relayShareport(device, port));
		}
		return port;
	}

	/**
	 * Camera and other non-router devices: fetches relay parameters, tries relay modes in an order
	 * chosen from the remembered mode and returns the tunnel's local port from tsa_get_result,
	 * throwing NetAccessException when it is negative.
	 */
	private int createRelayTunnelForCamera(String sevAddr, Device device)
			throws NetAccessException, ResponseNot200Exception,
			SocketException, ResponseIsEmptyException, MaxConnException,
			InvalidRelayIpException,
			DeviceNotReadyException, FailConnectRelayServerException,
			ServerFullException, MsgNotSentException {
		RelayPort defaultRelayPort = null;
		SystemConfig config = null;
		String[] results;
		int result = -1;
		String ret;
		// The array follows the same layout as the router reply, as relayConnectByMode reads it:
		// servers at 0 to 2, peer id at 3, bid at 4 and optional ports at 5 and 6.
		results = SignalingApiHelper.getRelayParams(sevAddr, device);
		if (results.length > 5) {
			defaultRelayPort = new RelayPort(Integer.parseInt(results[5]),
					Integer.parseInt(results[6]));
		} else {
			defaultRelayPort = new RelayPort(2047, 2048);
		}
		// A null device or map leaves mode null, which selects the full sequence below.
		ConnectionMode mode = null ;
		if(device != null && m_lastConnMap != null){
			int id = device.get_mydlinkno() ;
			mode = m_lastConnMap.get(id) ;
		}
		LogUtil.d(TAG, "The last connect mode is -------------" + mode + "-----------------");
		// With no remembered relay mode, the fallback order is 2047/2048 (or the server's ports), then
		// the HTTP tunnel if CAP_HTTP_TUNNEL is set, then 443/80. Each retry fetches fresh relay
		// parameters and a fresh SystemConfig. Every failed try releases its key on the server.
		if(null == mode || mode == ConnectionMode.LocalConnect || mode == ConnectionMode.RemoteConnect) {
		    config = new SystemConfig();
            result = relayConnectByMode(ConnectionMode.Legacy20472048, config, results, device) ;
            if(0 == result) {
                Logers.d("---------------------Use 2047/2048 connect successfully-------------------------");
            } else {
                _release_key(device, config);
            }
            if( (result != 0) && (device.get_cap() & CAP_HTTP_TUNNEL) != 0 ) {
                results = SignalingApiHelper.getRelayParams(sevAddr, device); //Requery the relay param from server 
                config = new SystemConfig();
                result =  relayConnectByMode(ConnectionMode.HttpTunnel, config, results, device) ;
                if(0 == result) {
                    Logers.d("---------------------Use http tunnel connect successfully-------------------------");
                } else {
                    _release_key(device, config);
                }
            }
            if(result != 0) {
                results = SignalingApiHelper.getRelayParams(sevAddr, device); //Requery the relay param from server
                config = new SystemConfig();
                result = relayConnectByMode(ConnectionMode.Legacy44380, config, results, device) ;
                if(0 == result) {
                    Logers.d("---------------------Use 443/80 connect successfully-------------------------");
                } else {
                    _release_key(device, config);
                }
            }
		} else {
		    // A remembered relay mode is tried first and the others follow in a fixed order;
		    // unlike the full sequence, every try here reuses one config and the first parameter
		    // set, and no key is released between tries.
		    config = new SystemConfig();
		    switch(mode) {
            // E.g. a remembered Legacy44380 tries 443/80, then 2047/2048, then the HTTP tunnel if
            // CAP_HTTP_TUNNEL is set; the status of that last call is not stored, and
            // tsa_get_result below decides the outcome.
            case Legacy44380:
                result = relayConnectByMode(mode, config, results, device) ;
                if(result != 0) {
                    result =relayConnectByMode(ConnectionMode.Legacy20472048, config, results, device) ;
                    if( (result != 0) && (device.get_cap() & CAP_HTTP_TUNNEL) != 0 )
                        relayConnectByMode(ConnectionMode.HttpTunnel, config, results, device) ;
                }
                break;
            case Legacy20472048:
                result = relayConnectByMode(mode, config, results, device) ;
                if( (result != 0) && (device.get_cap() & CAP_HTTP_TUNNEL) != 0 )
                    result =relayConnectByMode(ConnectionMode.HttpTunnel, config, results, device) ;
                if(result != 0)
                    relayConnectByMode(ConnectionMode.Legacy44380, config, results, device) ;
                break;
            case HttpTunnel:
                result = relayConnectByMode(mode, config, results, device) ;
                if (result != 0) {
                    result = relayConnectByMode(ConnectionMode.Legacy20472048, config, results, device) ;
                }
                if(result != 0) {
                    relayConnectByMode(ConnectionMode.Legacy44380, config, results, device) ;
                }
                break;
            default:
                break;
            }
		}
		
		// Gives the controller up to one second, less if the config is notified, before the result
		// is read.
		synchronized (config) {
            try {
                config.wait(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            
            config = config ;
        }
        
        // Reads the result under the bid of the latest parameter fetch, since results may have
        // been replaced by a re-query; e.g. a second field of -1 throws NetAccessException
        // carrying that value.
        ret = mController.tsa_get_result(results[4], device.getDeviceInfo());
        Logers.d("== Setup XStunt Result == " + ret);
        results = ret.split(",");
        if (Integer.valueOf(results[1]) < 0) {
            throw new NetAccessException("127.0.0.1" + ":" + results[1]);
        }
        
        RelayPort.setRelayport(results[1]);
        return Integer.parseInt(results[1]);
	}

	/**
	 * Fills config from one parameter set, makes it the device's current config and runs one relay
	 * variant through the controller, returning its status (0 on success, -1 for null input). On
	 * success the mode is remembered and, in multi-tunnel mode, the config is appended to the
	 * device's list.
	 */
	private int relayConnectByMode(ConnectionMode mode, SystemConfig config, final String[] results, Device device) {
	    int ret = 0;
	    if(results == null || device == null) {
	        return -1;
	    }
	    final long old = System.currentTimeMillis(); //For Debug 
        String stunSer1 = results[0];
        String stunSer2 = results[1];
        String relaySer = results[2];
        String myBid = results[4];
        
        
        config.setXStuntServerIp1(stunSer1);
        config.setXStuntServerIp2(stunSer2);
        config.setRelayServerIp(relaySer);
        config.setPeerId(results[3]);
        config.setMyBid(myBid);
        config.setRelayPort(null);
        config.setUseHttpTunnel(false);
        config.setDevice(device);
        config.setServAddr(mSevAddress);
        // The device points at this config before the attempt starts, so after failed fallbacks it
        // refers to the last config tried.
        device.setSystemConfig(config);
        RelayPort defaultRelayPort = null ;
        
        switch (mode) {
        case Legacy20472048:
            // Ports come from fields 5 and 6 when the server sent them, else 2047/2048; tsa_input
            // must return 0 before the session under this bid is stopped and the connect is made.
            if (results.length > 5) {
                defaultRelayPort = new RelayPort(Integer.parseInt(results[5]), Integer.parseInt(results[6]));
            } else {
                defaultRelayPort = new RelayPort(2047, 2048);
            }
            LogUtil.d(TAG, "try legacy relay (2047/2048)");
            ret = mController.tsa_input(stunSer1, stunSer2, relaySer, defaultRelayPort);
            if( 0 == ret){
                config.setRelayPort( defaultRelayPort );
                mController.tsa_stop(myBid); 
                ret = mController.tsa_client_connect(config, device.get_cap(), device );
            } 
            LogUtil.d(TAG, "try legacy relay (2047/2048) ret = " + ret);
            LogUtil.d(TAG, "[timer]2047/2048 consume time is : " + (System.currentTimeMillis() - old) );
            break;
        // The HTTP tunnel skips tsa_input and connects with ports 443/80 and the tunnel flag set.
        case HttpTunnel:
            LogUtil.d(TAG, "try http tunnel");
            config.setUseHttpTunnel(true);
            defaultRelayPort = new RelayPort(443, 80) ;
            config.setRelayPort( defaultRelayPort );
            mController.tsa_stop(myBid); 
            ret = mController.tsa_client_connect(config, device.get_cap(), device );
            LogUtil.d(TAG, "http tunnel ret = " + ret);
            LogUtil.d(TAG, "[timer]httptunnel consume time is : " + (System.currentTimeMillis() - old) );
            break;
        // This branch stops the session first, then feeds the server input, and connects only if
        // that input returned 0.
        case Legacy44380:
            LogUtil.d(TAG, "try legacy relay (443/80)");
            defaultRelayPort = new RelayPort(443, 80);
            mController.tsa_stop(myBid); 
            ret = mController.tsa_input(stunSer1, stunSer2, relaySer, defaultRelayPort);
            if( 0 == ret){
                config.setRelayPort(defaultRelayPort);
                ret = mController.tsa_client_connect(config, device.get_cap(), device );
            }
            LogUtil.d(TAG, "try legacy relay (443/80) ret = " + ret);
            LogUtil.d(TAG, "[timer]443/80 consume time is : " + (System.currentTimeMillis() - old) );
            break;
        default:
            break;
        }
        if(0 == ret) {
            int id = device.get_mydlinkno() ;
            // Not recorded once a local or remote probe has set the type, so a relay mode does not
            // replace the map entry in that case.
            if(m_lastConnMap != null && mConnType != ConnType.LOCAL && mConnType != ConnType.REMOTE)
                m_lastConnMap.put(id, mode) ; 
            // Each successful relay adds one entry; the camera relay handler counts these entries
            // to decide when to report READY.
            if(isMultiTunnelEnabled) {
                device.addMTSystemConfig(config);
            }
        }
        return ret;
	}

	/**
	 * Holds one listener; adding replaces any previous one.
	 */
	public synchronized void addTunnelWorkerListener(OnTunnelWorkerListener listener) {
		mListeners = listener;
	}

	/**
	 * Clears the listener whatever argument is passed.
	 */
	public synchronized void removeTunnelWorkerListener(OnTunnelWorkerListener listener) {
		mListeners = null;
	}

	public boolean tryShareport(String url) {
		url += "/dws/api/Login";
		LogUtil.d(TAG, "shareport: " + url);
		DefaultHttpClient httpClient = HttpClientHelper.getClient(url);
		HttpGet httpGet = new HttpGet(url);
		try {
			String ret = HttpClientHelper.getString(httpClient, httpGet);
			LogUtil.d(TAG,ret);
			return true;
		} catch (NetAccessException e) {
			e.printStackTrace();
		} catch (ResponseNot200Exception e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ResponseIsEmptyException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Callbacks arrive on the probe, relay and watcher threads as well as on the thread that calls
	 * createTunnel or stopTunnel.
	 */
	public interface OnTunnelWorkerListener {
		public void onDeviceInfo(Device device);

		public void onTunnelState(Device device, TunnelConnState state,
				TunnelConnType type, TunnelErrorCode code);
	}

	public static enum TunnelConnType {
		TUNNEL_CONN_TYPE_UNKNOW, TUNNEL_CONN_TYPE_LOCAL,  TUNNEL_CONN_TYPE_REMOTE, TUNNEL_CONN_TYPE_RELAY, TUNNEL_CONN_TYPE_MAX
	}

	public static enum TunnelErrorCode {
		TUNNEL_ERROR_CODE_NO_ERROR, 
		TUNNEL_ERROR_CODE_INTERNAL_ERROR, 
		TUNNEL_ERROR_CODE_CONNECT_TIMEOUT, 
		TUNNEL_ERROR_CODE_MAX_USERS, 
		TUNNEL_ERROR_CODE_RELAY_SERVER_FULL, 
		TUNNEL_ERROR_CODE_DEVICE_NOT_READY, 
		TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT, 
		TUNNEL_ERROR_CODE_MAC_MISSMATCH,
		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER, 
		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT, 
		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_Establish_Fail, 
		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1, 
		TUNNEL_ERROR_CODE_FOR_CLEAN,
		TUNNEL_ERROR_CODE_UNKNOWN,
		
	}

	public static enum TunnelConnState {
		TUNNEL_CONN_STATE_RELAY_ERROR, 
		TUNNEL_CONN_STATE_INTERNAL_ERROR, 
		TUNNEL_CONN_STATE_NOT_READY, 
		TUNNEL_CONN_STATE_READY, 
		TUNNEL_CONN_STATE_CLOSED
	}

	/**
	 * INIT while attempts run; the other values name the path that won.
	 */
	public static enum ConnType {
		INIT, LOCAL, REMOTE, RELAY
	}

	/**
	 * Base for the attempt threads: each keeps the device and the generation it was started for,
	 * compared with mTunnelIndex before reporting.
	 */
	private abstract class ConnectThread extends Thread {
		protected Device device;
		protected int tunnelIndex;

		public ConnectThread(Device device, int tunnelIndex) {
			this.device = device;
			this.tunnelIndex = tunnelIndex;
		}
	}

	/**
	 * Creates the relay tunnel, then waits for the local and remote attempts to finish.
	 */
	
	private class RelayThread extends ConnectThread {
		public RelayThread(Device device, int tunnelIndex) {
			super(device, tunnelIndex);
		}

		/**
		 * Joins the local and remote threads so the relay outcome is judged only after both probes
		 * have finished; an interrupt while joining is caught and the wait moves on.
		 */
		private void waitLocalAndRemote() {
			Logers.d("wait for local");
			if (mLocalConn != null) {
				try {
					mLocalConn.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Logers.d("wait for remote");
			if (mRemoteConn != null) {
				try {
					mRemoteConn.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			// Routers and NAS devices use the single-request router path; every other type uses
			// the camera path, and in multi-tunnel mode a second camera tunnel is built five
			// seconds after the first.
			if (device.get_device_type() == Device.DeviceType.ROUTER_DEVICE || device.get_device_type() == Device.DeviceType.NAS_DEVICE) {
				LogUtil.d(TAG, "create relay tunnel for router");
				runCreateRelayTunnelForRouter( mSevAddress, device);
			} else {
				runCreateRelayTunnelForCamera( mSevAddress, device);
				if(isMultiTunnelEnabled) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					LogUtil.d(TAG, "create 2nd relay tunnel for camera");
					runCreateRelayTunnelForCamera( mSevAddress, device);
				}
			}
		}

		/**
		 * Runs the router setup, turns its outcome into an error code, waits for the probes and
		 * then either claims RELAY and starts the watcher, or tears the attempt down and reports
		 * RELAY_ERROR.
		 */
		private void runCreateRelayTunnelForRouter(String sevAddr, Device device) {
			int result = 0;

			TunnelErrorCode error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;
			try {
				LogUtil.d(TAG, "create relay tunnel for router");
				result = createRelayTunnelForRouter(mSevAddress, device);
				// -1 (missing or malformed reply) is reported as a connect timeout.
				if (-1 == result) {
					LogUtil.d(TAG, "port -1");
					error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
				}
			} catch (NetAccessException e) {
				e.printStackTrace();
				LogUtil.d(TAG, "NetAccessException");
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} catch (ResponseNot200Exception e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT;
			} catch (SocketException e) {
				e.printStackTrace();
				LogUtil.d(TAG, "SocketException");
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} catch (ResponseIsEmptyException e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_Establish_Fail;
			} catch (MaxConnException e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS;
			} catch (InvalidRelayIpException e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1;
			} catch (DeviceNotReadyException e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY;
			} catch (Exception e) {
				// any other failure keeps the current error code
			}

			LogUtil.d(TAG, "The error code is " + error_code + "is interrupted is "+isInterrupted());
			waitLocalAndRemote();
			Logers.d("Conn type = " + connType().name());
			// interrupted() also clears this thread's interrupt flag; an interrupted relay thread
			// ends here without reporting.
			if (!interrupted()) {
				// Claimed only with no error, a current generation and a type still INIT, that is
				// when neither probe has won.
				if (TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR == error_code
						&& tunnelIndex == mTunnelIndex
						&& connType() == ConnType.INIT && !isInterrupted()) {
					setConnType(ConnType.RELAY);
					onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_READY,
							TunnelConnType.TUNNEL_CONN_TYPE_RELAY, error_code);
					mTunnelStateListenThread = new ListenTunnelStateThread(tunnelIndex);
					mTunnelStateListenThread.setState(true);
					mTunnelStateListenThread.start();
				} else {
					LogUtil.d(TAG, "tunnelindex " + (tunnelIndex == mTunnelIndex));
					// Any other outcome ends in stopTunnel(false), which increments the generation
					// and releases keys without sending CLOSED; RELAY_ERROR follows only when no
					// probe has set LOCAL or REMOTE.
					stopTunnel(false);
					if (connType() == ConnType.INIT) {
						onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_RELAY_ERROR,
								TunnelConnType.TUNNEL_CONN_TYPE_RELAY, error_code);
					}
				}
			}
		}

		/**
		 * Camera counterpart of the router handler with three more exception mappings; in
		 * multi-tunnel mode it runs twice, once per tunnel.
		 */
		private void runCreateRelayTunnelForCamera(String sevAddr, Device device) {
			int result = 0;

			TunnelErrorCode error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;
			try {
				LogUtil.d(TAG, "create relay tunnel for camera");
				result = createRelayTunnelForCamera(mSevAddress, device);
				if (-1 == result) {
					LogUtil.d(TAG, "port -1");
					error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
				}
			} catch (NetAccessException e) {
				e.printStackTrace();
				LogUtil.d(TAG, "NetAccessException");
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} catch (ResponseNot200Exception e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT;
			} catch (SocketException e) {
				e.printStackTrace();
				LogUtil.d(TAG, "SocketException");
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} catch (ResponseIsEmptyException e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_Establish_Fail;
			} catch (MaxConnException e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS;
			} catch (InvalidRelayIpException e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1;
			} catch (DeviceNotReadyException e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY;
			} catch (FailConnectRelayServerException e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER;
			} catch (ServerFullException e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL;
			} catch (MsgNotSentException e) {
				e.printStackTrace();
				error_code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT;
			} catch (Exception e) {
				// any other failure keeps the current error code
			}

			LogUtil.d(TAG, "The error code is " + error_code + " is interrupted is "+isInterrupted());
			waitLocalAndRemote();
			Logers.d("Conn type = " + connType().name());
			if (!interrupted()) {
				//The general operation for both of one tunnel and dual tunnel

				if (TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR == error_code
						&& tunnelIndex == mTunnelIndex
						&& connType() != ConnType.LOCAL && connType() != ConnType.REMOTE
						&& !isInterrupted()) {
					// Unlike the router path a type already RELAY is accepted, which the second
					// tunnel in multi-tunnel mode needs because the first run has set it.
					setConnType(ConnType.RELAY);
					if (mDevice.getMTSystemConfig() != null) {
						LogUtil.d(TAG,
								"mDevice.getMTSystemConfig().size() = "
										+ mDevice.getMTSystemConfig().size());

						// Any size other than 1 reports READY, and a null list skips the report
						// entirely.
						if (mDevice.getMTSystemConfig().size() == 1) {
							/* only the first tunnel is up: do not report ready yet */
							LogUtil.d(TAG, "The first tunnel is OK++++++++++");
						} else {
							/* 2 tunnels: both are created */
							LogUtil.d(TAG, "The 2nd tunnel is OK++++++++++++, then to get stream");
							onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_READY,
									TunnelConnType.TUNNEL_CONN_TYPE_RELAY, error_code);

						}
					}
					
					// Started after each successful run; in multi-tunnel mode the field ends up
					// holding the thread from the second run.
					mTunnelStateListenThread = new ListenTunnelStateThread(tunnelIndex);
					mTunnelStateListenThread.setState(true);
					mTunnelStateListenThread.start();
				} else {
					LogUtil.d(TAG, "tunnelindex " + (tunnelIndex == mTunnelIndex));
					stopTunnel(false);
					if (connType() == ConnType.INIT) {
						onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_RELAY_ERROR,
								TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
								error_code);
					}
				}
			} else {
			    LogUtil.d(TAG, "The thread is interrupted");
			}
		}
	}

	/**
	 * Checks every service bit of the device against its public address in a fixed order and
	 * returns silently at the first failure; only when all checks pass and the generation is
	 * current does it set REMOTE, which interrupts the relay thread, and report READY.
	 */
	private class RemoteThread extends ConnectThread {
		public RemoteThread(Device device, int tunnelIndex) {
			super(device, tunnelIndex);
		}

		@Override
		public void run() {

			// For DEFAULT the HTTP info page must show the device's MAC; remote ports come from
			// deviceInfo entries 2 and 3.
			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT) > 0) {
				String info_cgi = null;
				String temp_IP = null;

				info_cgi = String.format(HTTP_INFO_CGI_STRING_FORMAT,
						mDevice.get_upnp_ip(), Integer.parseInt(mDevice.getDeviceInfo()[2]));
				temp_IP = getMacAddressByIp(info_cgi,
						CONNECTION_TIMEOUT_REMOTE);
				if (temp_IP != null && !"".equals(temp_IP)) {
					if (temp_IP.toUpperCase().equals(device.get_mac().toUpperCase() )) {

						// For the default service, the HTTPS info page
						// must also report the same MAC.
						if ((device.get_cap() & CAP_SSL_ENABLED) > 0) {
							temp_IP = null;
							info_cgi = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
									mDevice.get_upnp_ip(), Integer.parseInt(mDevice.getDeviceInfo()[3]));
							temp_IP = getMacAddressByIp(info_cgi,
									CONNECTION_TIMEOUT_REMOTE);

							if (temp_IP != null && !"".equals(temp_IP)) {
								if (!temp_IP.toUpperCase().equals(device.get_mac().toUpperCase())) {
									return;
								}
							} else {
								return;
							}
						}
					} else {
						return;
					}
				} else {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_HTTP) > 0) {
				String info_cgi = null;
				String temp_IP = null;
				info_cgi = String.format(HTTP_INFO_CGI_STRING_FORMAT,
						mDevice.get_upnp_ip(), Integer.parseInt(mDevice.getDeviceInfo()[2]));
				temp_IP = getMacAddressByIp(info_cgi,
						CONNECTION_TIMEOUT_REMOTE);
				if (temp_IP != null && !"".equals(temp_IP)) {
					if (!temp_IP.toUpperCase().equals(device.get_mac().toUpperCase() )) {
						return;
					}
				} else {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS) > 0) {
				String info_cgi = null;
				String temp_IP = null;

				info_cgi = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
						mDevice.get_upnp_ip(), Integer.parseInt(mDevice.getDeviceInfo()[3]));
				temp_IP = getMacAddressByIp(info_cgi,
						CONNECTION_TIMEOUT_REMOTE);
				if (temp_IP != null && !"".equals(temp_IP)) {
					if (!temp_IP.toUpperCase().equals(device.get_mac().toUpperCase()) ) {
						return;
					}
				} else {
					return;
				}
			}

			// Upplay and upview are checked on the device's own remote ports for the marker
			// strings, not for a MAC.
			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY) > 0) {
				String checkUpplayOrUpviewUtl = String.format(
						HTTP_INFO_CGI_STRING_FORMAT, mDevice.get_upnp_ip(),
						mDevice.getUpplay());
				if (!checkUpplayOrUpviewByIp(checkUpplayOrUpviewUtl,
						CONNECTION_TIMEOUT_REMOTE)) {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW) > 0) {
				String checkUpplayOrUpviewUtl = String.format(
						HTTP_INFO_CGI_STRING_FORMAT, mDevice.get_upnp_ip(),
						mDevice.getUpview());
				if (!checkUpplayOrUpviewByIp(checkUpplayOrUpviewUtl,
						CONNECTION_TIMEOUT_REMOTE)) {
					return;
				}
			}

			// Shareport checks only need the login page to answer with a body.
			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP) > 0) {
				if (!remoteShareport(device, false)) {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS) > 0) {
				if (!remoteShareport(device, true)) {
					return;
				}
			}

			// The shareport check reads a MAC over HTTPS from the remote entry of spc.
			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK) > 0) {
				String info_cgi = null;
				String temp_IP = null;

				info_cgi = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
						mDevice.get_upnp_ip(), mDevice.getSpc()[1]);
				temp_IP = getMacAddressByIp(info_cgi,
						CONNECTION_TIMEOUT_REMOTE);
				if (temp_IP != null && !"".equals(temp_IP)) {
					if (!temp_IP.toUpperCase().equals(device.get_mac().toUpperCase()) ) {
						return;
					}
				} else {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP) > 0) {
				String checkLiveViewUtl = String.format(
						HTTP_INFO_CGI_STRING_FORMAT, mDevice.get_upnp_ip(),
						mDevice.getLiveView()[2]);
				if (!checkLiveViewByIp(checkLiveViewUtl,
						CONNECTION_TIMEOUT_REMOTE)) {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS) > 0) {
				String checkLiveViewUtl = String.format(
						HTTPS_INFO_CGI_STRING_FORMAT, mDevice.get_upnp_ip(),
						mDevice.getLiveView()[3]);
				if (!checkLiveViewByIp(checkLiveViewUtl,
						CONNECTION_TIMEOUT_REMOTE)) {
					return;
				}
			}

			// A failed check never reports anything, so in that case the relay thread's outcome
			// decides; a stale generation also stays silent.
			if (tunnelIndex == mTunnelIndex) {
				setConnType(ConnType.REMOTE);
				onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_READY,
						TunnelConnType.TUNNEL_CONN_TYPE_REMOTE,
						TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
			}
		}
	}

	/**
	 * Same checks as RemoteThread against the LAN address with deviceInfo entries 0 and 1 and the
	 * local halves of the port arrays; success sets LOCAL, which interrupts both the remote and
	 * the relay threads.
	 */
	private class LocalThread extends ConnectThread {
		public LocalThread(Device device, int tunnelIndex) {
			super(device, tunnelIndex);
		}

		@Override
		public void run() {

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT) > 0) {
				String info_cgi = null;
				String temp_IP = null;

				info_cgi = String.format(HTTP_INFO_CGI_STRING_FORMAT,
						mDevice.get_local_ip(),
						Integer.parseInt(mDevice.getDeviceInfo()[0]));
				temp_IP = getMacAddressByIp(info_cgi,
						CONNECTION_TIMEOUT_LOCAL);
				if (temp_IP != null && !"".equals(temp_IP)) {
					if (temp_IP.toUpperCase().equals(device.get_mac().toUpperCase() )) {

						if ((device.get_cap() & CAP_SSL_ENABLED) > 0) {
							temp_IP = null;
							info_cgi = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
									mDevice.get_local_ip(), Integer.parseInt(mDevice.getDeviceInfo()[1]));
							temp_IP = getMacAddressByIp(info_cgi,
									CONNECTION_TIMEOUT_LOCAL);

							if (temp_IP != null && !"".equals(temp_IP)) {
								if (!temp_IP.toUpperCase().equals(device.get_mac().toUpperCase())) {
									return;
								}
							} else {
								return;
							}
						}
					} else {
						return;
					}
				} else {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_HTTP) > 0) {
				String info_cgi = null;
				String temp_IP = null;
				info_cgi = String.format(HTTP_INFO_CGI_STRING_FORMAT,
						mDevice.get_local_ip(), Integer.parseInt(mDevice.getDeviceInfo()[0]));
				temp_IP = getMacAddressByIp(info_cgi,
						CONNECTION_TIMEOUT_LOCAL);
				if (temp_IP != null && !"".equals(temp_IP)) {
					if (!temp_IP.toUpperCase().equals(device.get_mac().toUpperCase() )) {
						return;
					}
				} else {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS) > 0) {
				String info_cgi = null;
				String temp_IP = null;

				info_cgi = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
						mDevice.get_local_ip(), Integer.parseInt(mDevice.getDeviceInfo()[1]));
				temp_IP = getMacAddressByIp(info_cgi,
						CONNECTION_TIMEOUT_LOCAL);
				if (temp_IP != null && !"".equals(temp_IP)) {
					if (!temp_IP.toUpperCase().equals(device.get_mac().toUpperCase() )) {
						return;
					}
				} else {
					return;
				}
			}

			// Upplay and upview use the fixed NVR ports rather than ports reported by the device.
			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY) > 0) {
				String checkUpplayUtl = String.format(
						HTTP_INFO_CGI_STRING_FORMAT, mDevice.get_local_ip(),
						DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT);
				if (!checkUpplayOrUpviewByIp(checkUpplayUtl,
						CONNECTION_TIMEOUT_LOCAL)) {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW) > 0) {
				String checkUpviewUtl = String.format(
						HTTP_INFO_CGI_STRING_FORMAT, mDevice.get_local_ip(),
						DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT);
				if (!checkUpplayOrUpviewByIp(checkUpviewUtl,
						CONNECTION_TIMEOUT_LOCAL)) {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP) > 0) {
				if (!localShareport(device, false)) {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS) > 0) {
				if (!localShareport(device, true)) {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK) > 0) {
				String info_cgi = null;
				String temp_IP = null;

				info_cgi = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
						mDevice.get_local_ip(), mDevice.getSpc()[0]);
				temp_IP = getMacAddressByIp(info_cgi,
						CONNECTION_TIMEOUT_LOCAL);
				if (temp_IP != null && !"".equals(temp_IP)) {
					if (!temp_IP.toUpperCase().equals(device.get_mac().toUpperCase()) ) {
						return;
					}
				} else {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP) > 0) {
				String checkLiveViewUtl = String.format(
						HTTP_INFO_CGI_STRING_FORMAT, mDevice.get_local_ip(),
						mDevice.getLiveView()[0]);
				if (!checkLiveViewByIp(checkLiveViewUtl,
						CONNECTION_TIMEOUT_LOCAL)) {
					return;
				}
			}

			if ((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS) > 0) {
				String checkLiveViewUtl = String.format(
						HTTPS_INFO_CGI_STRING_FORMAT, mDevice.get_local_ip(),
						mDevice.getLiveView()[1]);
				if (!checkLiveViewByIp(checkLiveViewUtl,
						CONNECTION_TIMEOUT_LOCAL)) {
					return;
				}
			}

			// Runs even if the remote probe has already reported READY; setConnType then changes
			// REMOTE to LOCAL and a second READY is sent.
			if (tunnelIndex == mTunnelIndex) {
				setConnType(ConnType.LOCAL);
				onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_READY,
						TunnelConnType.TUNNEL_CONN_TYPE_LOCAL,
						TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
			}
		}
	}

	/**
	 * Builds the LAN shareport base URL from entry 0 (HTTP) or 1 (HTTPS), using the default port
	 * when the device reports -1.
	 */
	private boolean localShareport(Device device, boolean isHttps) {
		LogUtil.d(TAG, "localShareport");

		String url = null;
		if (isHttps == false) {
			int port = device.getSharePort()[0];
			if (port == -1) {
				port = DEFAULT_SHAREPORT_HTTP_PORT;
			}
			url = "http://" + device.get_local_ip() + ":" + port;
		} else {
			int port = device.getSharePort()[1];
			if (port == -1) {
				port = DEFAULT_SHAREPORT_HTTPS_PORT;
			}
			url = "https://" + device.get_local_ip() + ":" + port;
		}

		return tryShareport(url);
	}

	/**
	 * Same as localShareport for the public address, with entries 2 and 3.
	 */
	private boolean remoteShareport(Device device, boolean isHttps) {
		LogUtil.d(TAG, "remoteShareport");

		String url = null;
		if (isHttps == false) {
			int port = device.getSharePort()[2];
			if (port == -1) {
				port = DEFAULT_SHAREPORT_HTTP_PORT;
			}
			url = "http://" + device.get_upnp_ip() + ":" + port;
		} else {
			int port = device.getSharePort()[3];
			if (port == -1) {
				port = DEFAULT_SHAREPORT_HTTPS_PORT;
			}
			url = "https://" + device.get_upnp_ip() + ":" + port;
		}

		return tryShareport(url);
	}

	/**
	 * Probes the shareport through the relay tunnel at the loopback address; the scheme is HTTP
	 * only when the service type equals SHAREPORT_HTTP exactly, otherwise HTTPS.
	 */
	private boolean relayShareport(Device device, int port) {
		LogUtil.d(TAG, "relayShareport");

		String url = null;
		if (device.getServcType() == TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP) {
			url = "http://" + RELAY_TUNNEL_CONN_IP + ":" + port;
		} else {
			url = "https://" + RELAY_TUNNEL_CONN_IP + ":" + port;
		}

		return tryShareport(url);
	}

	/**
	 * Watches an established relay: runs mainLoop while mState is true, each pass sleeping one
	 * second, reporting RELAY_ERROR on repeated keep-alive failures and CLOSED when the controller
	 * sees the tunnel closed.
	 */
	private class ListenTunnelStateThread extends Thread {
		/**
		 * Generation this watcher belongs to; it shadows the outer field, which is reached as
		 * TunnelWorker.this.mTunnelIndex.
		 */
		private int mTunnelIndex;
		/**
		 * volatile so a setState(false) from stopTunnel on another thread is seen by the loop.
		 */
		private volatile boolean mState = true;

		public ListenTunnelStateThread(int tunnelIndex) {
			mTunnelIndex = tunnelIndex;
		}
		
		public void setState(boolean state){
			mState = state;
		}
		
		public boolean getRuningState(){
			return mState ;
		}
		
		private void mainLoop() {
			try {
	            if(isMultiTunnelEnabled){
	            	if(mDevice != null && mDevice.getSystemConfig() != null) {
	            		// A failed count above mRetryCount reports RELAY_ERROR and resets the
	            		// count, but the loop keeps running; e.g. with the default 3 a count of 4
	            		// fires.
	            		if(mDevice.getSystemConfig().getFailedCount() > mRetryCount) {
	            			Logers.d("The sending keep alive failed times had reached the max, reconnect");
	            			onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_RELAY_ERROR,
	            					TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
	            					TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
	            			mDevice.getSystemConfig().resetFailedCount();
	            		}
	            	}
	            	
	            	if(mDevice != null && mDevice.getMTSystemConfig() != null) {
	         			// With one tunnel, a closed tunnel (isTunnelRecvClose returns -1) is
	         			// removed and CLOSED is reported, ending the loop.
	         			if( mDevice.getMTSystemConfig().size() == 1){
			    			if ( mController.isTunnelRecvClose( mDevice.getMTSystemConfig().get(0).getMyBid()) == -1) {
			    				/* no relay packet received, means channel was closed already */
			    				mDevice.deleteMTSystemConfig( mDevice.getMTSystemConfig().get(0) );
			    				onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_CLOSED,
			    						TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
			    						TunnelErrorCode.TUNNEL_ERROR_CODE_UNKNOWN);
			    				mState = false;
			    			}
		    			} else if( mDevice.getMTSystemConfig().size() == 2){
			    			// With two, entry 1 is checked and removed before entry 0, so removing
			    			// it never shifts entry 0; CLOSED is sent only once both are gone,
			    			// e.g. if only entry 1 closed, one entry remains and the next pass
			    			// takes the single-tunnel branch.
			    			if ( mController.isTunnelRecvClose( mDevice.getMTSystemConfig().get(1).getMyBid()) == -1) {
			    				/* no relay packet received, means channel was closed already */
			    				mDevice.deleteMTSystemConfig( mDevice.getMTSystemConfig().get(1) );
			    			} 
			    			/* check the 1st tunnel */
			    			if ( mController.isTunnelRecvClose( mDevice.getMTSystemConfig().get(0).getMyBid()) == -1) {
			    				/* no relay packet received, means channel was closed already */
			    				mDevice.deleteMTSystemConfig( mDevice.getMTSystemConfig().get(0) );
			    			}
			    			if ( mDevice.getMTSystemConfig().size() == 0) {
			    				onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_CLOSED,
			    						TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
			    						TunnelErrorCode.TUNNEL_ERROR_CODE_UNKNOWN);
			    				mState = false;
			    			}
		    			}
	            	}
	            }else {
	            	if(mDevice != null && mDevice.getSystemConfig() != null) {
	            		if(mDevice.getSystemConfig().getFailedCount() > mRetryCount) {
	            			Logers.d("The sending keep alive failed times had reached the max");
	            			onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_RELAY_ERROR,
	            					TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
	            					TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
	            			mDevice.getSystemConfig().resetFailedCount();
	            		}
	            	}
	            	// Single mode: a closed tunnel under the config's bid reports CLOSED and ends
	            	// the loop.
	            	if(mDevice != null && mDevice.getSystemConfig() != null && mController.isTunnelRecvClose( mDevice.getSystemConfig().getMyBid()) == -1) {
	            		onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_CLOSED,TunnelConnType.TUNNEL_CONN_TYPE_RELAY,TunnelErrorCode.TUNNEL_ERROR_CODE_UNKNOWN);
	            		mState = false;
	            	}
	            }
				
				// A stale generation after stopTunnel or a new createTunnel ends the loop without
				// any report.
				if(mTunnelIndex != TunnelWorker.this.mTunnelIndex){
				    Logers.d("ListenTunnelStateThread moniter trigered stop tunnel !");
				    mState = false;
				}
				// One poll per second; an interrupt during the sleep lands in the catch and ends
				// the loop.
				Thread.sleep(1 * 1000);
			} catch ( Exception e) { 
				e.printStackTrace();
				mState = false; /* threads expected to terminate somehow */
			}
		}

		@Override
		public void run() {
			// mState is re-read before each pass, so a change takes effect within about one
			// second.
			while (mState) {
				mainLoop();
			}
		}
	}

	/**
	 * Sets the failure threshold that ListenTunnelStateThread compares against.
	 */
	public void setReplayRetryCount(int count) {
		this.mRetryCount = count;
	}
	
	public boolean isMultiTunnelEnabled() {
		return isMultiTunnelEnabled;
	}

	/**
	 * Read by the relay thread, relayConnectByMode, stopTunnel and the watcher as they run, so it
	 * should be set before createTunnel.
	 */
	public void setMultiTunnelEnabled(boolean isMultiTunnelEnabled) {
		this.isMultiTunnelEnabled = isMultiTunnelEnabled;
	}
	
    /**
     * Log label for a single service type; SHAREPORT_CHECK and combined masks give an empty
     * string.
     */
    private String getTunnelServcTypeName(int servcType) {
        String type = "";
        switch (servcType) {
        case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT:
            type = "TUNNEL_SERVC_TYPE_DEFAULT";
            break;
        case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP:
            type = "TUNNEL_SERVC_TYPE_HTTP";
            break;
        case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS:
            type = "TUNNEL_SERVC_TYPE_HTTPS";
            break;
        case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY:
            type = "TUNNEL_SERVC_TYPE_UPPLAY";
            break;
        case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW:
            type = "TUNNEL_SERVC_TYPE_UPVIEW";
            break;

        case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP:
            type = "TUNNEL_SERVC_TYPE_SHAREPORT_HTTP";
            break;
        case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS:
            type = "TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS";
            break;
        case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
            type = "TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP";
            break;
        case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
            type = "TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS";
            break;
        default:
            break;
        }
        return type;
    }
    
	/**
	 *  Check whether a capability is supported
	 * 	cap: the capability from the server
	 *  flag: one of the CAP_* constants defined in TunnelWorker
	 * */
	public boolean isSupportCapability(int cap, int flag) {
		// True when any bit of flag is set in cap; e.g. cap 0x210 with CAP_AUTH_REQUIRED (0x200)
		// gives true and with CAP_SSL_ENABLED (0x02) false.
		return (cap & flag) > 0 ? true : false ;
	}
 
 }
