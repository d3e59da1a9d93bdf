/*
 * Keeps one shared in-memory copy of a router's settings. The updateX methods parse XML replies
 * into arrays, maps and lists, typed getters and setters edit them, and the getXNameValuePair
 * methods build form name/value pairs for each section. saveSettings snapshots most sections, each
 * setter recomputes its section's changed flag against that snapshot, and resetSettings copies the
 * snapshot back. Every caller shares the object returned by Instance(). setCurrentContext must
 * come before any setter that calls checkFirstChange, and saveSettings must come before
 * resetSettings. DHCP clients, DNS queries and event history are not part of the snapshot.
 */
package com.drarano.framework.protocol.router;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarano.framework.misc.log.L;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RouterSettings {
    /**
     * Created lazily by Instance(). The constructor is private, so every caller works on this one
     * object and its state.
     */
    private static RouterSettings _self = null;
    
    private String logTag = "RouterSettings";

    /**
     * WEP key length codes. They share the values 0 and 1 with SECURITY_NONE and SECURITY_WEP, so
     * a caller must know which field a number came from before reading it.
     */
    public static final int WEP_64 = 0;
    public static final int WEP_128 = 1;
    /**
     * The WPA modes work as bits: WPA is 2, WPA2 is 4, and SECURITY_WPA_WPA2 is 6, which is 2 | 4.
     * A mask test such as (mode & SECURITY_WPA2) != 0 is therefore true for both 4 and 6.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_WPA = 2;
    public static final int SECURITY_WPA2 = 4;
    public static final int SECURITY_WPA_WPA2 = 6;
    /**
     * One dirty flag per section. Each updateX clears its own flag, the setters recompute it
     * against the saveSettings snapshot, and getSettingsChanged ORs them all together.
     */
    private boolean networkChanged;
    private boolean internetChanged;
    private boolean wirelessChanged;
    private boolean wireless5gChanged;
    private boolean wlanAclChanged;
    private boolean macFilterChanged;
    private boolean adminChanged;
    private boolean portForwardingChanged;
    private boolean emailChanged;
    private boolean logOptChanged;
    /**
     * Set by setCurrentContext. checkFirstChange dereferences it, so it must be set before any
     * setter that calls checkFirstChange.
     */
    private Context context;

    /**
     * Ordinals index networkFields. parseXML fills slots in document order, so the constant order
     * must match the order of values in the network XML. NETWORK_FIELDS_COUNT comes last and gives
     * the array length, which is 9.
     */
    public enum NetworkFields {
        ROUTER_NAME, 
        ROUTER_MODEL, 
        LAN_NETWROK_ADDRESS, 
        DHCP_SERVER_ENABLED, 
        ROUTER_MAC, 
        ROUTER_VER, 
        ROUTER_TIME, 
        ROUTER_LAN, 
        ROUTER_WIRELESS,
        NETWORK_FIELDS_COUNT;
    }
    /**
     * The backup stays null until saveSettings runs. While it is null, every setNetworkField marks
     * the section changed, because Arrays.equals against null is false.
     */
    private String[] networkFields;
    private String[] networkFields_backup;

    /**
     * Positional layout of the internet values, read the same way as NetworkFields. The count
     * constant sizes the array at 6.
     */
    public enum InternetFields {
    	IP_ADDRESS, 
    	DNS,
    	MAC,
        WAN_MODE,
        DOWN_VALUE,
        UP_VALUE,
        INTERNET_FIELDS_COUNT;
    }
    /**
     * Has no backup copy. saveSettings and resetSettings leave it alone, and setInternetField
     * marks the section changed on every call.
     */
    private String[] internetFields;

    /**
     * Keyed by XML element name as stored by parseXMLForMap, so every element of the 2.4 GHz
     * document lands here, not only those listed in WirelessFields.
     */
    private HashMap<String, String> wirelessFieldsMap;
    private HashMap<String, String> wirelessFieldsMap_backup;

    private HashMap<String, String> wireless5gFieldsMap;
    private HashMap<String, String> wireless5gFieldsMap_backup;

    /**
     * Each constant carries the element name used as the key in wirelessFieldsMap.
     * getWirelessField and setWirelessField look values up through getName, so these strings must
     * match the router's tag names exactly, including case.
     */
    public enum WirelessFields{
    	WIRELESS_STA("Wireless_sta"),
		DNS("dns"),
		F_AUTO_CHANNEL("f_auto_channel"),
		SSID("ssid"),
		CHANNEL("channel"),
		MAC("mac"),
		F_AUTHENTICATION("f_authentication"),
		F_WEP_AUTH_TYPE("f_wep_auth_type"),
		CIPHER_TYPE("cipher_type"),
		F_WEP_LEN("f_wep_len"),
		F_WEP_FORMAT("f_wep_format"),
		F_WEP_DEF_KEY("f_wep_def_key"),
		F_WEP("f_wep"),
		F_WPS_PSK("f_wps_psk"),
		F_WPA_PSK_TYPE("f_wpa_psk_type"),
		F_RADIUS_IP1("f_radius_ip1"),
		F_RADIUS_PORT1("f_radius_port1"),
		F_RADIUS_SECRET1("f_radius_secret1");
    	
    	private final String name;
		
        public String getName() {
            return this.name;
        }

		private WirelessFields(String name) {
			this.name = name;
		}
    }

    /**
     * Same element names as WirelessFields, used as keys in wireless5gFieldsMap.
     */
    public enum Wireless5gFields{
    	WIRELESS_STA("Wireless_sta"),
		DNS("dns"),
		F_AUTO_CHANNEL("f_auto_channel"),
		SSID("ssid"),
		CHANNEL("channel"),
		MAC("mac"),
		F_AUTHENTICATION("f_authentication"),
		F_WEP_AUTH_TYPE("f_wep_auth_type"),
		CIPHER_TYPE("cipher_type"),
		F_WEP_LEN("f_wep_len"),
		F_WEP_FORMAT("f_wep_format"),
		F_WEP_DEF_KEY("f_wep_def_key"),
		F_WEP("f_wep"),
		F_WPS_PSK("f_wps_psk"),
		F_WPA_PSK_TYPE("f_wpa_psk_type"),
		F_RADIUS_IP1("f_radius_ip1"),
		F_RADIUS_PORT1("f_radius_port1"),
		F_RADIUS_SECRET1("f_radius_secret1");
    	
    	private final String name;
		
        public String getName() {
            return this.name;
        }

		private Wireless5gFields(String name) {
			this.name = name;
		}
    }

    /**
     * Layout of one DHCP client record: six consecutive slots in dhcpClientFields. Field f of
     * client n sits at slot n * 6 + f, so client 2's MAC is slot 13.
     */
    public enum DhcpClientFields {
        IP_ADDRESS, 
        MAC, 
        HOST_NAME, 
        SECONDS_REMAINING,
        IS_RESERVATION,
        LEARNED_BY,
        DHCPCLIENT_FIELDS_COUNT;
    }
    /**
     * dhcpClientFields therefore holds 253 * 6 = 1518 slots. updateDhcpClients passes the same
     * product to parseXML as the slot limit.
     */
    private static final int MAX_DHCPCLIENT_NUM = 253;
    private String[] dhcpClientFields;

    /**
     * Reported only through getMaxMacFilterNumber. The list methods in this class do not check it.
     */
    private static final int MAX_MACFILTER_NUM = 253;
    /**
     * Parallel lists: position i of addr, hostname and enable describe one filter entry, and
     * enableMacFilter is the list-wide switch. Any method that adds or removes an entry must touch
     * all three lists so that the positions stay aligned.
     */
    public class MacFilterEntry {
        String enableMacFilter;
        Vector<String> addr;
        Vector<String> hostname;
        Vector<String> enable;

        MacFilterEntry()
        {
            enableMacFilter = "0";
            addr = new Vector<String>();
            hostname = new Vector<String>();
            enable = new Vector<String>();
        }

        /**
         * Copies each Vector, so later add, set and remove calls on the live entry do not reach
         * the snapshot. The String elements are shared, which does no harm because a String cannot
         * change.
         */
        protected MacFilterEntry clone()
        {
            MacFilterEntry macFilterFields_clone = new MacFilterEntry();
            macFilterFields_clone.addr = (Vector<String>)addr.clone();
            macFilterFields_clone.hostname = (Vector<String>)hostname.clone();
            macFilterFields_clone.enable = (Vector<String>)enable.clone();
            macFilterFields_clone.enableMacFilter = enableMacFilter;
            return macFilterFields_clone;
        }

        /**
         * Compares the switch string, then the addr list and then the enable list in order. Each
         * size check comes before its element loop, so get(i) on the other entry stays in range.
         */
        public boolean equals(Object anObject) {
            if (this == anObject) {
                return false;
            }

            if (anObject == null) {
                return false;
            }

            if (!(anObject instanceof MacFilterEntry))
            {
                return false;
            }

            MacFilterEntry anotherMacFilterField = (MacFilterEntry)anObject;
            if (!enableMacFilter.equals(anotherMacFilterField.enableMacFilter))
            {
                return false;
            }
            if (addr.size() != anotherMacFilterField.addr.size())
            {
                return false;
            }
            for (int i = 0; i < addr.size(); ++i)
            {
                if (!addr.get(i).equals(anotherMacFilterField.addr.get(i)))
                {
                    return false;
                }
            }
            if (enable.size() != anotherMacFilterField.enable.size())
            {
                return false;
            }
            for (int i = 0; i < enable.size(); ++i)
            {
                if (!enable.get(i).equals(anotherMacFilterField.enable.get(i)))
                {
                    return false;
                }
            }
            
            return true;
        }
    }
    private MacFilterEntry macFilterFields;
    private RouterSettings.MacFilterEntry macFilterFields_backup;

    /**
     * Used by getWlanAclNameValuePair, which pads the request out to this many numbered slots, 0
     * to 24.
     */
    private static final int MAX_WLANACL_NUM = 25;
    /**
     * Same parallel-list layout as MacFilterEntry, with mode in place of the switch. mode starts
     * at "0" and is replaced by the text of the mode element when the list is parsed.
     */
    public class WlanAclEntry {
        String mode = "0";
        Vector<String> addr;
        Vector<String> enable;
        Vector<String> hostname;

        WlanAclEntry()
        {
            addr = new Vector<String>();
            enable = new Vector<String>();
            hostname = new Vector<String>();
        }

        /**
         * The three Vectors are copied, so editing the live lists leaves wlanAclFields_backup
         * unchanged.
         */
        protected WlanAclEntry clone()
        {
            WlanAclEntry wlanAclEntry_clone = new WlanAclEntry();
            wlanAclEntry_clone.addr = (Vector<String>)addr.clone();
            wlanAclEntry_clone.enable = (Vector<String>)enable.clone();
            wlanAclEntry_clone.hostname = (Vector<String>)hostname.clone();
            wlanAclEntry_clone.mode = mode;
            return wlanAclEntry_clone;
        }

        /**
         * Same comparison order as MacFilterEntry.equals: mode, then addr, then enable, with each
         * size check guarding its element loop.
         */
        public boolean equals(Object anObject) {
            if (this == anObject) {
                return false;
            }

            if (anObject == null) {
                return false;
            }

            if (!(anObject instanceof WlanAclEntry))
            {
                return false;
            }

            WlanAclEntry anotherWlanAclField = (WlanAclEntry)anObject;
            if (!mode.equals(anotherWlanAclField.mode))
            {
                return false;
            }
            if (addr.size() != anotherWlanAclField.addr.size())
            {
                return false;
            }
            for (int i = 0; i < addr.size(); ++i)
            {
                if (!addr.get(i).equals(anotherWlanAclField.addr.get(i)))
                {
                    return false;
                }
            }
            if (enable.size() != anotherWlanAclField.enable.size())
            {
                return false;
            }
            for (int i = 0; i < enable.size(); ++i)
            {
                if (!enable.get(i).equals(anotherWlanAclField.enable.get(i)))
                {
                    return false;
                }
            }
            
            return true;
        }
    }
    private WlanAclEntry wlanAclFields;
    private WlanAclEntry wlanAclFields_backup;

    /**
     * Two admin values filled by position from the admin XML. The allow flag must stay at ordinal
     * 0, because isAdminEqual treats slot 0 specially.
     */
    public enum AdminFields {
        WEB_SERVER_ALLOW_WAN_HTTP,
        WEB_SERVER_WAN_PORT_HTTP,
        ADMIN_FIELDS_COUNT;
    }
    private String[] adminFields;
    private String[] adminFields_backup;

    /**
     * Rules are stored like DHCP clients: 24 records of six slots each, 144 slots in all, with
     * field f of rule n at slot n * 6 + f.
     */
    private static final int MAX_PORTFORWARDING_NUM = 24;
    public enum PortForwardingFields {
        NAME,
        IP,
        LAN_PORT,
        WAN_PORT,
        PROTOCOL,
        ON_OFF,
        PORTFORWARDING_FIELDS_COUNT;
    }
    private String[] portForwardingFields;
    private String[] portForwardingFields_backup;

    /**
     * Fourteen values filled by position from the email XML. The three LOG_OPT slots are stored,
     * but both email builders send a fixed "true" for those options instead.
     */
    public enum EmailFields {
        CONFIG_LOG_TO_SYSLOG,
        CONFIG_LOG_SYSLOG_ADDR,
        LOG_OPT_SYSTEM,
        LOG_OPT_DROPPACKETS,
        LOG_OPT_SYSACTIVITY,
        SMTP_EMAIL_ADDR,
        SMTP_EMAIL_SUBJECT,
        SMTP_EMAIL_FROM_EMAIL_ADDR,
        SMTP_EMAIL_SERVER_ADDR,
        SMTP_EMAIL_ENABLE_SMTP_AUTH,
        SMTP_EMAIL_ACC_NAME,
        SMTP_EMAIL_PASS,
        SMTP_EMAIL_PORT,
        SMTP_EMAIL_SECRET,
        EMAIL_FIELDS_COUNT;
    }
    private String[] emailFields;
    private String[] emailFields_backup;
    /**
     * Plain holders with a getter and a setter each. No other method in this class reads them, and
     * the apply and reboot builders send fixed Sta_type and Sta_reboot values.
     */
    private String emailService;
    private String staType;
    private String staReboot;

    public String getEmailService() {
        return emailService;
    }

    public void setEmailService(String emailService) {
        this.emailService = emailService;
    }

    /**
     * Four log switches by position. LOG_ENABLE is parsed, but getLogOptNameValuePair works out
     * config.log_enable from the other three.
     */
    public enum LogOptFields {
        LOG_ENABLE,
        LOG_USERLOGINFO,
        LOG_FWUPGRADE,
        LOG_WIRELESSWARN,
        LOGOPT_FIELDS_COUNT;
    }
    private String[] logOptFields;
    private String[] logOptFields_backup;

    /**
     * Rebuilt by parseDnsQueryXML with one entry per MAC, where MACs are compared without regard
     * to case.
     */
    private Vector<DnsQueryEntry> dnsQueryFields;
    /**
     * One device: its MAC and every name seen for it, in parse order and with duplicates, until
     * getDnsQueryFieldByMac trims the list.
     */
    public class DnsQueryEntry 
    {
        String mac;
        Vector<String> dns;

        DnsQueryEntry()
        {
            mac = "";
            dns = new Vector<String>();
        }
    }

    /**
     * Holds the MACs sorted into three lists by event kind in parseTriggedEventHistoryXML. Only
     * unwelcome_mac is read in this class, by the unwelcome getters and by addToDhcpFields.
     */
    public class TriggedEventHistoryEntry 
    {
        Vector<String> new_user_mac;
        Vector<String> new_firmware_mac;
        Vector<String> unwelcome_mac;

        TriggedEventHistoryEntry()
        {
            new_user_mac = new Vector<String>();
            new_firmware_mac = new Vector<String>();
            unwelcome_mac = new Vector<String>();
        }
    }
    private TriggedEventHistoryEntry triggedEventHistoryFields;

    /**
     * Allocates every array at full size with null slots, and leaves the backups null until
     * saveSettings. Before the update methods run, getDhcpclientNumber sees null, which is not "",
     * in every slot and reports 253. In the same way, getPortForwardingNumber reports 24.
     */
    private RouterSettings() {
        clearSettingsChanged();
        networkFields = new String[NetworkFields.NETWORK_FIELDS_COUNT.ordinal()];
        internetFields = new String[RouterSettings.InternetFields.INTERNET_FIELDS_COUNT.ordinal()];
        wirelessFieldsMap = new HashMap<String, String>();
        wireless5gFieldsMap = new HashMap<String, String>();
        macFilterFields = new MacFilterEntry();
        wlanAclFields = new WlanAclEntry();
        dhcpClientFields = new String[DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal() * MAX_DHCPCLIENT_NUM];
        portForwardingFields = new String[PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal() * MAX_PORTFORWARDING_NUM];
        adminFields = new String[AdminFields.ADMIN_FIELDS_COUNT.ordinal()];
        emailFields = new String[EmailFields.EMAIL_FIELDS_COUNT.ordinal()];
        logOptFields = new String[LogOptFields.LOGOPT_FIELDS_COUNT.ordinal()];
        dnsQueryFields = new Vector<RouterSettings.DnsQueryEntry>();
        triggedEventHistoryFields = new TriggedEventHistoryEntry();
    }

    /**
     * Builds the object on the first call and returns that same object on every later call, so
     * values loaded through one caller are visible to all others.
     */
    public static RouterSettings Instance() {
        if (_self == null) {
            _self = new RouterSettings();
        }
        return _self;
    }
    
    public void setCurrentContext( Context context) {
        this.context = context;
    }
    
    public Context getCurrentContext() {
        return context;
    }
	
    /**
     * Uses a non-short-circuit OR over all ten section flags. checkFirstChange treats a false
     * result as "no edit yet since the last load or clear".
     */
    public boolean getSettingsChanged() {
        return networkChanged | 
               internetChanged | 
               wirelessChanged | 
               wireless5gChanged | 
               macFilterChanged | 
               wlanAclChanged | 
               adminChanged | 
               portForwardingChanged | 
               emailChanged |
               logOptChanged ;
    }

    /**
     * Covers every flag except the MAC filter and wireless ACL flags, which getConnSusListChanged
     * reports. The two methods together cover the same ten flags as getSettingsChanged.
     */
    public boolean getSetChangedEcptConnSusList() {
        return networkChanged | 
               internetChanged | 
               wirelessChanged | 
               wireless5gChanged | 
               adminChanged | 
               portForwardingChanged | 
               emailChanged |
               logOptChanged ;
    }

    public boolean getConnSusListChanged() {
        return macFilterChanged | 
               wlanAclChanged;
    }

    /**
     * Resets only the flags; field values and backups are untouched. Called from the constructor
     * and from resetSettings.
     */
    public void clearSettingsChanged(){
        networkChanged = false;
        internetChanged = false;
        wirelessChanged = false;
        wireless5gChanged = false;
        macFilterChanged = false;
        wlanAclChanged = false;
        adminChanged = false;
        portForwardingChanged = false;
        emailChanged = false;
        logOptChanged = false;
    }

    /**
     * Snapshots every section except internet, DHCP clients, DNS queries and event history. Arrays
     * and maps are copied one level deep, which is enough because their values are Strings. The
     * setters compare the live values against these copies to set their flags.
     */
    @SuppressWarnings("unchecked")
    public void saveSettings() {
        networkFields_backup = networkFields.clone();

        wirelessFieldsMap_backup = (HashMap<String, String>) wirelessFieldsMap.clone();

        wireless5gFieldsMap_backup = (HashMap<String, String>) wireless5gFieldsMap.clone();

        macFilterFields_backup = macFilterFields.clone();

        wlanAclFields_backup = wlanAclFields.clone();

        adminFields_backup = adminFields.clone();

        portForwardingFields_backup = portForwardingFields.clone();

        emailFields_backup = emailFields.clone();

        logOptFields_backup = logOptFields.clone();
    }

    /**
     * Restores the snapshot and clears every flag. Each backup is cloned again instead of
     * assigned, so later edits leave the snapshot intact and a second reset still works.
     * saveSettings must have run first; otherwise the null networkFields_backup makes the first
     * clone throw NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public void resetSettings() {
        clearSettingsChanged();

        networkFields = networkFields_backup.clone();

        wirelessFieldsMap = (HashMap<String, String>) wirelessFieldsMap_backup.clone();

        wireless5gFieldsMap = (HashMap<String, String>) wireless5gFieldsMap_backup.clone();

        macFilterFields = macFilterFields_backup.clone();

        wlanAclFields = wlanAclFields_backup.clone();

        adminFields = adminFields_backup.clone();

        portForwardingFields = portForwardingFields_backup.clone();

        emailFields = emailFields_backup.clone();

        logOptFields = logOptFields_backup.clone();
    }
    
    public void setStaType(String str){
    	staType=str;
    }
    
    public void setStaReboot(String str){
    	staReboot=str;
    }
    
    public String getStaType(){
    	return staType;
    }
    
    public String getStaReboot(){
    	return staReboot;
    }

    /**
     * Clears the flag before parsing, so freshly loaded values count as unchanged. The backup is
     * not refreshed here, so a later setter still compares against whatever saveSettings stored
     * last.
     */
    public boolean updateNetwork(String xmlStream) {
        networkChanged = false;
        return parseXML(xmlStream, NetworkFields.NETWORK_FIELDS_COUNT.ordinal(), networkFields);
    }

    /**
     * Only the LAN address and the DHCP switch are sent, together with the settingsChanged marker.
     * The other network values are left out of the request.
     */
    public void getNetworkNameValuePair(HashMap<String, String> nameValuePairs){
        nameValuePairs.clear();
        nameValuePairs.put("settingsChanged", "1");
        nameValuePairs.put("config.lan_network_address", networkFields[NetworkFields.LAN_NETWROK_ADDRESS.ordinal()]);
        nameValuePairs.put("config.dhcp_server_enabled", networkFields[NetworkFields.DHCP_SERVER_ENABLED.ordinal()]);
    }

    public String getNetworkField(NetworkFields networkFieldsIndex) {
        return networkFields[networkFieldsIndex.ordinal()];
    }

    /**
     * checkFirstChange runs before the write, so getSettingsChanged still reflects the state
     * before this edit. The flag then follows a full array comparison, so setting a value back to
     * its saved content clears the flag again.
     */
    public void  setNetworkField(NetworkFields networkFieldsIndex, String value) {
    	checkFirstChange();
        networkFields[networkFieldsIndex.ordinal()] = value;
        if (!Arrays.equals(networkFields, networkFields_backup)) {
            networkChanged = true;
        } else {
            networkChanged = false;
        }
    }

    public boolean getNetworkChanged() {
        return networkChanged;
    }

    /**
     * Fills the six internet slots by position through parseXML.
     */
    public boolean updateInternet(String xmlStream) {
        internetChanged = false;
        return parseXML(xmlStream, RouterSettings.InternetFields.INTERNET_FIELDS_COUNT.ordinal(), internetFields);
    }

    /**
     * Leaves the map empty; no internet value is sent.
     */
    public void getInternetNameValuePair(HashMap<String, String> nameValuePairs){
        nameValuePairs.clear();
    }

    public String getInternetField(RouterSettings.InternetFields internetFieldsIndex) {
        return internetFields[internetFieldsIndex.ordinal()];
    }

    /**
     * Sets the flag on every call, even when the value is the same, because the internet section
     * has no snapshot to compare against.
     */
    public void  setInternetField(RouterSettings.InternetFields internetFieldsIndex, String value) {
    	checkFirstChange();
        internetChanged = true;
        internetFields[internetFieldsIndex.ordinal()] = value;
    }

    public boolean getInternetChanged() {
        return internetChanged;
    }
    
    /**
     * Decodes one level of entity references inside the first <ssid> through the last </ssid>,
     * then escapes XML special characters there so a raw or escaped SSID such as a&b can be
     * parsed. A null input becomes "". If either tag is missing, substring
     * gets a bad index and throws to the caller. The replace works on the whole document, so every
     * matching substring outside the ssid element is changed too.
     */
    private  String decodeRouterSSID(String updateWirelessConfig){
        String str=updateWirelessConfig;
        if(updateWirelessConfig != null){
            int ssidFirstIndex = updateWirelessConfig.indexOf("<ssid>");
            int ssidEndIndex = updateWirelessConfig.lastIndexOf("</ssid>");
            String ssid = updateWirelessConfig.substring(ssidFirstIndex+6, ssidEndIndex);
            String encodeSSID = ssid;
            encodeSSID = encodeSSID.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"")
            		.replaceAll("&apos;", "'").replaceAll("&amp;", "&");
            encodeSSID = encodeSSID.replaceAll("&", "&amp;").replaceAll("'", "&apos;")
            		.replaceAll("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
            str = updateWirelessConfig.replace(ssid, encodeSSID);
        }else{
        	str="";
        }
        return str;
    }
    /**
     * Whitespace and entity references other than "&amp;" and "&lt;" are decoded before parsing,
     * then decodeRouterSSID normalises and escapes the SSID text. A raw '&' or '<' in other fields
     * can make the XML invalid, and parseXMLForMap keeps only what it read before the error.
     */
    public boolean updateWireless(final String updateWirelessConfig, final String model) {
        wirelessChanged = false;
        // Newlines and tabs are removed first, so the parser sees no whitespace-only text between
        // tags. Without this, parseXMLForMap would store such whitespace as the value of the next
        // empty element.
        String transfer = updateWirelessConfig.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\t", "")
        		.replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&#39;", "'").replaceAll("&gt;", ">").replaceAll("&nbsp;", " ");
        
        L.i(logTag, "updateWireless", "updateWireless 24g config length = " + updateWirelessConfig.length());
        
        return parseXMLForMap(decodeRouterSSID(transfer), wirelessFieldsMap);
    }
    public boolean updateWireless5g(String updateWirelessConfig, String model) {
        wireless5gChanged = false;
        
        // Unlike the 2.4 GHz path, this escapes '&', quotes and apostrophes instead of decoding
        // them, so an input that already has "&amp;" becomes "&amp;amp;"; inside the SSID,
        // decodeRouterSSID undoes one level before escaping it.
        String transfer = updateWirelessConfig.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\t", "").replaceAll("&", "&amp;")
        		.replaceAll("'", "&apos;").replaceAll("\"", "&quot;"); 
        L.i(logTag, "updateWireless5g", "updateWireless 5g config length = " + updateWirelessConfig.length());
        
        return parseXMLForMap(decodeRouterSSID(transfer), wireless5gFieldsMap);
    }

    /**
     * A key missing from the map is sent as null, which HashMap stores as it is. f_ap_hidden,
     * f_wep_auth_type and f_wep_format are always sent as fixed values, whatever was parsed.
     */
    public void getWirelessNameValuePair(HashMap<String, String> nameValuePairs) {
        nameValuePairs.clear();
        
        nameValuePairs.put("settingsChanged", "1");
        nameValuePairs.put("f_enable", wirelessFieldsMap.get(WirelessFields.WIRELESS_STA.getName()));
        nameValuePairs.put("f_channel", wirelessFieldsMap.get(WirelessFields.CHANNEL.getName()));
        nameValuePairs.put("f_auto_channel", wirelessFieldsMap.get(WirelessFields.F_AUTO_CHANNEL.getName()));
        nameValuePairs.put("f_ap_hidden", "0");
        nameValuePairs.put("f_ssid", wirelessFieldsMap.get(WirelessFields.SSID.getName()));
        nameValuePairs.put("f_authentication", wirelessFieldsMap.get(WirelessFields.F_AUTHENTICATION.getName()));
        nameValuePairs.put("f_wep_auth_type", "1");
        // A cipher that is missing, or is anything other than "1", "2" or "3", is sent as "3"; for
        // example, a parsed "0" goes out as "3".
        String val = wirelessFieldsMap.get(WirelessFields.CIPHER_TYPE.getName());
        if (val == null || (!val.equals("1") && !val.equals("2") && !val.equals("3"))) {
            val = "3";
        }
        nameValuePairs.put("f_cipher", val);

        val = wirelessFieldsMap.get(WirelessFields.F_WEP_LEN.getName());
        nameValuePairs.put("f_wep_len", val);
        nameValuePairs.put("f_wep_format", "1");
        nameValuePairs.put("f_wep_def_key", wirelessFieldsMap.get(WirelessFields.F_WEP_DEF_KEY.getName()));
        nameValuePairs.put("f_wep", wirelessFieldsMap.get(WirelessFields.F_WEP.getName()));
        nameValuePairs.put("f_wpa_psk", wirelessFieldsMap.get(WirelessFields.F_WPS_PSK.getName()));
        val = wirelessFieldsMap.get(WirelessFields.F_WPA_PSK_TYPE.getName());
        
        // Only "1" is kept. A null or any other value, such as "3", is sent as "2".
        if (val == null || (!val.equals("1") )) {
            val = "2";
        }
        nameValuePairs.put("f_wpa_psk_type", val);
        
        nameValuePairs.put("f_radius_ip1", wirelessFieldsMap.get(WirelessFields.F_RADIUS_IP1.getName()));
        nameValuePairs.put("f_radius_port1", wirelessFieldsMap.get(WirelessFields.F_RADIUS_PORT1.getName()));
        nameValuePairs.put("f_radius_secret1", wirelessFieldsMap.get(WirelessFields.F_RADIUS_SECRET1.getName()));
    }
    /**
     * Mirrors getWirelessNameValuePair for the 5 GHz map, with the same fixed values and defaults.
     */
    public void getWireless5gNameValuePair(HashMap<String, String> nameValuePairs) {
        nameValuePairs.clear();
        
        nameValuePairs.put("settingsChanged", "1");
        nameValuePairs.put("f_enable", wireless5gFieldsMap.get(Wireless5gFields.WIRELESS_STA.getName()));
        nameValuePairs.put("f_channel", wireless5gFieldsMap.get(Wireless5gFields.CHANNEL.getName()));
        nameValuePairs.put("f_auto_channel", wireless5gFieldsMap.get(Wireless5gFields.F_AUTO_CHANNEL.getName()));
        nameValuePairs.put("f_ap_hidden", "0");
        nameValuePairs.put("f_ssid", wireless5gFieldsMap.get(Wireless5gFields.SSID.getName()));
        nameValuePairs.put("f_authentication", wireless5gFieldsMap.get(Wireless5gFields.F_AUTHENTICATION.getName()));
        nameValuePairs.put("f_wep_auth_type", "1");
        // Uses the 2.4 GHz enum, but both enums map CIPHER_TYPE to "cipher_type", so this reads
        // the 5 GHz value.
        String val = wireless5gFieldsMap.get(WirelessFields.CIPHER_TYPE.getName());
        if (val == null || (!val.equals("1") && !val.equals("2") && !val.equals("3"))) {
            val = "3";
        }
        nameValuePairs.put("f_cipher", val);

        val = wireless5gFieldsMap.get(Wireless5gFields.F_WEP_LEN.getName());
        nameValuePairs.put("f_wep_len", val);
        nameValuePairs.put("f_wep_format", "1");
        nameValuePairs.put("f_wep_def_key", wireless5gFieldsMap.get(Wireless5gFields.F_WEP_DEF_KEY.getName()));
        nameValuePairs.put("f_wep", wireless5gFieldsMap.get(Wireless5gFields.F_WEP.getName()));
        nameValuePairs.put("f_wpa_psk", wireless5gFieldsMap.get(Wireless5gFields.F_WPS_PSK.getName()));
        val = wireless5gFieldsMap.get(Wireless5gFields.F_WPA_PSK_TYPE.getName());
        if (val == null || (!val.equals("1") )) {
            val = "2";
        }
        nameValuePairs.put("f_wpa_psk_type", val);

        nameValuePairs.put("f_radius_ip1", wireless5gFieldsMap.get(Wireless5gFields.F_RADIUS_IP1.getName()));
        nameValuePairs.put("f_radius_port1", wireless5gFieldsMap.get(Wireless5gFields.F_RADIUS_PORT1.getName()));
        nameValuePairs.put("f_radius_secret1", wireless5gFieldsMap.get(Wireless5gFields.F_RADIUS_SECRET1.getName()));
    }
    public String getWirelessField(RouterSettings.WirelessFields wirelessFieldsIndex) {
        return wirelessFieldsMap.get(wirelessFieldsIndex.getName());
    }
    public String getWireless5gField(RouterSettings.Wireless5gFields wireless5gFieldsIndex) {
        return wireless5gFieldsMap.get(wireless5gFieldsIndex.getName());
    }

    /**
     * HashMap.equals compares both keys and values. Putting a key that the snapshot lacks
     * therefore counts as a change, even when the value is null.
     */
    public void  setWirelessField(RouterSettings.WirelessFields wirelessFieldsIndex, String value) {
    	checkFirstChange();
        wirelessFieldsMap.put(wirelessFieldsIndex.getName(), value);
        if (!wirelessFieldsMap.equals(wirelessFieldsMap_backup)) {
            wirelessChanged = true;
        } else {
            wirelessChanged = false;
        }
    }

    public void  setWireless5gField(RouterSettings.Wireless5gFields wireless5gFieldsIndex, String value) {
    	checkFirstChange();
        wireless5gFieldsMap.put(wireless5gFieldsIndex.getName(), value);
        if (!wireless5gFieldsMap.equals(wireless5gFieldsMap_backup)) {
            wireless5gChanged = true;
        } else {
            wireless5gChanged = false;
        }
    }

    public boolean getWirelessChanged() {
        return wirelessChanged;
    }
    public boolean getWireless5gChanged() {
        return wireless5gChanged;
    }

    /**
     * Every slot is reset to the "" literal first, so records left over from a longer earlier list
     * disappear and getDhcpclientNumber can find where the new list ends.
     */
    public boolean updateDhcpClients(String xmlStream) {
        for (int i = 0; i < MAX_DHCPCLIENT_NUM * DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal(); ++i) {
            dhcpClientFields[i] = "";
        }
        return parseXML(xmlStream, MAX_DHCPCLIENT_NUM * DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal(), dhcpClientFields);
    }

    /**
     * Steps one six-slot record at a time and stops at the first record whose IP slot is the ""
     * literal; the test compares references. With two clients, slot 12 holds "", the loop ends at
     * i = 12, and 12 / 6 = 2 is returned.
     */
    public int getDhcpclientNumber() {
        int i = 0;
        for (i = 0; i < MAX_DHCPCLIENT_NUM * DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal() && dhcpClientFields[i] != ""; i += DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal()) {
            ;
        }
        return i / DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal();
    }

    /**
     * Has no range check. A client index at or past the count returns "" from a cleared slot, and
     * an index of 253 or more throws.
     */
    public String getDhcpclientField(DhcpClientFields dhcpClientFieldsIndex, int dhcpClientIndex) {
        return dhcpClientFields[dhcpClientIndex * DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal() + dhcpClientFieldsIndex.ordinal()];
    }

    /**
     * Returns what parseMacFilterXML returns: true after a full parse, false when parsing threw.
     */
    public boolean  updateMacFilter(String xmlStream) {
        return parseMacFilterXML(xmlStream);
    }

    /**
     * Sends macFltMode "2" and one numbered group of fields per entry. Colons are removed from
     * each MAC, so "00:11:22:33:44:55" is sent as "001122334455". The hostname and enable lists
     * must be at least as long as addr, or elementAt throws.
     */
    public void getMacFilterNameValuePair(HashMap<String, String> nameValuePairs) {
        nameValuePairs.clear();
        nameValuePairs.put("settingsChanged", "1");
        nameValuePairs.put("macFltMode", "2");
        String CleanMacAddr;
        for (int i = 0; i < getMacFilterNumber(); ++i) {
            String entry_enable_XX = "entry_enable_" + Integer.toString(i);
            String mac_XX = "mac_" + Integer.toString(i);
            String mac_hostname_XX = "mac_hostname_" + Integer.toString(i);
            String sched_name_XX = "sched_name_" + Integer.toString(i);

            CleanMacAddr = macFilterFields.addr.elementAt(i).replace(":", "");

            nameValuePairs.put(entry_enable_XX, macFilterFields.enable.elementAt(i));
            nameValuePairs.put(mac_XX, CleanMacAddr);
            nameValuePairs.put(mac_hostname_XX, macFilterFields.hostname.elementAt(i));
            nameValuePairs.put(sched_name_XX, "Always");
        }
    }

    /**
     * Counts by addr only. The index-based getters line up only while all three lists have this
     * length.
     */
    public int getMacFilterNumber() {
        return macFilterFields.addr.size();
    }

    public String getEnableMacFilter() {
        return macFilterFields.enableMacFilter;
    }

    /**
     * Unlike the field setters, the MAC filter and ACL methods do not call checkFirstChange, so a
     * first edit made here does not reach showRemindRebootDialog.
     */
    public void  setEnableMacFilter(String value) {
        macFilterFields.enableMacFilter = value;
        if (!macFilterFields.equals(macFilterFields_backup)) {
            macFilterChanged = true;
        } else {
            macFilterChanged = false;
        }
    }

    public String getMacFilterAddr(int index) {
        return macFilterFields.addr.elementAt(index);
    }

    public String getMacFilterHostname(int index) {
        return macFilterFields.hostname.elementAt(index);
    }

    public String getMacFilterEnable(int index) {
        return macFilterFields.enable.elementAt(index);
    }

    /**
     * An index at or past the end appends rather than padding, so index 7 on a three-entry list
     * adds the entry at position 3. A negative index reaches Vector.set and throws.
     */
    public void  setMacFilter(int index, String macAddr, String hostName, String enable) {
        if (index >= macFilterFields.addr.size()) {
            macFilterFields.addr.add(macAddr);
            macFilterFields.hostname.add(hostName);
            macFilterFields.enable.add(enable);
        } else {
            macFilterFields.addr.set(index, macAddr);
            macFilterFields.hostname.set(index, hostName);
            macFilterFields.enable.set(index, enable);
        }
        if (!macFilterFields.equals(macFilterFields_backup)) {
            macFilterChanged = true;
        } else {
            macFilterChanged = false;
        }
    }

    /**
     * Appends to all three lists, then recomputes the flag against the snapshot.
     */
    public void addMacFilter(String macAddr, String hostName, String enable) {
        macFilterFields.addr.add(macAddr);
        macFilterFields.hostname.add(hostName);
        macFilterFields.enable.add(enable);
        if (!macFilterFields.equals(macFilterFields_backup)) {
            macFilterChanged = true;
        } else {
            macFilterChanged = false;
        }
    }

    /**
     * addToDhcpFields must run first, because it reads the entry by index. After the removes,
     * every later entry shifts down by one.
     */
    public void removeMacFilter(int index) {
        addToDhcpFields(index);
        macFilterFields.addr.remove(index);
        macFilterFields.hostname.remove(index);
        macFilterFields.enable.remove(index);
        if (!macFilterFields.equals(macFilterFields_backup)) {
            macFilterChanged = true;
        } else {
            macFilterChanged = false;
        }
    }

    /**
     * Copies a MAC filter entry back into the DHCP client list as a placeholder record, unless
     * that MAC is already listed there or in the unwelcome list. The record starts at
     * getDhcpclientNumber() * 6 and holds placeholder IP text, the MAC, the hostname and then
     * "temp" in the last three fields. No bound is checked, so with 253 records the first write
     * throws ArrayIndexOutOfBoundsException.
     */
    public void addToDhcpFields(int index) {
        String MacAddr = macFilterFields.addr.get(index);
        String Hostname = macFilterFields.hostname.get(index);

        if (isExistInDhcpField(MacAddr) || isExistedInUnwelcome(MacAddr)) {
            return;
        }
        int lNumField = DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal();
        int lIndex = getDhcpclientNumber() * lNumField;
        dhcpClientFields[lIndex++] = "-  .  -  .  -  .  -";
        dhcpClientFields[lIndex++] = MacAddr;
        dhcpClientFields[lIndex++] = Hostname;
        dhcpClientFields[lIndex++] = "temp";
        dhcpClientFields[lIndex++] = "temp";
        dhcpClientFields[lIndex++] = "temp";
    }


    /**
     * Starts at slot 1 and steps by six, so only the MAC field of each record is tested, across
     * all 253 records including empty ones. Case is ignored, so "aa:bb" matches "AA:BB". A null
     * MacAddr throws.
     */
    private boolean isExistInDhcpField(String MacAddr) {
        int lNumField = DhcpClientFields.DHCPCLIENT_FIELDS_COUNT.ordinal();
        int lNumEnd = dhcpClientFields.length;
        for (int i = 1; i < lNumEnd; i += lNumField) {
            if (MacAddr.equalsIgnoreCase(dhcpClientFields[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Goes through Instance(), which returns this same object, and compares without regard to
     * case.
     */
    private boolean isExistedInUnwelcome(String MacAddr) {
        int i = 0;
        int lNumEnd = Instance().getUnwelcomeListNumber();
        for (i = 0; i < lNumEnd; ++i) {
            if (MacAddr.equalsIgnoreCase(Instance().getUnwelcomeMac(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean getMacFliterChanged() {
        return macFilterChanged;
    }

    public boolean updateWlanAcl(String WlanAclXML) {
        return parseWlanAclXML(WlanAclXML);
    }

    /**
     * Sends macFltMode "1" and pads the request to MAX_WLANACL_NUM groups. With three entries,
     * groups 0 to 2 carry data and groups 3 to 24 carry enable "0" and empty addresses. mac_addr_N
     * keeps the colons, while mac_N drops them. With more than 25 entries the padding loop does
     * not run and every entry is sent.
     */
    public void getWlanAclNameValuePair(HashMap<String, String> nameValuePairs) {
        nameValuePairs.clear();
        nameValuePairs.put("settingsChanged", "1");
        nameValuePairs.put("macFltMode", "1");
        for (int i = 0; i < getWlanAclNumber(); ++i) {
            String mac_addr_XX = "mac_addr_" + Integer.toString(i);
            String mac_XX = "mac_" + Integer.toString(i);
            String entry_enable_XX = "entry_enable_" + Integer.toString(i);

            nameValuePairs.put(entry_enable_XX, wlanAclFields.enable.elementAt(i));
            nameValuePairs.put(mac_addr_XX, wlanAclFields.addr.elementAt(i));
            nameValuePairs.put(mac_XX, wlanAclFields.addr.elementAt(i).replace(":", ""));
        }
        for (int i = getWlanAclNumber(); i < MAX_WLANACL_NUM; ++i) {
            String mac_addr_XX = "mac_addr_" + Integer.toString(i);
            String mac_XX = "mac_" + Integer.toString(i);
            String entry_enable_XX = "entry_enable_" + Integer.toString(i);

            nameValuePairs.put(entry_enable_XX, "0");
            nameValuePairs.put(mac_addr_XX, "");
            nameValuePairs.put(mac_XX, "");
        }
    }

    public int getWlanAclNumber() {
        return wlanAclFields.addr.size();
    }

    public String getEnableWlanAcl() {
        return wlanAclFields.mode;
    }

    public void  setEnableWlanAcl(String value) {
        wlanAclFields.mode = value;
        if (!wlanAclFields.equals(wlanAclFields_backup)) {
            wlanAclChanged = true;
        } else {
            wlanAclChanged = false;
        }
    }

    public String getWlanAclAddr(int index) {
        return wlanAclFields.addr.elementAt(index);
    }

    public String getWlanAclEnable(int index) {
        return wlanAclFields.enable.elementAt(index);
    }

    public int getMaxMacFilterNumber() {
        return MAX_MACFILTER_NUM;
    }

    public int getMaxWlanAclNumber() {
        return MAX_WLANACL_NUM;
    }

    /**
     * Appends past the end in the same way as setMacFilter. Only addr and enable are written.
     */
    public void  setWlanAcl(int index, String addr, String enable) {
        if (index >= wlanAclFields.addr.size()) {
            wlanAclFields.addr.add(addr); 
            wlanAclFields.enable.add(enable);
        } else
        {
            wlanAclFields.addr.set(index, addr);
            wlanAclFields.enable.set(index, enable);
        }
        if (!wlanAclFields.equals(wlanAclFields_backup)) {
            wlanAclChanged = true;
        } else {
            wlanAclChanged = false;
        }
    }

    public void addWlanAcl(String addr, String enable) {
        wlanAclFields.addr.add(addr);
        wlanAclFields.enable.add(enable);
        if (!wlanAclFields.equals(wlanAclFields_backup)) {
            wlanAclChanged = true;
        } else {
            wlanAclChanged = false;
        }
    }

    /**
     * Later addr and enable entries shift down by one; an index outside the list throws.
     */
    public void removeWlanAcl(int index) {
        wlanAclFields.addr.remove(index);
        wlanAclFields.enable.remove(index);
        if (!wlanAclFields.equals(wlanAclFields_backup)) {
            wlanAclChanged = true;
        } else {
            wlanAclChanged = false;
        }
    }

    public boolean getWlanAclChanged() {
        return wlanAclChanged;
    }

    /**
     * Fills the two admin slots by position through parseXML.
     */
    public boolean updateAdmin(String xmlStream) {
        adminChanged = false;
        return parseXML(xmlStream, AdminFields.ADMIN_FIELDS_COUNT.ordinal(), adminFields);
    }

    public void getAdminNameValuePair(HashMap<String, String> nameValuePairs) {
        nameValuePairs.clear();
        nameValuePairs.put("settingsChanged", "1");
        nameValuePairs.put("config.web_server_allow_wan_http", adminFields[AdminFields.WEB_SERVER_ALLOW_WAN_HTTP.ordinal()]);
        nameValuePairs.put("config.web_server_wan_port_http", adminFields[AdminFields.WEB_SERVER_WAN_PORT_HTTP.ordinal()]);
    }

    public String getAdminField(RouterSettings.AdminFields adminFieldsIndex) {
        return adminFields[adminFieldsIndex.ordinal()];
    }

    /**
     * Uses isAdminEqual instead of Arrays.equals, so the slot-0 shortcut decides the flag.
     */
    public void  setAdminField(RouterSettings.AdminFields adminFieldsIndex, String value) {
    	checkFirstChange();
        adminFields[adminFieldsIndex.ordinal()] = value;
        if (!isAdminEqual(adminFields, adminFields_backup)) {
            adminChanged = true;
        } else {
            adminChanged = false;
        }
    }

    /**
     * Null arrays, or arrays of different lengths, count as different. When slot 0 matches and is
     * "false", the remaining slots are skipped and the arrays count as equal. So ["false","8080"]
     * and ["false","80"] are equal, while ["true","8080"] and ["true","80"] are not. A null
     * element in admin1 throws NullPointerException.
     */
    public boolean isAdminEqual(String[] admin1, String[] admin2) {
        if (admin1 == null || admin2 == null || admin1.length != admin2.length) {
            return false;
        }
        int lLength = admin1.length;
        for (int i = 0; i < lLength; i++) {
        	String s1 = admin1[i];
            if (!s1.equals(admin2[i])) {
                return false;
            }else if(i == 0 && s1.equals("false"))
        	{
        		return true;
        	}
        }
        return true;
    }

    public boolean getAdminChanged() {
        return adminChanged;
    }

    /**
     * Resets all 144 slots to the "" literal, so getPortForwardingNumber can find where the new
     * list ends.
     */
    public boolean updatePortForwarding(String xmlStream) {
        portForwardingChanged = false;
        for (int i = 0; i < MAX_PORTFORWARDING_NUM * PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal(); ++i) {
            portForwardingFields[i] = "";
        }
        return parseXML(xmlStream, MAX_PORTFORWARDING_NUM * PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal(), portForwardingFields);
    }

    public int getPortForwardingNumber() {
        int i = 0;
        // Steps one record at a time and stops at the first record whose fields are all "". It
        // uses the same literal-identity test for "".
        for (i = 0; i < MAX_PORTFORWARDING_NUM * PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal() && 
                    !isPortForwardingRecordEmpty(i); i += PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal()) {
            ;
        }
        return i / PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal();
    }

    /**
     * A record counts as empty only when all six slots from start hold the "" literal; a null slot
     * counts as filled.
     */
    private boolean isPortForwardingRecordEmpty(int start) {
        for (int j = 0; j < PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal(); ++j) {
            if (portForwardingFields[start + j] != "") {
                return false;
            }
        }
        return true;
    }

    /**
     * The index key is overwritten on each pass and ends at the rule count, so three rules leave
     * index "3". Each WAN and LAN port field must hold a range with a dash: "80-90" splits into
     * "80" for the from key and "90" for the to key. A value without a dash gives a one-element
     * array, and reading [1] then throws.
     */
    public void getPortForwardingNameValuePair(HashMap<String, String> nameValuePairs) {
        nameValuePairs.clear();
        nameValuePairs.put("settingsChanged", "1");
        for (int i = 0; i < getPortForwardingNumber(); ++i) {
            String Enabled_XX = "enabled_" + Integer.toString(i);
            String Used_XX = "used_" + Integer.toString(i);
            String Name_XX = "name_" + Integer.toString(i);
            String Public_Port_XX = "public_port_" + Integer.toString(i);
            String Public_Port_To_XX = "public_port_to_" + Integer.toString(i);
            String Sched_Name_XX = "sched_name_" + Integer.toString(i);
            String Ip_XX = "ip_" + Integer.toString(i);
            String Port_XX = "private_port_" + Integer.toString(i);
            String Private_Port_To_XX = "hidden_private_port_to_" + Integer.toString(i);
            String Protocol_XX = "protocal_" + Integer.toString(i);
            String[] wanRange = getPortForwardingField(PortForwardingFields.WAN_PORT, i).split("-");
            String[] lanRange = getPortForwardingField(PortForwardingFields.LAN_PORT, i).split("-");

            nameValuePairs.put("index", Integer.toString(i + 1));
            nameValuePairs.put(Enabled_XX, getPortForwardingField(PortForwardingFields.ON_OFF, i));
            nameValuePairs.put(Used_XX, "1");
            nameValuePairs.put(Name_XX, getPortForwardingField(PortForwardingFields.NAME, i));
            nameValuePairs.put(Public_Port_XX, wanRange[0]);
            nameValuePairs.put(Public_Port_To_XX, wanRange[1]);
            nameValuePairs.put(Sched_Name_XX, "Always");
            nameValuePairs.put(Ip_XX, getPortForwardingField(PortForwardingFields.IP, i));
            nameValuePairs.put(Port_XX, lanRange[0]);
            nameValuePairs.put(Private_Port_To_XX, lanRange[1]);
            nameValuePairs.put(Protocol_XX, getPortForwardingField(PortForwardingFields.PROTOCOL, i));
        }
    }

    /**
     * Slot is rule * 6 + field; for example, ON_OFF of rule 1 is at 1 * 6 + 5 = 11.
     */
    public String getPortForwardingField(RouterSettings.PortForwardingFields portForwardingFieldsIndex, int portForwardingIndex) {
        return portForwardingFields[portForwardingIndex * PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal() + portForwardingFieldsIndex.ordinal()];
    }

    /**
     * Does not call checkFirstChange.
     */
    public void  setPortForwardingField(RouterSettings.PortForwardingFields portForwardingFieldsIndex, String value, int portForwardingIndex) {
        portForwardingFields[portForwardingIndex * PortForwardingFields.PORTFORWARDING_FIELDS_COUNT.ordinal() + portForwardingFieldsIndex.ordinal()] = value;
        // With no snapshot yet, Arrays.equals against null is false, so the flag is set.
        portForwardingChanged = !Arrays.equals(portForwardingFields, portForwardingFields_backup);
    }

    public boolean getPortForwardingChanged() {
        return portForwardingChanged;
    }

    public boolean updateEmail(String xmlStream) {
        emailChanged = false;
        return parseXML(xmlStream, EmailFields.EMAIL_FIELDS_COUNT.ordinal(), emailFields);
    }

    /**
     * Sends the stored email values with config.smtp_email_action set to "false" and a fixed
     * "true" for the three log options.
     */
    public void getEmailNameValuePair(HashMap<String, String> nameValuePairs) {
        nameValuePairs.clear();
        nameValuePairs.put("settingsChanged", "1");

        nameValuePairs.put("config.log_to_syslog", emailFields[EmailFields.CONFIG_LOG_TO_SYSLOG.ordinal()]);
        nameValuePairs.put("config.log_syslog_addr", emailFields[EmailFields.CONFIG_LOG_SYSLOG_ADDR.ordinal()]);
        nameValuePairs.put("log_opt_system", "true");
        nameValuePairs.put("log_opt_dropPackets", "true");
        nameValuePairs.put("log_opt_SysActivity", "true");
        nameValuePairs.put("config.smtp_email_addr", emailFields[EmailFields.SMTP_EMAIL_ADDR.ordinal()]);
        nameValuePairs.put("config.smtp_email_subject", emailFields[EmailFields.SMTP_EMAIL_SUBJECT.ordinal()]);
        nameValuePairs.put("config.smtp_email_from_email_addr", emailFields[EmailFields.SMTP_EMAIL_FROM_EMAIL_ADDR.ordinal()]);
        nameValuePairs.put("config.smtp_email_server_addr", emailFields[EmailFields.SMTP_EMAIL_SERVER_ADDR.ordinal()]);
        nameValuePairs.put("config.smtp_email_acc_name", emailFields[EmailFields.SMTP_EMAIL_ACC_NAME.ordinal()]);
        nameValuePairs.put("config.smtp_email_pass", emailFields[EmailFields.SMTP_EMAIL_PASS.ordinal()]);
        nameValuePairs.put("config.smtp_email_action", "false");
        nameValuePairs.put("config.smtp_email_port", emailFields[EmailFields.SMTP_EMAIL_PORT.ordinal()]);
        nameValuePairs.put("config.smtp_email_secret", emailFields[EmailFields.SMTP_EMAIL_SECRET.ordinal()]);
        nameValuePairs.put("config.smtp_email_enable_smtp_auth", emailFields[EmailFields.SMTP_EMAIL_ENABLE_SMTP_AUTH.ordinal()]);
    }

    /**
     * Differs from getEmailNameValuePair in two values: config.smtp_email_action is "true", and
     * SMTP auth is sent as "true" instead of the stored setting.
     */
    public void getTestEmailNameValuePair(HashMap<String, String> nameValuePairs) {
        nameValuePairs.clear();
        nameValuePairs.put("settingsChanged", "1");

        nameValuePairs.put("config.log_to_syslog", emailFields[EmailFields.CONFIG_LOG_TO_SYSLOG.ordinal()]);
        nameValuePairs.put("config.log_syslog_addr", emailFields[EmailFields.CONFIG_LOG_SYSLOG_ADDR.ordinal()]);
        nameValuePairs.put("log_opt_system", "true");
        nameValuePairs.put("log_opt_dropPackets", "true");
        nameValuePairs.put("log_opt_SysActivity", "true");
        nameValuePairs.put("config.smtp_email_addr", emailFields[EmailFields.SMTP_EMAIL_ADDR.ordinal()]);
        nameValuePairs.put("config.smtp_email_subject", emailFields[EmailFields.SMTP_EMAIL_SUBJECT.ordinal()]);
        nameValuePairs.put("config.smtp_email_from_email_addr", emailFields[EmailFields.SMTP_EMAIL_FROM_EMAIL_ADDR.ordinal()]);
        nameValuePairs.put("config.smtp_email_server_addr", emailFields[EmailFields.SMTP_EMAIL_SERVER_ADDR.ordinal()]);
        nameValuePairs.put("config.smtp_email_acc_name", emailFields[EmailFields.SMTP_EMAIL_ACC_NAME.ordinal()]);
        nameValuePairs.put("config.smtp_email_pass", emailFields[EmailFields.SMTP_EMAIL_PASS.ordinal()]);
        nameValuePairs.put("config.smtp_email_action", "true");
        nameValuePairs.put("config.smtp_email_port", emailFields[EmailFields.SMTP_EMAIL_PORT.ordinal()]);
        nameValuePairs.put("config.smtp_email_secret", emailFields[EmailFields.SMTP_EMAIL_SECRET.ordinal()]);
        nameValuePairs.put("config.smtp_email_enable_smtp_auth", "true");
    }

    public String getEmailField(EmailFields emailFieldsIndex) {
        return emailFields[emailFieldsIndex.ordinal()];
    }

    public void  setEmailField(EmailFields emailFieldsIndex, String value) {
    	checkFirstChange();
        emailFields[emailFieldsIndex.ordinal()] = value;
        if (!isEmailEqual(emailFields, emailFields_backup)) {
            emailChanged = true;
        } else {
            emailChanged = false;
        }
    }

    /**
     * Null arrays, or arrays of different sizes, are unequal. A null slot in the first array
     * throws, so both arrays need every slot filled.
     */
    public boolean isEmailEqual(String[] emailFields1, String[] emailFields2) {
        if (emailFields1 == null || emailFields2 == null || emailFields1.length != emailFields2.length) {
            return false;
        }
        int lLength = emailFields1.length;
        for (int i = 0; i < lLength; i++) {
            if (!emailFields1[i].equals(emailFields2[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean getEmailChanged() {
        return emailChanged;
    }

    public boolean updateLogOpt(String xmlStream) {
        logOptChanged = false;
        return parseXML(xmlStream, LogOptFields.LOGOPT_FIELDS_COUNT.ordinal(), logOptFields);
    }

    /**
     * config.log_enable is "1" when any of the three detailed switches is "1"; for example, "0",
     * "1", "0" gives "1". A null switch, as before updateLogOpt has filled it, throws
     * NullPointerException.
     */
    public void getLogOptNameValuePair(HashMap<String, String> nameValuePairs) {
        nameValuePairs.clear();
        nameValuePairs.put("settingsChanged", "1");
        //config.log_enable
        if( logOptFields[LogOptFields.LOG_USERLOGINFO.ordinal()].equals("1") ||
            logOptFields[LogOptFields.LOG_FWUPGRADE.ordinal()].equals("1")||
            logOptFields[LogOptFields.LOG_WIRELESSWARN.ordinal()].equals("1")
            )
        {
            nameValuePairs.put("config.log_enable", "1"); 
        }else
        {
            nameValuePairs.put("config.log_enable", "0"); 
        }
        nameValuePairs.put("config.log_userloginfo", logOptFields[LogOptFields.LOG_USERLOGINFO.ordinal()]);
        nameValuePairs.put("config.log_fwupgrade", logOptFields[LogOptFields.LOG_FWUPGRADE.ordinal()]);
        nameValuePairs.put("config.log_wirelesswarn", logOptFields[LogOptFields.LOG_WIRELESSWARN.ordinal()]);
    }

    public String getLogOptField(LogOptFields logOptFieldsIndex) {
        return logOptFields[logOptFieldsIndex.ordinal()];
    }

    public void  setLogOptField(LogOptFields logOptFieldsIndex, String value) {
    	checkFirstChange();
        logOptFields[logOptFieldsIndex.ordinal()] = value;
        if (!isLogOptEqual(logOptFields, logOptFields_backup)) {
            logOptChanged = true;
        } else {
            logOptChanged = false;
        }
    }

    /**
     * A slot holding the "" literal is treated as "0", so "" and "0" compare equal. The test is by
     * reference, which matches the "" that parseXML writes for empty elements.
     */
    public boolean isLogOptEqual(String[] logopt1, String[] logopt2) {
        if (logopt1 == null || logopt2 == null || logopt1.length != logopt2.length) {
            return false;
        }
        int lLength = logopt1.length;
        String s1, s2;
        for (int i = 0; i < lLength; i++) {
        	s1 = logopt1[i];
        	s2 = logopt2[i];
        	if( logopt1[i] == "" )
        	{
        		s1 = "0";
        	}
        	if( logopt2[i] == "" )
        	{
        		s2 = "0";
        	}
            if (!s1.equals(s2)) {
                return false;
            }
        }
        return true;
    }

    public boolean getLogOptChanged() {
        return logOptChanged;
    }

    public boolean updateDnsQuery(String xmlStrem)
    {
        return parseDnsQueryXML(xmlStrem);
    }

    /**
     * Finds the entry whose MAC matches without regard to case. Its list is replaced by getTop20's
     * result, so the trimming is stored and later calls see at most 20 distinct names. An unknown
     * MAC, or an empty list, returns a one-element array holding defaultDns.
     */
    public String[] getDnsQueryFieldByMac(String macAddr, String defaultDns)
    {
        String []sDefaultDns = new String[1];
        sDefaultDns[0] = defaultDns;
        int i =0;
        while(i < dnsQueryFields.size()) 
        {
            if(dnsQueryFields.elementAt(i).mac.equalsIgnoreCase(macAddr))
                break;
                i++;
        }
        if(i < dnsQueryFields.size()) 
        {
            dnsQueryFields.elementAt(i).dns =  getTop20(dnsQueryFields.elementAt(i).dns);
            if(dnsQueryFields.elementAt(i).dns.size() == 0)
            {
                return sDefaultDns;
            }else
            {
                return dnsQueryFields.elementAt(i).dns.toArray(new String[dnsQueryFields.elementAt(i).dns.size()]);
            }
        }else
        {
            return sDefaultDns;
        }
    }

    /**
     * For every model except one named string, the text is flattened and '&', apostrophes and
     * quotes are escaped before parsing. For that model the raw text goes straight to the parser.
     * The whole input is logged.
     */
    public boolean updateTriggedEventHistory(final String updateTriggedEventHistory, String model)
    {
    	L.i(logTag, "updateTriggedEventHistory", "config = " + updateTriggedEventHistory);
    	
        String xml;
        if( !model.equals("DIR-865L")){
            xml = updateTriggedEventHistory.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\t", "")
                    .replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;");
        }else{
        	xml=updateTriggedEventHistory;
        }
        return parseTriggedEventHistoryXML(xml);
    }

    public int getUnwelcomeListNumber()
    {
        return triggedEventHistoryFields.unwelcome_mac.size();
    }

    public String getUnwelcomeMac(int i)
    {
        return triggedEventHistoryFields.unwelcome_mac.elementAt(i);
    }

    /**
     * Returns a new array, so changes to it do not reach the stored list.
     */
    public String[] getUnwelcomeList()
    {
        return triggedEventHistoryFields.unwelcome_mac.toArray(new String[triggedEventHistoryFields.unwelcome_mac.size()]);
    }

    /**
     * Fixed request values: Sta_type "0" with Sta_reboot "1". getApplyNameValuePair sends the
     * reverse pair.
     */
    public void getSaveAndRebootNameValuePair(HashMap<String, String> nameValuePairs) {
        nameValuePairs.clear();
        nameValuePairs.put("settingsChanged", "1");
        nameValuePairs.put("Sta_type", "0");
        nameValuePairs.put("Sta_reboot", "1");
    }
    
    public void getApplyNameValuePair(HashMap<String, String> nameValuePairs) {
        nameValuePairs.clear();
        nameValuePairs.put("settingsChanged", "1");
        nameValuePairs.put("Sta_type", "1");
        nameValuePairs.put("Sta_reboot", "0");
    }

    /**
     * Keeps the first occurrence of each string in source order and stops once 20 distinct values
     * are collected. Example: ["a", "b", "a", "c"] gives ["a", "b", "c"]. Each value is checked
     * against the result so far, which holds at most 20 entries.
     */
    private static Vector<String> getTop20(final Vector<String> src) 	
    {
        Vector<String> dest =  new Vector<String>();
        int i = 0;
        for(int j = 0; j < src.size(); j++ )
        {
            i = 0;
            while( i < dest.size() ) 
            {
                if(dest.elementAt(i).toString().equals(src.elementAt(j).toString()) )
                {
                    break;
                }else 
                {
                    i++;
                }
            }
            if(dest.size() == i)
            {
            	dest.addElement(src.elementAt(j).toString());
            }
            if( dest.size() >= 20 )
            {
                break;
            }
        }

        return dest;
    }

    /**
     * Stores values by position, not by tag. A text event without a newline fills the next slot
     * and clears tag. An end tag that matches the last start tag, with no text since, fills the
     * next slot with "". For <r><a>x</a><b></b></r>, slot 0 gets "x" and slot 1 gets "". Any
     * exception is logged, slots filled so far keep their new values, and the result is true in
     * every case.
     */
    private boolean parseXML(String xmlStream, final int expectlFieldsCount, String[] parameters) {
    	try {
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		XmlPullParser parser = factory.newPullParser();
    		parser.setInput(new StringReader(xmlStream));
    		int eventType = parser.getEventType();
    		String tag = "";
    		int index = 0;
    		while((index <= expectlFieldsCount)&&(eventType != XmlPullParser.END_DOCUMENT))
    		{
    			if(eventType == XmlPullParser.TEXT)
    			{
    				String sText =parser.getText();
    				// Text that contains a newline is treated as indentation between elements and
    				// skipped.
    				if( !sText.contains("\n") ){
    						parameters[index++] = sText;
    						tag = "";
    				}
    			}else if(eventType == XmlPullParser.START_TAG)
    			{
        			tag = parser.getName();
    			}else if(eventType == XmlPullParser.END_TAG){
    				if( tag.equals( parser.getName() ) ){
    					parameters[index++] = "";
    					tag = "";
    				}
    			}
                eventType = parser.next();
    		}
		} catch (XmlPullParserException e) {
			L.e(logTag, "parseXML", e.getMessage());
		} catch (Exception e) {
			L.e(logTag, "parseXML", e.getMessage());
		}
    	return true;
    }
    /**
     * Stores an element's last text under its trimmed tag name when its end tag matches the latest
     * start tag. value is reset after each store, so an empty element gets "". For
     * <w><ssid>net</ssid><channel>6</channel></w>, the map gains ssid=net and channel=6, and the
     * end of w stores nothing. Keys absent from the new document keep their old values.
     */
    private boolean parseXMLForMap(String xmlStream, HashMap<String, String> map) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlStream));
            int eventType = parser.getEventType();
            String value = "";
            String tag = "";
    		while((eventType != XmlPullParser.END_DOCUMENT))
    		{        			  			
    			if(eventType == XmlPullParser.TEXT)
    			{
    			    value =parser.getText();
    			    if( value == null || "".equals(value)){
    					tag = "";
    				}
                }else if(eventType == XmlPullParser.START_TAG)
    			{
    			    tag = parser.getName();
    			    tag = tag.trim();
    			}else if(eventType == XmlPullParser.END_TAG){
    				if( tag.equals( parser.getName() ) ){
    				    map.put(tag, value);
    					tag = "";
    					value="";
    				}
    			}
    			// If advancing fails, the current tag is stored with "" and the parser is advanced
    			// once more. If that also throws, the outer catch ends the parse with the map as
    			// it stands.
    			try
    			{
    			    eventType = parser.next();
    			}catch (Exception e)
    			{
    			    map.put(tag, "");
    			    eventType = parser.next();
    			    L.e(logTag, "parseXMLForMap", "---routerSettings---:error-" + parser.getName());
    			}	
    		}
        } catch (XmlPullParserException e) {
            L.e(logTag, "parseXMLForMap", e.getMessage());
        } catch (Exception e) {
            L.e(logTag, "parseXMLForMap", e.getMessage());
        }
        L.i(logTag, "parseXMLForMap", "---routerSettings---:" + map.keySet().toString());
        return true;
    }

    /**
     * Returns false only for null input, and true otherwise, even when parsing stops early. The
     * list is cleared before reading, so a failed parse leaves only the entries read before the
     * error.
     */
    private boolean parseDnsQueryXML(String xmlStream)
    {
        if( xmlStream == null )
        {
            return false;
        }
           
        xmlStream = xmlStream.replace("\r\n", "").replace("\n", ""); 
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlStream));
            int eventType = parser.getEventType();
            String tag = "";
            dnsQueryFields.clear();
            int i = 0;
            while((eventType != XmlPullParser.END_DOCUMENT))
            {
                if(eventType == XmlPullParser.TEXT) 
                {
                    String sText =parser.getText();
                    // Text is split on ';' and needs at least four parts: part 2 is the MAC and
                    // part 3 the queried name. For "a;b;AA:BB;name", "name" is appended to the
                    // entry for AA:BB, which is created first when no entry matches without regard
                    // to case.
                    String []sKey = sText.split(";");
                    if( !sText.contains("\n") && 
                        !sText.equals(" ") &&
                        sKey!= null &&
                        sKey.length >= 4){
                            DnsQueryEntry oDnsQueryEntry = new DnsQueryEntry();
                            oDnsQueryEntry.mac = sKey[2];
                            i= 0;
                            while(i < dnsQueryFields.size()) 
                            {
                                if(dnsQueryFields.elementAt(i).mac.equalsIgnoreCase(oDnsQueryEntry.mac))
                                    break;
                                i ++ ;
                            } 
                            if(i == dnsQueryFields.size()) 
                            {
                                oDnsQueryEntry.dns.add(sKey[3]); 
                                dnsQueryFields.add(oDnsQueryEntry);
                            }
                            else
                            {
                                dnsQueryFields.elementAt(i).dns.add(sKey[3]);
                            }
                            tag = ""; 
                        }
                    }else if(eventType == XmlPullParser.START_TAG){
                        tag = parser.getName();
                    }else if(eventType == XmlPullParser.END_TAG){
                        if( tag.equals( parser.getName() ) ){
                            tag = "";
                        }
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {  
                L.e(logTag, "parseDnsQueryXML", e.getMessage());
            } catch (Exception e) {
                L.e(logTag, "parseDnsQueryXML", e.getMessage());
            }
        return true;
    }

    /**
     * Clears the three lists, then files each record's MAC by its event kind. Returns true only
     * when the whole document parsed. On failure, the lists keep what was added before the error.
     */
    private boolean parseTriggedEventHistoryXML( String xmlStream)
    {
        boolean bRet = false;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlStream));
            int eventType = parser.getEventType();
            String tag = "";
            triggedEventHistoryFields.unwelcome_mac.clear();
            triggedEventHistoryFields.new_user_mac.clear();
            triggedEventHistoryFields.new_firmware_mac.clear();
            while((eventType != XmlPullParser.END_DOCUMENT))
            {
                if(eventType == XmlPullParser.TEXT) 
                {
                    String sText = parser.getText();
                    if( !sText.contains("\n") && 
                        !sText.equals(" ") ){
                        // Part 2 is the MAC, and part 3 picks the list by prefix: "new" goes to
                        // new_user_mac, "have" to new_firmware_mac and "unwelcome" to
                        // unwelcome_mac. Other kinds are dropped. Text with fewer than four parts
                        // throws and ends the parse.
                        String macString = sText.split(";")[2];
                        if(sText.split(";")[3].startsWith("new"))
                        {
                            triggedEventHistoryFields.new_user_mac.add(macString);
                        }else if(sText.split(";")[3].startsWith("have"))
                        {
                            triggedEventHistoryFields.new_firmware_mac.add(macString);
                        }else if(sText.split(";")[3].startsWith("unwelcome"))
                        {
                            triggedEventHistoryFields.unwelcome_mac.add(macString);
                        }
                        tag = "";
                    }
                }else if(eventType == XmlPullParser.START_TAG)
                {
                    tag = parser.getName();
                }else if(eventType == XmlPullParser.END_TAG)
                {
                    if( tag.equals( parser.getName() ) ){
                        tag = "";
                    }
                }
                eventType = parser.next();
            }
            bRet = true;
        }catch (XmlPullParserException e) {  
            L.e(logTag, "parseTriggedEventHistoryXML", e.getMessage());
        } catch (Exception e) {
            L.e(logTag, "parseTriggedEventHistoryXML", e.getMessage());
        }
       return bRet;
    }

    /**
     * Acts on end tags, using the text read since the previous end tag; that text is reset to ""
     * each time, so an empty element yields "". The first enable end tag sets the list-wide switch
     * and every later one goes to the per-entry list, so the switch must come before any entry in
     * the document. True means the whole document parsed.
     */
    private boolean parseMacFilterXML(String xmlStream) {
        boolean bRet = false;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlStream));
            int eventType = parser.getEventType();
            String texText = "";
            String tag = "";
            boolean bFirst = true;

            macFilterFields.addr.clear();
            macFilterFields.hostname.clear();
            macFilterFields.enable.clear();
            while(eventType != XmlPullParser.END_DOCUMENT)
            {
                if(eventType == XmlPullParser.TEXT)
                {
                    texText =parser.getText();
                } else if(eventType == XmlPullParser.END_TAG)
                {
                    tag = parser.getName();
                    if( "enable".equals(tag) )
                    {
                        if( bFirst ){
                            macFilterFields.enableMacFilter = texText; 
                            bFirst = false;
                        }else
                        {
                            macFilterFields.enable.add(texText); 
                        }
                    }else if( "addr".equals(tag) )
                    {
                        macFilterFields.addr.add(texText);
                    }else if( "hostname".equals(tag) )
                    {
                        macFilterFields.hostname.add(texText);
                    }
                    texText = "";
                }
                eventType = parser.next();
            }
            bRet = true;
        } catch (XmlPullParserException e) {  
            L.e(logTag, "parseMacFilterXML", e.getMessage());
        } catch (Exception e) {
            L.e(logTag, "parseMacFilterXML", e.getMessage());
        }
        return bRet;
    }

    /**
     * Uses the same end-tag scheme as parseMacFilterXML, but the mode element carries the
     * list-wide value and every enable goes to the per-entry list. A later mode element overwrites
     * an earlier one.
     */
    private boolean parseWlanAclXML(String xmlString)
    {
        boolean bRet = false;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput( new StringReader(xmlString));
            int eventType = parser.getEventType();
            String texText = "";
            String tag = "";

            wlanAclFields.addr.clear();
            wlanAclFields.enable.clear();
            wlanAclFields.hostname.clear();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.TEXT) {
                    texText = parser.getText();
                } else if(eventType == XmlPullParser.END_TAG)
                {
                    tag = parser.getName();
                    if( "mode".equals(tag) ){
                        wlanAclFields.mode = texText;
                    }else if( "addr".equals(tag) ){
                        wlanAclFields.addr.add(texText); 
                    }else if( "hostname".equals(tag))
                    {
                        wlanAclFields.hostname.add(texText); 
                    }else if( "enable".equals(tag))
                    {
                        wlanAclFields.enable.add(texText); 
                    }
                    texText = "";
                }
                eventType = parser.next();
            }
            bRet = true;
        }catch (XmlPullParserException e) {  
            L.e(logTag, "parseWlanAclXML", e.getMessage());
        } catch (Exception e) {
            L.e(logTag, "parseWlanAclXML", e.getMessage());
        }
        return bRet;
    }
    /**
     * Calls showRemindRebootDialog when no section is flagged yet and the stored REMIND
     * preference, which defaults to true, is still set. The setters call this before updating
     * their flag, so only the first edit after a load or a clear triggers it. context must have
     * been set through setCurrentContext, or this throws NullPointerException.
     */
    private void checkFirstChange(){
    	SharedPreferences settings;
        settings = context.getSharedPreferences("RouterSetting", 0);
        if(getSettingsChanged() == false&&settings.getBoolean("REMIND", true)){
        	showRemindRebootDialog();
        }
    }
    /**
     * True only while the internet UP_VALUE slot is still null. That is the case before
     * updateInternet fills it, or when the parsed document held fewer than six values.
     */
    public boolean dataVerify(){
        if(getInternetField(InternetFields.UP_VALUE) == null){
            return true;
        }else{
            return false;
        }
    }
    
    private void  showRemindRebootDialog(){
    }
}
