/*
 * Accepts local TCP connections on loopback ports and hands each one to a PeerThread that relays
 * it through a single shared Tunnel. Each port mapping ties a destination port to a locally bound
 * ServerSocketChannel. Enabling a mapping binds the socket and registers it with the selector that
 * run() opens, so enabling needs the thread to have started. run() alternates between giving
 * queued accepted sockets to new peer threads and waiting up to 100 ms for new accepts. Peer slots
 * are the 30 bits of peerMap, guarded by this object's lock, while the mapping list is guarded by
 * its own monitor.
 */
package com.drarano.mydlink.proxy;

import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.tunnel.Tunnel;
import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.Logers;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyServer extends Thread {
	private static final int STATE_FREE = 0;
	private static final int STATE_USED = 1;

	private Tunnel tunnel = null;
	private String[] deviceInfo = null;
	private int state = STATE_FREE;
	ServerSocketChannel srvSock;

	/**
	 * Last sequence number handed out. It keeps growing past 29 while slots wrap mod 30.
	 */
	private int currSeq = 1;
	/**
	 * Bit n set means slot n (0 to 29) holds a live peer thread.
	 */
	private int peerMap = 0x0;

	private boolean isRunning = true;
	private ConcurrentHashMap<Integer, PeerThread> peerThreadMap = null;
	private ArrayList<ChannelInfo> channelInfo = null;
	private Selector selector = null;
	private Device mDevice;

	/**
	 * One port mapping. clientSocks holds accepted sockets waiting for a peer thread, and
	 * localPort stays 0 until the mapping is bound.
	 */
	class ChannelInfo {
		public int localPort = 0;
		public int dstPort = 0;
		public boolean isEnabled = false;
		public ServerSocketChannel serverSocket = null;
		public ArrayList<Socket> clientSocks = new ArrayList<Socket>();
	}

	/**
	 * Records a mapping for deviceInfo[0] but leaves it disabled, so no port is bound until
	 * addPortMapping is called with enable set.
	 */
	public ProxyServer(Tunnel tunnel, Device device) {
		super("ProxyServer");
		this.tunnel = tunnel;
		mDevice = device;
		deviceInfo = device.getDeviceInfo();
		peerThreadMap = new ConcurrentHashMap<Integer, PeerThread>(30);
		channelInfo = new ArrayList<ProxyServer.ChannelInfo>();

		addPortMapping(Integer.parseInt(deviceInfo[0]));

	}

	public InetSocketAddress getServerAddress() {
		if (srvSock == null) {
			return null;
		}
		return (InetSocketAddress) srvSock.socket().getLocalSocketAddress();
	}

	public boolean isFree() {
		return (this.state == STATE_FREE);
	}

	public Tunnel getTunnel() {
		return tunnel;
	}

	public int startProxy() {
		isRunning = true;
		state = STATE_USED;
		this.start();
		return 0;
	}

	/**
	 * Stops peers only by clearing their flags, so they finish on their own threads. The loop over
	 * keys 0 to 29 matches the mod-30 keys used at allocation; afterwards every mapping is
	 * removed, its listening socket closed and any still-queued client sockets closed.
	 */
	public int closeProxy() {
		Logers.d("closeProxy is called");

		isRunning = false;
		state = STATE_FREE;

		for (int i = 0; i < 30; i++) {
			PeerThread pt = peerThreadMap.get(i);
			if (pt != null) {
				if (pt.getStatus() == PeerThread.PEERTHREAD_STATUS_USED) {
					pt.stopPeerThread();
				}
			}
		}
		peerThreadMap.clear();

		synchronized (channelInfo) {
			while (channelInfo.size() > 0) {
				ChannelInfo info = channelInfo.remove(0);
				if (info != null) {
					Socket sock = null;
					Iterator<Socket> itorSock = info.clientSocks.iterator();
					if (info.serverSocket != null) {
						try {
							info.serverSocket.close();
							Logers.d("Close the local bind socket and listen port is "
									+ info.localPort);
						} catch (Exception e) {
							Logers.d("Close the local bind socket failed");
							e.printStackTrace();
						}
					}

					while (itorSock.hasNext()) {
						sock = itorSock.next();
						try {
							sock.close();
						} catch (Exception ee) {

						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Scans the 30 slots after currSeq in order, wrapping mod 30, and takes the first clear bit.
	 * For example, currSeq 29 with slot 0 free gives k 30, so the thread gets index 30 and map key
	 * 0. Returns null when all 30 bits are set.
	 */
	private synchronized PeerThread allocPeerThread(String[] deviceInfo) {
		boolean found = false;
		PeerThread tp = null;
		int tmpseq = 0;

		// look for a free slot among the 30 sequence numbers after currSeq
		for (int k = currSeq + 1; k <= currSeq + 30; k++) {
			tmpseq = k % 30;
			if ((peerMap & (1 << tmpseq)) == 0) {
				currSeq = k;
				found = true;
				break;
			}
		}

		if (found) {
			tp = new PeerThread(currSeq, this, deviceInfo);

			peerThreadMap.put(tmpseq, tp);
			peerMap |= (1 << tmpseq);
		}

		System.out.println("[peerthread] alloc " + found + " map "
				+ Integer.toBinaryString(peerMap));

		return tp;
	}

	/**
	 * Takes the thread's full index and reduces it mod 30 to match the allocation key, so index 30
	 * clears bit 0.
	 */
	public synchronized void removePeerThread(int index) {
		int newindex = index % 30;
		peerThreadMap.remove(newindex);
		peerMap = peerMap & (~(1 << newindex));
	}

	public int getServicePort() {
		return getServicePort(80);
	}

	public int getServicePort(int dstPort) {
		synchronized (channelInfo) {

			int localPort = 0;
			// the most recently added mapping for the port wins; 0 if none
			for (int idx = channelInfo.size() - 1; idx >= 0; idx--) {
				ChannelInfo info = channelInfo.get(idx);
				if (info != null && info.dstPort == dstPort) {
					localPort = info.localPort;
					break;
				}
			}

			return localPort;
		}
	}

	/**
	 * Uses type 2, which would bind at 50000 plus deviceInfo[0], but enable false only records the
	 * mapping.
	 */
	public void addPortMapping(int dstPort) {
		Logers.d("Add the port mapping destination port is " + dstPort);
		addPortMapping(dstPort, false, 2);
	}

	/**
	 * A destination port is never listed twice. An existing disabled mapping is started when
	 * enable is true, and an enabled one is left as is.
	 */
	public void addPortMapping(int dstPort, boolean enable, int type) {
		synchronized (channelInfo) {
			boolean found = false;
			for (int i = 0; i < channelInfo.size(); i++) {
				ChannelInfo info = channelInfo.get(i);
				if (info != null && info.dstPort == dstPort) {
					if (!info.isEnabled && enable) {
						startService(type, info);
					}
					found = true;
					Logers.d("Found the specified channel and destination port is "
							+ dstPort);
					break;
				}
			}

			Logers.d("Add port mapping and found is " + found);
			if (!found) {
				ChannelInfo info = new ChannelInfo();
				info.dstPort = dstPort;
				Logers.d("Not found the specified channel so add it and enbale is "
						+ enable);
				channelInfo.add(info);

				if (enable) {
					startService(type, info);
				}
			}
		}
	}

	// local port is the device's service port shifted by 50000, falling back to 50000
	private int getBindPort(int type) {
		// Types 1 and 2 share a rule, and 8 and 16 use fixed ports. Any other type leaves 0, which
		// lets bind choose a free ephemeral port.
		int port = 0;
		switch (type) {
		case 1:
		case 2:
			// For example, device port 80 gives 50080, while 15000 or more reaches 65000 and falls
			// back to 50000.
			port = 50000 + Integer.parseInt(mDevice.getDeviceInfo()[0]);
			if (port >= 65000) {
				port = 50000;
			}
			break;
		case 4:
			port = 50000 + Integer.parseInt(mDevice.getDeviceInfo()[1]);
			if (port >= 65000) {
				port = 50000;
			}
			break;
		case 8:
			port = 55150;
			break;
		case 16:
			port = 55160;
			break;
		case 32:
			port = 50000 + mDevice.getSharePort()[0];
			if (port >= 65000) {
				port = 50000;
			}
			break;
		case 64:
			port = 50000 + mDevice.getSharePort()[1];
			if (port >= 65000) {
				port = 50000;
			}
			break;
		case 128:
			port = 50000 + mDevice.getLiveView()[0];
			if (port >= 65000) {
				port = 50000;
			}
			break;
		case 256:
			port = 50000 + mDevice.getLiveView()[1];
			if (port >= 65000) {
				port = 50000;
			}
			break;
		case 512:
			port = 50000 + mDevice.getSpc()[0];
			if (port >= 65000) {
				port = 50000;
			}
			break;
		}

		return port;
	}

	private void startService(int type, ChannelInfo info) {
		boolean bindNew = false;
		try {
			int port = getBindPort(type);
			// The step grows with each try because port accumulates i: from 50080 it tries 50080,
			// 50081, 50083, 50086 and so on, for up to 200 attempts. Each failed channel is closed
			// before the next one opens.
			for (int i = 0; i < 200; i++) {
				srvSock = ServerSocketChannel.open();
				try {
					port = port + i;
					srvSock.socket().bind(
							new InetSocketAddress("127.0.0.1", port));
					bindNew = true;
					break;
				} catch (Exception e) {
					Logers.d("Bind the destination port to socket failed !!!!!!!! "
							+ port + e.toString());
					srvSock.close();
				}
			}
			if (bindNew) {
				Logers.d("Bind to the 127.0.0.1 " + port);
				// non-blocking so it can be registered with the selector
				srvSock.configureBlocking(false);

				info.serverSocket = srvSock;
				// The port is read back from the socket because, when the requested port is 0, the
				// system picks it.
				info.localPort = srvSock.socket().getLocalPort();
				info.isEnabled = true;
				// register uses the selector opened in run(), so this step needs the thread to
				// have started.
				srvSock.register(selector, SelectionKey.OP_ACCEPT);
			}

		} catch (Exception ex) {

		}

	}

	public void run() {
		try {
			selector = Selector.open();
			while (isRunning) {
				// Status EXIT or ESTFAIL ends the loop after the current pass finishes.
				if (tunnel.getTunnelStatus() == Tunnel.TUNNEL_STATUS_EXIT
						|| tunnel.getTunnelStatus() == Tunnel.TUNNEL_STATUS_ESTFAIL)
					isRunning = false;

				synchronized (channelInfo) {
					Iterator<ChannelInfo> itor = channelInfo.iterator();
					while (itor.hasNext()) {
						ChannelInfo info = itor.next();
						ArrayList<Socket> clientSocks = info.clientSocks;

						// Queued sockets are handed out in arrival order until none remain or
						// allocPeerThread finds no free slot; any leftovers wait for a later pass.
						while (clientSocks.size() > 0) {
							System.out.println("[peerthread] "
									+ info.clientSocks.size());
							PeerThread pt = allocPeerThread(deviceInfo);
							if (pt == null)
								break;

							Socket sock = clientSocks.remove(0);
							if (!sock.isClosed()) {
								pt.init(sock, info.dstPort);
								Logers.d("init new peer thread and des port is"
										+ info.dstPort);
								pt.start();
							}
						}
					}
				}

				// Waits up to 100 ms for connections, so the loop returns to the status check and
				// the queued sockets within about that time.
				if (selector.select(100) == 0)
					continue;

				Iterator<SelectionKey> selIt = selector.selectedKeys()
						.iterator();

				while (selIt.hasNext()) {
					SelectionKey key = selIt.next();
					// Removing the key from the selected set lets the selector report it again on
					// a later accept.
					selIt.remove();

					if (key.isValid() && key.isAcceptable()) {
						synchronized (channelInfo) {
							for (int i = 0; i < channelInfo.size(); i++) {
								ChannelInfo info = channelInfo.get(i);

								// The key's channel is matched by identity to a mapping, so the
								// accepted socket is queued under that mapping's destination port
								// and started on the next pass.
								if (info != null
										&& info.serverSocket == (ServerSocketChannel) key
												.channel()) {
									SocketChannel client = ((ServerSocketChannel) key
											.channel()).accept();
									Socket sock = client.socket();

									info.clientSocks.add(sock);
									System.out
											.println("[peerthread] add socket");
									break;
								}
							}
						}
					}

				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Common.LOG_ERROR(this.getClass().getName(), "ProxyServer-Thread",
					ex);
		} finally {
			// The selector is closed on every exit, but registered listening channels stay open
			// until closeProxy closes them.
			try {
				if (selector != null)
					selector.close();
			} catch (Exception ee) {

			}
		}
		return;
	}
}
