/*
 * A background thread that joins the mDNS multicast group on the first Wi-Fi interface, sends
 * queries and turns received DNS answers into MdnsPacket callbacks on an MdnsHandler. Other
 * threads reach it only through the static commandQueue. submitQuery and submitQuit enqueue a
 * command and then close the socket, which makes the blocked receive throw. The loop's catch block
 * then polls the queue, reopens the socket, sends the queued queries, and exits on a quit. Answers
 * are matched against the last submitted service name, which is also static.
 */
package com.drarano.srd1.lib.protocol.mdns;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.drarano.srd1.lib.misc.DebugUtil;
import com.drarano.srd1.lib.net.NetInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MdnsMonitor extends Thread {

	private final String TAG = "mdns";
	/**
	 * Received datagrams longer than this are cut to 4096 bytes by DatagramSocket.
	 */
	private final static int BUFFER_SIZE = 4096;
	/**
	 * Read once from the mdns.port system property when the monitor is made.
	 */
	private final int MDNS_PORT = Integer.getInteger("mdns.port", 5353);
	/**
	 * The standard mDNS IPv4 multicast group, used with port 5353. The settings mdns.group and
	 * mdns.port, read when a monitor is made, point it elsewhere (a loopback address in tests).
	 */
	private final String MDNS_ADDR = System.getProperty("mdns.group", "224.0.0.251");
	private MulticastSocket mSocket;
	private NetworkInterface mNetInterface;
	private WifiManager.MulticastLock mMulticastLock = null;
	private InetAddress mGroupAddress;
	/**
	 * Shared by all instances, and each constructor clears it, so creating a second monitor drops
	 * any commands still pending for the first.
	 */
	private static Queue<Command> commandQueue = new ConcurrentLinkedQueue<Command>();
	private boolean isInit = false;
	/**
	 * Milliseconds slept before each receive; zero or less skips the sleep.
	 */
	private int delayTime = 1000;
	MdnsMonitor mThis;
	/**
	 * Answer names must equal this exactly to be reported as SRV or PTR matches.
	 */
	private static String mServiceName;
	private boolean mStop = false;
	private NetInfo mNetInfo;
	private MdnsHandler mMdnsHandler;
	
	public MdnsMonitor(Context context, MdnsHandler handler) {
		mNetInfo = new NetInfo(context);
		mMdnsHandler = handler;
		mThis = this;
		commandQueue.clear();
	}

	private void log(String message)
	{
		DebugUtil.writeLog(message, true);
	}

	/**
	 * Depends on mNetInterface and mGroupAddress set by initNet, so it must run after a successful
	 * initNet; the loop reuses them each time it reopens. The group is joined only for a multicast
	 * address, so a loopback group just binds the port.
	 */
	private void openSocket() throws IOException, Exception
	{
		mSocket = new MulticastSocket(MDNS_PORT);
		mSocket.setTimeToLive(255);
		mSocket.setReuseAddress(true);
		mSocket.setNetworkInterface(mNetInterface);    
		if (mGroupAddress.isMulticastAddress())
			mSocket.joinGroup(mGroupAddress);
	}
	
	/**
	 * Returns false when there is no Wi-Fi interface or when any step throws. The multicast lock
	 * is acquired before the socket opens, and submitQuit releases it once.
	 */
	private boolean initNet()
	{
		Log.i(TAG, "mdns init");
		log("mdns init");
	      
		mNetInterface = mNetInfo.getFirstWifiInterface();
		if (mNetInterface == null) {
			log("getFirstWifiInterface fail");
			return false;
		}

		log(mNetInterface.getDisplayName());

		try {
			mGroupAddress = InetAddress.getByName(MDNS_ADDR);
			mMulticastLock = mNetInfo.getWifiManager().createMulticastLock("unmote");
			mMulticastLock.setReferenceCounted(true);
			mMulticastLock.acquire();

			openSocket();
		}
		catch (UnknownHostException e) {
			log(e.getMessage());
			return false;
		}
		catch (IOException e) {
			log(e.getMessage());
			return false;
		}
		catch (Exception e) {
			log(e.getMessage());
			return false;
		}
		return true;
	}

	private void query(String name) throws IOException
	{
		log("DatagramPacket.request");
		// Builds the query packet from the name with DNSParser and sends it to the group; if the
		// socket is null, nothing is sent.
		byte[] q = new DNSParser(name).serialize();
		DatagramPacket request = new DatagramPacket(q, q.length, InetAddress.getByName(MDNS_ADDR), MDNS_PORT);
		if (mSocket != null) {
			mSocket.send(request);
		}
	}

	@Override
	public void run() {
		// Taken once per run and used below to drop this device's own datagrams echoed back by the
		// group.
		Set<InetAddress> localAddresses = NetInfo.getLocalAddresses();
		isInit = false;
	
		if (!initNet())
			return;
	
		Log.i(TAG,"mdns start");
		byte[] buffer = new byte[BUFFER_SIZE];
		isInit = true;
		mStop = false;
		
		// Ready is posted only after the socket is open and joined.
		mMdnsHandler.mdnsReady();
		
		while(!mStop) {
			log("mdns loop");
			Log.i(TAG,"mdns loop");
			// The logged string decodes the whole buffer, not just the received length, so zeroing
			// keeps bytes from an earlier datagram out of it.
			Arrays.fill(buffer, (byte) 0);
	
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			try {
				if (this.delayTime > 0)
					sleep(this.delayTime);
				
				mSocket.receive(response);
				String responseString = new String(response.getData(), "UTF-8");
				log("response data="+responseString);
			} catch (Exception e) {
				// A closed socket interrupts receive(); pending commands are handled here
				log("commandQueue size="+this.commandQueue.size());
				Log.i(TAG,"commandQueue size="+this.commandQueue.size());
				// Only one command is polled before this check. With an empty queue, the exception
				// came from something else, such as an interrupted sleep or a null socket, and is
				// reported as an error.
				Command cmd = commandQueue.poll();
				Log.i(TAG,"commandQueue size="+this.commandQueue.size());
				
				if (cmd == null) {
					Log.i(TAG,"commandQueue cmd=null");
					log("commandQueue cmd=null");
					
					mMdnsHandler.mdnsError(e.getMessage());
				}
				
				// The close that woke the loop leaves the socket unusable, so it is reopened
				// before any queued query is sent; this also happens just before a quit closes it
				// again.
				try {
					openSocket();
				} catch (IOException e1) {
					log("openSocket error"+ e1.getMessage());
					Log.i(TAG,"openSocket error"+ e1.getMessage());
					mMdnsHandler.mdnsError(e1.getMessage());
					
					log(e.getMessage());
				}	catch (Exception e1) {
					mMdnsHandler.mdnsError(e1.getMessage());
					
					log(e1.getMessage());
				}
				// Sends consecutive queued queries. The first non-query command ends the loop; a
				// QuitCommand closes the socket and ends the thread.
				while (cmd instanceof QueryCommand) {
					try {
						query(((QueryCommand)cmd).host);
					} catch (IOException e1) {
						log("QueryCommand fail"+ e1.getMessage());
						mMdnsHandler.mdnsError(e1.getMessage());
					} catch (Exception e1) {
						log("QueryCommand fail"+ e1.getMessage());
						mMdnsHandler.mdnsError(e1.getMessage());
					}
					cmd = commandQueue.poll();
				}
				if (cmd instanceof QuitCommand) {
					if (mSocket != null) {
						mSocket.close();
						mSocket = null;
					}
					break;
				}
				continue;
			}
	
			// This happens after the catch, so only a datagram actually received reaches this
			// filter and the parsing below.
			if (localAddresses.contains(response.getAddress())) {
				Log.i(TAG,"localAddresses = response.getAddress");
				continue;
			}
	
			DNSParser answerString = null;
			try {
				Log.i(TAG,"Start Parser");
				log("Start Parser mdns packet");
				// Parses only the received bytes, using the packet's offset and length rather than
				// the whole buffer.
				answerString = new DNSParser(response.getData(), response.getOffset(), response.getLength());
			} catch (Exception e) {
				log("DNSParser error"+ e.getMessage());
				Log.i(TAG,"DNSParser error"+ e.getMessage());
				mMdnsHandler.mdnsError(e.getMessage());
				continue;
			}
	
			
			LinkedList<DNSAnswer> answers = answerString.getAnswers();
			try {
				for (DNSAnswer answer : answers) {
					log(answer.name + " type=" + answer.type);
					// An SRV answer for the submitted name yields a packet with the sender's
					// address, the answer's name and the SRV port.
					if (answer.name.equals(this.mServiceName) && answer.type == DNSComponent.Type.SRV) {
						Log.i(TAG,"Get mdns response");
						String address = answer.rdataString;
	
						MdnsPacket mdnsPacket = new MdnsPacket();
						mdnsPacket.setAddress(response.getAddress());
						mdnsPacket.setName(answer.getName());
						mdnsPacket.setPort(answer.getPort());
						
						log("getName=" + answer.getName());
						log("getPort=" + answer.getPort());

						mMdnsHandler.mdnsResponse(mdnsPacket);
					} else if(answer.name.equals(this.mServiceName) && answer.type == DNSComponent.Type.PTR) {
						if (!answer.name.equals("_http._tcp.local") && 
								!answer.name.equals("_http._tcp.local.")) {
							if (answer.name.contains("_dhnap._tcp.local")) {
								
								Log.i(TAG,"Get MDNS PTR = " + answer.getRdataString());

								MdnsPacket mp = new MdnsPacket();
								mp.setName(answer.getRdataString());
								mp.setAddress(response.getAddress());
								int p = response.getPort();
								mp.setPort(Integer.parseInt(p+""));

								mMdnsHandler.mdnsResponse(mp);
								continue;
							}

							MdnsPacket mdnsPacket = new MdnsPacket();
							mdnsPacket.setName(answer.getRdataString());
							mdnsPacket.setAddress(response.getAddress());
							mdnsPacket.setPort(response.getPort());
							mMdnsHandler.mdnsResponse(mdnsPacket);
						} else if (answer.getRdataString().contains("D-Link SharePort Web Access")) {
							mThis.submitQuery(answer.getRdataString());
							break;
						}
					} else if (answer.name.contains("D-Link HNAP Service")
							&& answer.name.contains("_dhnap._tcp.local")
							&& answer.type == DNSComponent.Type.TXT) {
						// TXT answers are reported whatever the submitted name is. The packet's
						// name carries the TXT text, which is the "//"-separated key=value string
						// that MdnsDhnapPacket reads.
						Log.i(TAG,"Get MDNS TXT = " + answer.getName());
						MdnsPacket mp = new MdnsPacket();
						mp.setName(answer.getRdataString());
						mp.setAddress(response.getAddress());
						int p = response.getPort();
						mp.setPort(Integer.parseInt(p+""));

						mMdnsHandler.mdnsResponse(mp);
					} else if (answer.name.contains("D-Link HNAP Service")
							&& answer.name.contains("_dhnap._tcp.local")
							&& answer.type == DNSComponent.Type.SRV) {
						Log.i(TAG,"Get MDNS SRV = " + answer.getName());
					}
				}
			} catch (Exception e) {
				// Any exception while walking the answers drops the rest of that packet without
				// reporting an error.
				continue;
			}
		}
	}

	protected void PrintReceiveData(byte[] buffer, int offset, int length)
	{
		byte[] temp = DNSBuffer.bytesToString(buffer, offset, length);
		
		Log.i("Trace","#### ReceiveData mDNS data = " + new String(temp));
	}
	
    /**
     * If run has not initialised yet, an error is posted and initNet is tried on the caller's
     * thread. The query is then queued even though no receive loop may be running. With a null
     * socket there is nothing to close, but a receive on it throws, so the loop still reaches the
     * catch and picks up the command.
     */
    public void submitQuery(String name) {
    	Log.i(TAG,"submitQuery " + name);
    	log("submitQuery "+ name);
    	if (isInit == false) {
    		mMdnsHandler.mdnsError("not init yet!");
    		log("submitQuery but not init yet!");
    		
    		isInit = initNet();
    		if (!isInit)
    		{
    			mMdnsHandler.mdnsError("Retry init still fail!");
    			return;
    		}
    	}
    	commandQueue.offer(new QueryCommand(name));
    	mServiceName = name;
    	Log.i(TAG,"submitQuery size="+commandQueue.size());   
    	
		// Closing the socket wakes the receive loop so it picks up the queued command
		if (mSocket != null) {
			if (android.os.Build.VERSION.SDK_INT >= 24) {
				mSocket.close();
			} else {
				  mSocket.disconnect();
				  mSocket.close();
			}
		}    	
    }

    public void submitQuit() {
    	Log.i(TAG,"submitQuit");
    	log("submitQuit");
    	// The quit is queued before the close, so the woken loop finds it. mStop also ends the
    	// loop if it is checked first.
    	commandQueue.offer(new QuitCommand());
    	
		if (mSocket != null) {
			if (android.os.Build.VERSION.SDK_INT >= 24) {
				mSocket.close();
			} else {
				mSocket.disconnect();
				mSocket.close();
			}
		}
    	
    		
    	if (mMulticastLock != null) {
    		mMulticastLock.release();
    		mMulticastLock = null;
    	}
    	
    	mStop = true;
    }

	private static abstract class Command {
	}

	private static class QueryCommand extends Command {
		public String host;
		public QueryCommand(String host) {
			this.host = host;
		}
	}

	private static class QuitCommand extends Command {
	}
	
	/**
	 * Takes effect at the next loop iteration.
	 */
	public void setDelayTime(int time) {
		delayTime = time;
	}
}
