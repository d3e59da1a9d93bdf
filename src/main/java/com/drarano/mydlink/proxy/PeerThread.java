/*
 * Relays one accepted local client connection through a shared Tunnel, with one thread per
 * connection. ProxyServer constructs it, calls init() with the socket and destination port, then
 * start(). run() then loops: it drains tunnel messages queued for this peer and writes them to the
 * client, and it reads client bytes into TunnelData that it sends over the tunnel. The first
 * client read sends an init message carrying the destination port ahead of any data. Shutdown
 * sends an exit message when the tunnel can still allocate one, then frees this thread's slot in
 * ProxyServer and marks the thread free; stopPeerThread() clears the running flag from another
 * thread.
 */
package com.drarano.mydlink.proxy;

import com.drarano.mydlink.tunnel.Tunnel;
import com.drarano.mydlink.tunnel.TunnelData;
import com.drarano.mydlink.util.Common;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

public class PeerThread extends Thread {

	/**
	 * Values for status: the constructor sets USED at once, and run() sets FREE only after
	 * cleanup. ProxyServer.closeProxy stops only USED threads.
	 */
	public static final int PEERTHREAD_STATUS_FREE = 0;
	public static final int PEERTHREAD_STATUS_USED = 1;

	Socket peerSocket = null;
	boolean running = true;
	boolean isInit = false;
	int status = PEERTHREAD_STATUS_FREE;

	/**
	 * Sequence number from ProxyServer. It can exceed 29, and ProxyServer keys its map by this
	 * value mod 30; it is also the id used on the send side of the tunnel.
	 */
	int peerThreadIndex = 0;
	ProxyServer proxyServer = null;
	Tunnel tunnel = null;
	private String[] deviceInfo;
	int destinationPort;

	/**
	 * deviceInfo[0] must parse as an int, or the constructor throws NumberFormatException. That
	 * port is the destination until init() replaces it.
	 */
	public PeerThread(int index, ProxyServer server, String[] deviceInfo) {
		super("PeerThread " + index);
		tunnel = server.getTunnel();
		this.deviceInfo = deviceInfo;
		this.peerThreadIndex = index;
		proxyServer = server;
		destinationPort = Integer.parseInt(deviceInfo[0]);

		setStatus(PEERTHREAD_STATUS_USED);
	}

	/**
	 * Must be called before start(), because run() gets the channel from this socket. The socket
	 * therefore has to come from a SocketChannel, as ProxyServer's accepted sockets do.
	 */
	public void init(Socket sock, int destinationPort) {
		peerSocket = sock;
		this.destinationPort = destinationPort;
	}

	public int getStatus() {
		return status;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

	public int getPeerIndex() {
		return peerThreadIndex;
	}

	/**
	 * Only clears the flag. The loop sees the change at its next check, which a pending write wait
	 * can delay by up to 30 seconds.
	 */
	public void stopPeerThread() {
		running = false;
	}

	public void run() {
		String closeReason = "";
		SocketChannel peerClisock = null;
		Selector readSelector = null;
		Selector writeSelector = null;
		// Receive-queue id for the tunnel is index mod 30 plus one, so values run from 1 to 30;
		// index 31 gives 2, and index 29 gives 30.
		int modTimes = peerThreadIndex % 30;

		modTimes++;
		Common.LOG_DEBUG(this.getClass().getName(), "PeerThread",
				"PeerThread [" + peerThreadIndex + "] Start");

		TunnelData tunnelData = null;
		try {
			peerClisock = peerSocket.getChannel();
			// Non-blocking mode is required before the channel can be registered with a selector.
			// Separate read and write selectors let each direction be waited on alone.
			peerClisock.configureBlocking(false);
			writeSelector = Selector.open();
			readSelector = Selector.open();
			// wait for the socket to become readable
			peerClisock.register(readSelector, SelectionKey.OP_READ);
			// wait for the socket to become writable
			peerClisock.register(writeSelector, SelectionKey.OP_WRITE);

			/*
			 * Start P2P Mode Loop; reads from the local client use a timeout
			 * so tunnel data can be processed in this loop too
			 */
			while (running == true) {
				// Receive Tunnel Close Msg.
				int tunnelStatus = tunnel.getTunnelStatus();
				// Tunnel status EXIT or ESTFAIL, or a failed tunnel check, ends this peer.
				if (tunnelStatus == Tunnel.TUNNEL_STATUS_EXIT || tunnelStatus == Tunnel.TUNNEL_STATUS_ESTFAIL) {
					running = false;
					closeReason = "Remote Tunnel Exit";
				} else if (tunnel.checkTunnel() == -1) {
					running = false;
					closeReason = "Remote Tunnel Exit";
				}

				// Tunnel data for this peer is drained only after the init message has been sent;
				// before that, only the client side is polled.
				if (isInit == true) {
					if (running == false)
						break;

					while (running == true
							&& tunnel.waitForRecv(modTimes, 10) == true) {
						TunnelData recvData;
						if ((recvData = tunnel.recv(modTimes)) != null) {
							// State 3 is treated as the remote side closing this channel.
							if (recvData.getState() == 3) {
								closeReason = "Closed by Peer";
								running = false;
								break;
							} else {
								ByteBuffer recvBuf = recvData.getData();
								int tunDataLen = recvData.getLength();
								int writtenLen = 0;
								// A non-blocking write can accept only part of the buffer, so
								// writing repeats until tunDataLen bytes are out. Each wait lasts
								// up to 30 seconds, and a zero-length write just loops again.
								do {
									int n = writeSelector.select(30 * 1000);
									if (n > 0) {
										// Clearing the selected keys lets the next select count
										// this key again; a key left in the set would not be
										// counted.
										writeSelector.selectedKeys().clear();
										int len = peerClisock.write(recvBuf);

										if (len > 0)
											writtenLen += len;
										else if (len < 0) {
											closeReason = "Failed to Write Data to Local Client!";
											running = false;
										}
									} else if (n == 0) {
										closeReason = "Timeout on Writting Data To Local Client!";
										running = false;
									} else if (n < 0) {
										closeReason = "Failed on Local Client Connection <W>";
										running = false;
									}
								} while (running == true
										&& writtenLen < tunDataLen);

								// The buffer goes back to the tunnel after the write loop, whether
								// or not every byte was written.
								tunnel.freeTunnelData(recvData);
							}
						} else {
							break;
						}
					}
				}

				/* RECEIVE DATA FROM LOCAL CLIENT */
				if (running == false)
					break;
				int n = 0;

				// Waits at most 10 ms for client data, so the loop keeps returning to the tunnel
				// side.
				if ((n = readSelector.select(10)) > 0) {
					readSelector.selectedKeys().clear();
					// A buffer that was allocated but not sent, for example when waitForSend times
					// out, is kept and reused on the next pass.
					if (tunnelData == null) {
						tunnelData = tunnel.allocTunnelData();
					}

					// Sending is keyed by peerThreadIndex, while receiving above uses modTimes.
					if (tunnel.waitForSend(peerThreadIndex, 10) == true) {
						tunnelData.genTunnelData(peerThreadIndex);
						int len = peerClisock.read(tunnelData.getDataBuffer());
						if (len > 0) {
							tunnelData.setLength(len);

							if (tunnel.checkRemoteLogin() == true) {
								// ISO-8859-1 maps each byte to one char, so any payload decodes
								// and the search sees the raw request text.
								Charset cs = Charset.forName("ISO-8859-1");
								ByteBuffer bbf = tunnelData.getData(len);
								bbf.mark();

								CharBuffer cbf = cs.decode(bbf);
								String src = cbf.toString();

								if (src.indexOf("goform/form_login") != -1) {
									Common.LOG_DEBUG(this.getClass().getName(),
											"PeerThread", "RemoteLogin caught");
									// decode advanced the buffer's position, so reset() returns to
									// the mark at the payload start. The next len puts then zero
									// the whole request before genLoginData fills in the login
									// data.
									bbf.reset();
									for (int i = 0; i < len; i++) {
										bbf.put((byte) 0x0);
									}

									tunnelData.genLoginData(peerThreadIndex);
								} else {
									tunnelData.reset();
								}
							}

							// The first client data opens the channel. Stale messages left in this
							// receive queue are cleared, then the init message with the
							// destination port is sent so it is queued ahead of the data.
							if (isInit == false) {

								// CLEAR OLD DATA ON QUEUE
								tunnel.clearQueuedTunnelData(modTimes);

								// ADD INIT DATA TO NEW QUEUE
								TunnelData tdInit = tunnel
										.allocTunnelData();
								tdInit.genInitTunnelData(peerThreadIndex, destinationPort);
								tunnel.send(tdInit);
								isInit = true;
								System.out.println("PeerThread Open Channel = " + peerThreadIndex);
							}

							tunnel.send(tunnelData);
							// Ownership passes to the tunnel on send; nulling the reference forces
							// a fresh buffer for the next read.
							tunnelData = null;
						} else {
							// A read of -1 (end of stream) or of 0 ends the peer as a client
							// disconnect.
							closeReason = "Local Client Disconnected";
							running = false;
							tunnelData.reset();
						}
					}
				} else if (n < 0) {
					running = false;
					closeReason = "Failed on Local Client Connection <R>";
				}
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			closeReason = ex.getMessage();
			Common.LOG_ERROR(this.getClass().getName(), "PeerThread-["
					+ peerThreadIndex + "]", ex);
		} finally {
			System.out.println("PeerThread Close Channel = " + peerThreadIndex);
			try {
				// Clears this peer's receive queue and tells the remote side to close the channel,
				// then closes the selectors, channel and socket. A failure in any step skips the
				// remaining steps and is only logged.
				tunnel.clearQueuedTunnelData(modTimes);

				TunnelData tdExit = tunnel.allocTunnelData();
				// null once the tunnel is closed: no exit message, but the sockets below still close
				if (tdExit != null) {
					tdExit.genExitTunnelData(peerThreadIndex);
					tunnel.send(tdExit);
				}
				if (writeSelector != null)
					writeSelector.close();
				if (readSelector != null)
					readSelector.close();
				if (peerClisock != null)
					peerClisock.close();
				if (peerSocket != null)
					peerSocket.close();
			} catch (Exception ee) {
				Common.LOG_ERROR(this.getClass().getName(), "PeerThread-["
						+ peerThreadIndex + "] Close Failed", ee);
			}
		}
		// Frees the slot in ProxyServer's bitmap and map, then marks this thread free. These lines
		// run after the finally block for both normal ends and IOExceptions.
		proxyServer.removePeerThread(peerThreadIndex);
		setStatus(PEERTHREAD_STATUS_FREE);
		Common.LOG_DEBUG(this.getClass().getName(), "PeerThread", "PeerThread ["
				+ peerThreadIndex + "] Closed. (reason: " + closeReason + ")");

		return;
	}
}
