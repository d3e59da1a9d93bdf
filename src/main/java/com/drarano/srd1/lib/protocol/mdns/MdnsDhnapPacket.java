/*
 * Turns the text of a device's mDNS announcement into typed fields. getDhnapPacket splits the
 * packet name on "//" into key=value pairs and fills in the SSIDs, model, version, flags and a
 * dtype bitmask, copying address, port and name from the source packet. isConnectedHomePacket and
 * isOldFirmware are static filters that read the same name string without building an object.
 * isConnectedHomePacket falls back to the isOldFirmware test when the name has no "dtype" key.
 */
package com.drarano.srd1.lib.protocol.mdns;

public class MdnsDhnapPacket extends MdnsPacket
{
	/**
	 * Bits ORed into dtype by getDhnapPacket, so one device can report several modules; for
	 * example, a dtype value of "100,102" gives 0x0001 | 0x0004 = 5.
	 */
	public static final int MODULE_SENSOR  = 0x0001;
	public static final int MODULE_ACTION  = 0x0002;
	public static final int MODULE_GATEWAY = 0x0004;

	String wlanSSID24G = "", wlanSSID5G ="", model_name = "",
			dcs = "", version = "";

	boolean mydlink = false;
	boolean hnf  = false;
	boolean mydlinkr = false;
	Integer dtype = 0;

	public boolean oldFW = false;
 
	public static boolean isConnectedHomePacket(MdnsPacket packet)
	{
		String name = packet.getName();
		
		// The segment runs from "dtype" up to the next "//" or the end of the name, so it includes
		// the key itself. Each code is matched as a substring, so "dtype=100" and "dtype=101,102"
		// both pass.
		int sIdx = name.indexOf("dtype");
		if (sIdx < 0)
		{
			return isOldFirmware(name);
		}
		
		int eIdx = name.indexOf("//", sIdx+1);
		String dtype = name.substring(sIdx, (eIdx<0)?name.length():eIdx);
		
		if (dtype.contains("100") || 
			dtype.contains("101") || 
			dtype.contains("102"))
			return true;
		
		return false;
	}
	
	/**
	 * Returns true only when the name has no "dtype" key at all and its model_number segment
	 * contains DSP-W215; a name with a dtype key is never treated as old firmware.
	 */
	public static boolean isOldFirmware(String name)
	{
		// for old firmware only support dsp-w215
		int sIdx = name.indexOf("dtype");
		if (sIdx < 0)
		{
			sIdx = name.indexOf("model_number");
			if (sIdx < 0)
				return false;
			
			int eIdx = name.indexOf("//", sIdx+1);
			String model = name.substring(sIdx, (eIdx<0)?name.length():eIdx);
			
			if (model.contains("DSP-W215"))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static MdnsDhnapPacket getDhnapPacket(MdnsPacket packet)
	{
		MdnsDhnapPacket result = new MdnsDhnapPacket();

		String name = packet.getName();
		String[] list = name.split("//");
		
		result.setAddress(packet.getAddress());
		result.setPort(packet.getPort());
		result.setName(packet.getName());

		if (isOldFirmware(name))
			result.oldFW = true;
		
		for (String item : list)
		{
			// Only items with exactly one "=" are used. "a=b=c" splits into three parts, and
			// "key=" splits into one part because split drops trailing empty strings, so both are
			// skipped and the field keeps its default.
			String[] sList = item.split("=");
			if (sList.length != 2)	continue;
			
			// All spaces are removed from keys and values, so an SSID of "My Net" is stored as
			// "MyNet".
			String key = sList[0].replaceAll(" ", ""); 
			String val = sList[1].replaceAll(" ", ""); 
			if (key.contentEquals("mac"))	{
				result.mac = val;
			}
			else if (key.contentEquals("wlan0_ssid"))	{
				result.wlanSSID24G = val;
			}
			else if (key.contentEquals("wlan1_ssid"))	{
				result.wlanSSID5G = val;
			}
			else if (key.contentEquals("model_number"))	{
				result.model_name = val;
			}
			else if (key.contentEquals("dcs"))	{
				result.dcs = val;
			}
			else if (key.contentEquals("version"))	{
				result.version = val;
			}
			else if (key.contentEquals("mydlink"))	{
				// Only the exact value "true" sets a flag; any other value, such as "TRUE" or "1",
				// clears it.
				result.mydlink = val.contentEquals("true");
			}
			else if (key.contentEquals("hnf"))	{
				result.hnf = val.contentEquals("true");
			}
			else if (key.contentEquals("mydlinkr"))	{
				result.mydlinkr = val.contentEquals("true");
			}
			else if (key.contentEquals("dtype"))	{
				// Bits are only ORed in and never cleared, so a repeated dtype key adds its
				// modules to those already set.
				if (val.contains("100"))
				{
					result.dtype |= MODULE_SENSOR;
				}
				if (val.contains("101"))
				{
					result.dtype |= MODULE_ACTION;
				}
				if (val.contains("102"))
				{
					result.dtype |= MODULE_GATEWAY;
				}
			}
		}
		
		return result;
	}
	
	public String getWlanSSID_24G()				{return wlanSSID24G;	}
	public void   setWlanSSID_24G(String val)	{this.wlanSSID24G = val;}
	
	public String getWlanSSID_5G()				{return wlanSSID5G;		}
	public void   setWlanSSID_5G(String val)	{this.wlanSSID5G = val;	}
	
	public String getModelName()				{return model_name;		}
	public void   setModelName(String val)		{this.model_name = val;	}
	
	public String getDcs()						{return dcs;			}
	public void   setDCs(String val)			{this.dcs = val;		}
	
	public String getVersion()					{return version;		}
	public void   setVersion(String val)		{this.version = val;	}

	public boolean getMydlinkSupport()				{return mydlink;		}
	public void    setMydlinkSupport(boolean val)	{this.mydlink = val;	}
	
	public boolean getNewFWAvailable()				{return hnf;			}
	public void    setNewFWAvailable(boolean val)	{this.hnf = val;		}

	public boolean getMydlinkRegistered()				{return mydlinkr;		}
	public void    setMydlinkRegister(boolean val)	{this.mydlinkr = val;	}
	
	public Integer getDtype()							{return dtype;			}
	public void    setDtype(Integer val)				{this.dtype = val;		}
}
