/*
 * Keeps one shared table of DCPDevice objects, keyed by a string the caller chooses. The table is
 * created on the first getInstance call. Every caller then reads and changes the same map.
 */
package com.drarano.framework.protocol.dcp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DCPDeviceManager {

	private HashMap<String,DCPDevice> hash = null;
	private static DCPDeviceManager manager;
	private DCPDeviceManager(){
		hash = new HashMap<String,DCPDevice>();
	}
	
	/**
	 * The instance is created lazily on the first call, and every later call returns that same
	 * object.
	 */
	public static DCPDeviceManager getInstance(){
		if(manager == null){
			manager = new DCPDeviceManager();
		}
		return manager;
	}
	
	public boolean addNewDevice(String key,DCPDevice device){
		hash.put(key, device);
		return true;
	}
	/**
	 * Converts the parsed message with DCPTool.tranMsgToDevice. A key already present is replaced,
	 * not duplicated.
	 */
	public boolean addNewDevice(String key,DCPMessage message){
		DCPDevice device = DCPTool.tranMsgToDevice(message);
		hash.put(key, device);
		return true;
	}
	
	public void clear(){
		hash.clear();
	}
	
	/**
	 * Copies the map's values into a new list, so changing the list leaves the table untouched.
	 * The order follows the HashMap and is not specified.
	 */
	public List<DCPDevice> getDeviceList(){
		List<DCPDevice> list = new ArrayList<DCPDevice>();
		Collection<DCPDevice> collection = hash.values();
		Iterator<DCPDevice> iterator = collection.iterator();
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}
		return list;
	}
	
	/**
	 * Replaces the whole table and keys each device by getMac(). If two devices share a MAC, the
	 * later one wins, and a device with a null MAC is stored under the null key.
	 */
	public void setDeviceList(List<DCPDevice> list){
		hash.clear();
		Iterator<DCPDevice> iterator = list.iterator();
		while (iterator.hasNext()) {
			DCPDevice device = (DCPDevice) iterator.next();
			hash.put(device.getMac(), device);
		}
	}
	
	public void clearDeviceList(){
		hash.clear();
	}
	
	public DCPDevice getDevice(String key){
		return hash.get(key);
	}
	
	public DCPDevice removeDevice(String key){
		return hash.remove(key);
	}
}
