/*
 * Thread that polls a master DCPListener every 200 ms for a command and broadcasts it as a DCP
 * frame. A command has the form "prefix,dcp text". Only the text after the first comma is used,
 * and a fixed set of control words is skipped. Each sent command gets a ";test=" field with a run
 * of '1' characters whose length cycles from 1 to 60. send builds the same 14-byte header
 * DCPReceiver reads and broadcasts the frame from every local IPv4 address found by
 * scanNetworkInterface.
 */
package com.drarano.framework.protocol.dcp;

import com.drarano.framework.misc.log.L;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class DCPSender extends Thread {

	private static final String TAG = "DCPSender";
	private String mac = "";
	private Vector<DCPListener> listenerlist = null;
	/**
	 * Local IPv4 addresses; send binds one socket to each.
	 */
	private Vector<InetAddress> netinterface = null;
	private DCPListener master = null;
	private boolean running = false;
	/**
	 * Number of '1' characters appended to the next sent command.
	 */
	private int nNum = 1;

	public DCPSender(String mac) {
		this.mac = mac;
		listenerlist = new Vector<DCPListener>();
		netinterface = new Vector<InetAddress>();
		// Interfaces are scanned only here; call scanNetworkInterface again after network changes.
		scanNetworkInterface();
	}

	public void run() {

		running = true;
		nNum = 1;
		while (running) {
			
			if (master != null) {
				// getCommand is called several times per loop and must not return null, since
				// equals is called on its result.
				if (!master.getCommand().equals("")) {
					StringTokenizer stringtokenizer = new StringTokenizer(master.getCommand(),",");
					if (master.getCommand().equals("CLS")) {
						master.clearCommand();
						continue;
					} else if (stringtokenizer.countTokens() < 2) {
						master.clearCommand();
						continue;
					} else {
						// The first token is thrown away, and anything after a second comma is
						// never sent.
						stringtokenizer.nextToken();
						String dcpCmd = stringtokenizer.nextToken();
						if (dcpCmd.equals("CLS")) {
							master.clearCommand();
						} else if (dcpCmd.equals("START DLDP") || dcpCmd.equals("STOP DLDP") || dcpCmd.equals("CHECK INT")|| dcpCmd.equals("START LINK") 
								|| dcpCmd.equals("START HTTP") || dcpCmd.equals("CHECK DLDP")|| dcpCmd.equals("START UTF8") || dcpCmd.equals("STOP UTF8")) {
							// control commands are not sent
						} else {
							// With nNum = 3, the text "X" becomes "X;test=111".
							for (int i = 0; i < nNum; i++) {

								if (i == 0) {
									dcpCmd = dcpCmd + ";test=";
								}
								dcpCmd = dcpCmd + "1";
							}
							// The counter only advances when a command is actually sent, and it
							// wraps from 60 back to 1.
							if (nNum == 60) {
								nNum = 1;
							} else {
								nNum++;
							}
							L.d("protLib", "DCPSender"," command= "	+ dcpCmd);
							send(dcpCmd);
						}
						master.clearCommand();
					}
				}
				// Runs after every non-empty command and also for empty ones, so the slot is
				// cleared before each sleep.
				master.clearCommand();
			}
			try {
				// An interrupt here is only printed; only finish, by clearing running, ends the
				// loop.
				sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void finish() {

		running = false;
	}

	/**
	 * Frame layout: bytes 0–1 hold the encoded length, high byte first, so 300 bytes gives 1 and
	 * 44. Bytes 2–7 hold the destination MAC from the message's M value. Bytes 8–13 hold this
	 * device's MAC, and the encoded text follows. If M is missing or is not six colon-separated
	 * parts, a NullPointerException is caught below and nothing is sent.
	 */
	public void send(String msg) {
		try {
			if (msg != null) {
				DCPMessage m = null;
				m = DCPMessage.setMessage(msg);
				if (m == null) {
					return;
				}

				byte[] msg_bytes = m.encodeMessage().getBytes();
				int msg_len = msg_bytes.length;
				int len = msg_len + 14;

				byte[] dclp = new byte[len];
				dclp[0] = (byte) (msg_len / 256 & 0xFF);
				dclp[1] = (byte) (msg_len & 0xFF);

				byte[] dstmac_bytes = DCPTool.MACString2Bytes(m.get("M"));
				byte[] srcmac_bytes = DCPTool.MACString2Bytes(mac);

				System.arraycopy(dstmac_bytes, 0, dclp, 2, 6);
				System.arraycopy(srcmac_bytes, 0, dclp, 8, 6);
				System.arraycopy(msg_bytes, 0, dclp, 14, msg_bytes.length);

				// 5978 is the port DCPReceiver binds; every send uses the fixed local port 7859.
				int port = 5978;
				int localport = 7859;

				String broadcast_addr = new String();
				broadcast_addr = "255.255.255.255";

				for (int i=0;i<netinterface.size();i++) {					
					try {
						InetAddress interaddr = netinterface.elementAt(i);
						// A new socket per address is bound to that interface, used once and
						// closed. A failure on one address is printed and the next one is still
						// tried.
						DatagramSocket socket = new DatagramSocket(localport, interaddr);
						InetAddress Addr = InetAddress.getByName(broadcast_addr);

						DatagramPacket packet = new DatagramPacket(dclp, dclp.length,
								Addr, port);
						socket.send(packet);
						socket.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			L.e(TAG, "send", e.getMessage());
		}
	}

	public void setMaster(DCPListener master) {

		this.master = master;
	}

	public void addDCPListener(DCPListener listener) {

		listenerlist.add(listener);
	}

	public void removeDCPListener(DCPListener listener) {

		listenerlist.remove(listener);
	}

	/**
	 * Rebuilds the list from scratch, keeping only addresses whose text has four dot-separated
	 * parts. This leaves out IPv6 addresses, whose text uses colons, and 127.0.0.1.
	 */
	public void scanNetworkInterface() {
		try {
			netinterface.clear();
			Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface intf : Collections.list(list)) {
				Enumeration<InetAddress> list1 = intf.getInetAddresses();
				for (InetAddress addrs : Collections.list(list1)) {
					StringTokenizer stringtokenizer = new StringTokenizer(addrs.getHostAddress(), ".");
					if (stringtokenizer.countTokens() == 4) {
						if(!(addrs.getHostAddress()).equals("127.0.0.1")){
							netinterface.add(addrs);
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			L.e(TAG, "scanNetworkInterface", e.getMessage());
		}
	}
}
