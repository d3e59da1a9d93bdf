/*
 * Thread that listens for DCP broadcasts on UDP port 5978 and passes each accepted message to
 * every registered listener. A datagram holds a 2-byte length, a 6-byte destination MAC, a 6-byte
 * source MAC and the encoded text, the same layout DCPSender builds. Packets from this device's
 * own MAC are dropped. Those addressed to its MAC or to the broadcast MAC are parsed and sent out
 * as DCPEvents. finish stops the loop.
 */
package com.drarano.framework.protocol.dcp;

import com.drarano.framework.misc.log.L;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Vector;

public class DCPReceiver extends Thread {

	private static final String TAG = "DCPReceiver";
	private String mac = "";
	/**
	 * Vector synchronizes each call, so listeners can be added while run iterates.
	 */
	private Vector<DCPListener> listenerlist = null;
	private DatagramSocket socket = null;
	private boolean running = false;

	public DCPReceiver(String mac) {
		this.mac = mac;
		listenerlist = new Vector<DCPListener>();
	}

	public void addDCPListener(DCPListener listener) {

		listenerlist.add(listener);
	}

	public void run() {
		
		try {
			
			// DCPSender broadcasts to this same port, so this socket also hears this device's own
			// frames; the source-MAC check below filters them out.
			socket = new DatagramSocket(5978);
			socket.setBroadcast(true);
			socket.setReuseAddress(true);
			running = true;
			while(running) {

				// Each loop uses a fresh 1500-byte buffer; DatagramSocket drops any bytes of a
				// longer datagram that do not fit.
				byte[] buf = new byte[1500];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(packet);
				} catch (IOException e) {
					e.printStackTrace();
					L.e(TAG, "run", e.getMessage());
				}
					
				byte[] dstmac_bytes = new byte[6];
				byte[] srcmac_bytes = new byte[6];

				// Offsets 2 and 8 skip the 2-byte length and match where DCPSender writes the two
				// MACs.
				System.arraycopy(buf, 2, dstmac_bytes, 0, 6);
				System.arraycopy(buf, 8, srcmac_bytes, 0, 6);

				String src_mac = DCPTool.MACBytes2String(srcmac_bytes).toLowerCase();
				String dst_mac = DCPTool.MACBytes2String(dstmac_bytes).toLowerCase();
				if (!src_mac.equals(mac.toLowerCase())) {
					// The length of 14 or more guarantees the full header. The comparisons are
					// case-insensitive because both sides are lowercased first.
					if(packet.getLength() >= 14 && (dst_mac.equals(mac.toLowerCase()) || dst_mac.toUpperCase().equals("FF:FF:FF:FF:FF:FF"))) {
						// Moves the payload to the start of the buffer. For a 40-byte datagram,
						// the first 26 characters are parsed.
						System.arraycopy(buf, 14, buf, 0, (packet.getLength()-14));
						DCPMessage m = DCPMessage.parse(new String(buf).substring(0, (packet.getLength()-14)));
						if(m!=null){
							DCPEvent e = new DCPEvent(m);
							for (int i=0;i<listenerlist.size();i++) {					
								DCPListener l = listenerlist.elementAt(i);
								l.receive(e);
							}	
						}
					}
				}
				// Short pause between packets; an interrupt ends run through the catch below.
				sleep(10);
			}
		} catch (IOException e) {
			e.printStackTrace();
			L.e(TAG, "run", e.getMessage());
		}  catch (InterruptedException e) {
			e.printStackTrace();
			L.e(TAG, "run", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			L.e(TAG, "run", e.getMessage());
		} finally {
			if(socket != null){
				socket.close();
			}
		}	
	}
	
	/**
	 * Closing the socket unblocks a receive in progress, and clearing running stops the loop at
	 * its next check.
	 */
	public void finish(){
		if(socket != null){
			socket.close();
		}
		running = false;
	}
}
