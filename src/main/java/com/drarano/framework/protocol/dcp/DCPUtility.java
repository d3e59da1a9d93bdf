/*
 * Runs DCP device discovery and command exchange over one shared sender/receiver pair, which start
 * and startScan create and stop and stopScan tear down, tracked by two independent flags. Incoming
 * messages arrive through receive, which dispatches on class type. Class 1 replies fill the device
 * manager. Class 2 replies settle devices waiting in unRegisteredList. Other classes are matched
 * against the command last passed to setCommand and forwarded to the Handler.
 * setCommandToCurrentDevice builds a signed, length-prefixed command, records mClassType through
 * setCommand, and starts a timer thread that resends it and finally posts message 0 unless a
 * matching response interrupts it first.
 */
package com.drarano.framework.protocol.dcp;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drarano.framework.misc.log.L;
import com.drarano.framework.protocol.common.Base64;
import com.drarano.framework.protocol.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class DCPUtility implements DCPListener {
    /**
     * Broadcast class 1 query with the all-FF MAC and D=ALL. The prefix 27 is the length of
     * everything after the comma: "1;M=" is 4 characters, the MAC 17 and ";D=ALL" 6.
     */
    public static final String DCP_SCAN_COMMAND = "27,1;M=FF:FF:FF:FF:FF:FF;D=ALL";
    private static final String TAG = "DCPUtility";
    private static DCPUtility dcpUtility = null;
    /**
     * MAC handed to DCPSender and DCPReceiver when dcpStart builds them, so changing it through
     * setMac affects only the next start.
     */
    private String fake_mac = "FF:EE:DD:CC:BB:AA";
    private String cmd = "";
    private String rsp = "";
    /**
     * Class type of the outstanding command, with "S" stored as "66". Responses count only while
     * it matches, and it is reset to "" once a response is accepted or DCP stops, so late
     * duplicates are ignored.
     */
    private String mClassType = "";

    private boolean scanning = false;
    private boolean normalStartFlag = false;
    /**
     * When true, unregistered devices found by a class 1 reply get a class 2 query before they are
     * added to the device manager.
     */
    private boolean getMydlinkInfo = true;
    private long startTime;
    private long endTime;
    private long timeOut;
    /**
     * Timer that resends the current command and reports a timeout. Handlers interrupt it when a
     * matching response arrives within timeOut.
     */
    Thread timeThread;
    private int retryCommandTimes;
    private Handler handler;
    private String ssid;

    private DCPSender snd = null;
    private DCPReceiver rcv = null;
    private DCPDeviceManager dm = null;
    /**
     * Unregistered devices that class 2 replies mark as new, kept unique by MAC.
     */
    public List<DCPDevice> newDevicesList = new ArrayList<DCPDevice>();
    /**
     * Devices from class 1 replies still waiting for their class 2 answer. Entries are removed
     * once an answer is processed.
     */
    public List<DCPDevice> unRegisteredList = new ArrayList<DCPDevice>();

    /**
     * mCmdList records the class 2 queries sent during a scan, and mRspList records class 1 and
     * class 2 messages received. Both are cleared by startScan.
     */
    private List<String> mCmdList = new ArrayList<String>();
    private List<String> mRspList = new ArrayList<String>();


    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getRetryCommandTimes() {
        return retryCommandTimes;
    }

    public void setRetryCommandTimes(int retryCommandTimes) {
        this.retryCommandTimes = retryCommandTimes;
    }

    public double getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    private DCPUtility() {
        this.dm = DCPDeviceManager.getInstance();
    }

    /**
     * Lazily creates the single instance, whose constructor binds the DCPDeviceManager singleton.
     */
    public static DCPUtility getInstance() {
        if (dcpUtility == null) dcpUtility = new DCPUtility();
        return dcpUtility;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setGetMydlinkInfo(boolean flag) {
        this.getMydlinkInfo = flag;
    }

    public void setMac(String mac) {
        if (mac != null) this.fake_mac = mac.toUpperCase();
    }

    /**
     * 啟動DCP的傳送接收
     */
    public void start() {
        // When a scan already owns the transport, only the flag is raised so that stopScan later
        // leaves it running.
        if (scanning) {
            normalStartFlag = true;
            return;
        }
        if (normalStartFlag) return;
        normalStartFlag = true;
        this.dcpStart();
    }

    /**
     * 停止DCP的傳送接收
     */
    public void stop() {
        // While scanning, stop only cancels the timer, drops the handler and clears its flag. The
        // transport stays up for the scan, and it is stopped only if no scan is active.
        if (scanning) {
            if (normalStartFlag) {
                if (timeThread != null) timeThread.interrupt();
                handler = null;
                normalStartFlag = false;
            }
            return;
        }
        if (!normalStartFlag) return;
        normalStartFlag = false;
        if (timeThread != null) timeThread.interrupt();
        handler = null;
        this.dcpStop();
    }

    /**
     * 開始掃描
     */
    public void startScan() {
        // Mirrors start: if normal mode is running, the scan reuses its transport, and the
        // command/response lists are not cleared in that case.
        if (normalStartFlag) {
            scanning = true;
            return;
        }
        if (scanning) return;
        scanning = true;
        this.dcpStart();
        mCmdList.clear();
        mRspList.clear();
    }

    /**
     * 停止掃描
     */
    public void stopScan() {
        // The transport is finished only when neither mode still needs it.
        if (normalStartFlag) {
            scanning = false;
            return;
        }
        if (!scanning) return;
        scanning = false;
        this.dcpStop();
    }

    /**
     * 開始DCP的傳送接收
     */
    private void dcpStart() {
        L.d(TAG, "dcpStart", "mac:" + fake_mac);
        L.d(TAG, "dcpStart", "dcp start");
        // The sender is given this object as master, and the receiver delivers events back to
        // receive, so both sides share this instance's command state.
        snd = new DCPSender(fake_mac);

        snd.setMaster(this);

        rcv = new DCPReceiver(fake_mac);

        rcv.addDCPListener(this);

        snd.start();
        rcv.start();
    }

    /**
     * 停止DCP的傳送接收
     */
    private void dcpStop() {
        L.d(TAG, "dcpStop", "dcp stop");
        mClassType = "";
        // Finish sender
        if (snd != null) snd.finish();
        // Finish receiver
        if (rcv != null) rcv.finish();
    }

    public String getClassType() {
        return mClassType;
    }

    /**
     * 根據接收到的DCP訊息的類別分別處理
     *
     * @param evt DCPEvent
     * @return 固定回傳 false
     */
    @Override
    public boolean receive(DCPEvent evt) {
        boolean findMessage = false;
        if (evt.getSource() != null) {
            DCPMessage msg = (DCPMessage) evt.getSource();

            // Note: Filter out group broadcast
            String mac = msg.get("M");
            // Drops messages without a MAC or carrying the broadcast MAC, the form used by
            // DCP_SCAN_COMMAND itself.
            if (mac == null || mac.toUpperCase().equals("FF:FF:FF:FF:FF:FF")) return findMessage;

            L.d(TAG, "receive", "RECV:" + msg.getMessage());
            this.rsp = msg.getMessage();

            // Only classes 1 and 2 are logged into mRspList. The result is always false.
            String classType = msg.getClassType();
            if (classType.equals("1")) {
                mRspList.add(msg.getMessage());
                handleClass1(msg);
            } else if (classType.equals("2")) {
                mRspList.add(msg.getMessage());
                handleClass2(msg);
            } else if (classType.equals("4")) {
                handleClass4(msg);
            } else if (classType.equals("8")) {
                handleClass8(msg);
            } else {
                handleClassOther(msg);
            }
        }

        return findMessage;
    }

    private void handleClass1(DCPMessage msg) {
        if (!verifyMac(msg)) return;

        // The device is built before the model check. Messages with model DSM-350 are ignored
        // entirely.
        DCPDevice device = DCPTool.tranMsgToDevice(msg);

        if (msg.get("D").equals("DSM-350")) return;

        L.d(TAG, "handleClass1", "Class 1:" + msg.getMessage());
        // Ignore duplicate DCP messages
        if (isExistedItemDMList(device)) {
            return;
        }
        // Registered devices go straight to the manager. Unregistered ones wait in
        // unRegisteredList, and if getMydlinkInfo is on, a class 2 query is sent. Its text is
        // taken from cmd, which setCommand has just set.
        if (device.isRegistered()) {
            dm.addNewDevice(msg.get("M"), msg);
        } else {
            unRegisteredList.add(device);
            if (getMydlinkInfo) {
                executeCommandByType("2", "", device);
                mCmdList.add(cmd);
            } else {
                dm.addNewDevice(device.getMac(), device);
            }
        }

    }

    private boolean verifyMac(DCPMessage msg) {
        String mac = msg.getParams().get("M");
        // A blank or all-space MAC rejects the message.
        if (TextUtils.isEmpty(mac.trim())) {
            L.e(TAG, "verifyMac", "Class 1: No mac (" + msg.getMessage() + ")");
            return false;
        }
        return true;
    }

    private void handleClass2(DCPMessage msg) {
        String mac = msg.get("M"), mydlink_pw, dNumber, deviceToken;
        // A MAC still in unRegisteredList means this is the answer to the class 2 query sent by
        // handleClass1. Otherwise the message is treated as a response to the current command.
        DCPDevice dcpDevice = getItemInUnregisteredList(mac);
        if (dcpDevice != null) {
            // Devices not at DCP version 2.0 report a Base64 password in P. A device whose P is
            // missing stays in unRegisteredList.
            if (!"2.0".equals(dcpDevice.getDcpVersion())) {
                mydlink_pw = msg.get("P");
                dNumber = msg.get("U");
                deviceToken = msg.get("Y");

                if (mydlink_pw != null) {
                    Base64 base64dec = new Base64();
                    String decodedPw = new String(base64dec.decode(mydlink_pw));

                    dcpDevice.setPassword(decodedPw);
                    dcpDevice.setDeviceNumber("");
                    dcpDevice.setDeviceToken(deviceToken);

                    // The device number is the first 8 characters of U, kept only if all digits.
                    // For example, U "12345678abc" gives "12345678", while "1234abcd..." leaves it
                    // "".
                    if (dNumber != null && dNumber.length() >= 8) {
                        String deviceNumber = dNumber.substring(0, 8);
                        if (deviceNumber.matches("^\\d+$")) {
                            dcpDevice.setDeviceNumber(deviceNumber);
                            dcpDevice.setApiSite(Utils.getDeviceApiSite(dNumber));
                        }
                    }
                    // An empty decoded password marks a new, unconfigured device, which is added
                    // to newDevicesList. A non-empty password means the device has already joined.
                    if ("".equals(decodedPw)) {
                        dm.addNewDevice(mac, dcpDevice);
                        unRegisteredList.remove(dcpDevice);
                        dcpDevice.setNewDevice(true);
                        if (!isExistedItemInNewList(dcpDevice)) {
                            newDevicesList.add(dcpDevice);
                        }
                        L.d(TAG, "handleClass2", "unregistered new device:" + dcpDevice.getModelName());
                    } else {
                        dm.addNewDevice(mac, dcpDevice);
                        unRegisteredList.remove(dcpDevice);
                        if (!isExistedItemInNewList(dcpDevice)) {
                            dcpDevice.setNewDevice(false);
                        }
                        L.d(TAG, "handleClass2", "unregistered join device:" + dcpDevice.getModelName());
                    }
                }
            } else {
                // Version 2.0 devices signal "new" with R=1 instead of an empty password. U then
                // supplies the device number, which is the first 8 characters of U with no digit
                // check. Any other R value makes the device a joined one.
                if (msg.get("R").equalsIgnoreCase("1")) {
                    dcpDevice.setPassword("");
                    String mydlinkNo = msg.get("U");
                    deviceToken = msg.get("Y");
                    if (!TextUtils.isEmpty(mydlinkNo)) {
                        dm.addNewDevice(mac, dcpDevice);
                        unRegisteredList.remove(dcpDevice);
                        dcpDevice.setDeviceNumber(mydlinkNo.substring(0, 8));
                        dcpDevice.setApiSite(Utils.getDeviceApiSite(mydlinkNo));
                        dcpDevice.setNewDevice(true);
                        if (deviceToken != null && !deviceToken.equals("")) {
                            dcpDevice.setDeviceToken(deviceToken);
                        }
                        if (!isExistedItemInNewList(dcpDevice)) {
                            newDevicesList.add(dcpDevice);
                        }
                        L.d(TAG, "handleClass2", "unregistered new device:" + dcpDevice.getModelName());
                    } else {
                        dm.addNewDevice(mac, dcpDevice);
                        unRegisteredList.remove(dcpDevice);
                        dcpDevice.setDeviceNumber("");
                        dcpDevice.setNewDevice(true);
                        dcpDevice.setDeviceToken(deviceToken);
                        if (!isExistedItemInNewList(dcpDevice)) {
                            newDevicesList.add(dcpDevice);
                        }
                        L.d(TAG, "handleClass2", "unregistered new device:(no mydlink number)" + dcpDevice.getModelName());
                    }
                } else {
                    dm.addNewDevice(mac, dcpDevice);
                    unRegisteredList.remove(dcpDevice);
                    if (!isExistedItemInNewList(dcpDevice)) {
                        dcpDevice.setNewDevice(false);
                    }
                    L.d(TAG, "handleClass2", "unregistered join device:" + dcpDevice.getModelName());
                }
            }
        } else {
            // The response must come from the controller's current device and match the
            // outstanding class. It is forwarded as message 2 only if it arrives within timeOut of
            // startTime.
            boolean flag_1 = messageBelongsToDevice(msg);
            boolean flag_2 = messageBelongsToCommand(msg);
            if (flag_1 && flag_2) {
                mClassType = "";
                endTime = System.currentTimeMillis();
                if ((endTime - startTime) <= timeOut) {
                    if (timeThread != null) timeThread.interrupt();
                    if (handler != null) {
                        Message rsponseMesg = handler.obtainMessage(Integer.parseInt("2"), msg);
                        handler.sendMessage(rsponseMesg);
                    }
                }
            }
        }
    }

    private void handleClass4(DCPMessage msg) {
        boolean flag_1 = messageBelongsToDevice(msg);
        boolean flag_2 = messageBelongsToCommand(msg);
        if (flag_1 && flag_2) {
            String ssidList = msg.get("L");
            if (TextUtils.isEmpty(ssidList)) return;
            // Accepts the reply only if the L list contains the Base64 encoding of ssid. Unlike
            // the other classes, the message is posted even after timeOut; only the timer cancel
            // depends on the deadline.
            if (!ssidList.contains(Base64.encode(ssid))) return;

            mClassType = "";
            endTime = System.currentTimeMillis();
            if ((endTime - startTime) <= timeOut) {
                if (timeThread != null) timeThread.interrupt();
            }
            if (handler != null) {
                Message rsponseMesg = handler.obtainMessage(4, msg);
                handler.sendMessage(rsponseMesg);
            }
        }
    }

    private void handleClass8(DCPMessage msg) {
        boolean flag_1 = messageBelongsToDevice(msg);
        boolean flag_2 = messageBelongsToCommand(msg);
        if (flag_1 && flag_2) {
            String result = msg.get("R");
            // Success is read from R, falling back to C. Anything but "1" is ignored and leaves
            // the timer running.
            if (result == null) result = msg.get("C");
            if ("1".equals(result)) {
                mClassType = "";
                endTime = System.currentTimeMillis();
                if ((endTime - startTime) <= timeOut) {
                    if (timeThread != null) timeThread.interrupt();
                    if (handler != null) {
                        Message rsponseMesg = handler.obtainMessage(8, msg);
                        handler.sendMessage(rsponseMesg);
                    }
                }
            }
        }
    }

    private void handleClassOther(DCPMessage msg) {
        boolean flag_1 = messageBelongsToDevice(msg);
        boolean flag_2 = messageBelongsToCommand(msg);
        String classType = msg.getClassType();
        if (flag_1 && flag_2) {
            mClassType = "";
            endTime = System.currentTimeMillis();
            if ((endTime - startTime) <= timeOut) {
                if (timeThread != null) timeThread.interrupt();
                if (handler != null) {
                    // Class "S" is posted as 0x42 (66), the same code messageBelongsToCommand and
                    // setCommand map it to. Other classes must be numeric, because they are parsed
                    // as the message code.
                    if ("S".equalsIgnoreCase(classType)) {
                        Message msgResponse = handler.obtainMessage(0x42, msg);
                        handler.sendMessage(msgResponse);
                    } else {
                        Message msgResponse = handler.obtainMessage(Integer.parseInt(classType), msg);
                        handler.sendMessage(msgResponse);
                    }
                }
            }
        }
    }

    /**
     * Judge new device list is existed this dcp device Item or not
     *
     * @param device: The DCPDevice object received the DCP status event
     */
    private boolean isExistedItemInNewList(DCPDevice device) {
        for (int i = 0; i < newDevicesList.size(); i++) {
            if (newDevicesList.get(i).getMac().equalsIgnoreCase(device.getMac()))
                return true;
        }
        return false;
    }

    /**
     * Find the DCP device item from unregistered list
     *
     * @param mac: mac address of dcp device
     */
    private DCPDevice getItemInUnregisteredList(String mac) {
        for (int i = 0; i < unRegisteredList.size(); i++) {
            if (unRegisteredList.get(i).getMac().equalsIgnoreCase(mac))
                return unRegisteredList.get(i);
        }
        return null;
    }

    /**
     * Judge device manager list is existed this dcp device Item or not
     *
     * @param device: The DCPDevice object received the DCP status event
     */
    private boolean isExistedItemDMList(DCPDevice device) {
        List<DCPDevice> deviceList = new ArrayList<DCPDevice>();
        if (dm == null) return false;
        deviceList = dm.getDeviceList();
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getMac().equalsIgnoreCase(device.getMac()))
                return true;
        }
        return false;
    }

    private boolean messageBelongsToDevice(DCPMessage msg) {
        String mac = msg.getParams().get("M");
        DCPDevice device = DCPController.getInstance(null).getCurrentDCPDevice();
        // The MAC comparison is case-sensitive, unlike the list lookups, which ignore case.
        boolean flagBelongs = mac != null && device != null && mac.equals(device.getMac());
        if (!flagBelongs) {
            L.d(TAG, "messageBelongsToDevice", "DCPMessage doesn't belong to current device!");
        }
        return flagBelongs;
    }

    private boolean messageBelongsToCommand(DCPMessage msg) {
        String classType = msg.getClassType();
        // Maps "S" to "66" so it compares equal to what setCommand stored.
        if ("S".equalsIgnoreCase(classType)) classType = "66";
        boolean flagBelongs = classType.equals(mClassType);
        if (!flagBelongs) {
            L.d(TAG, "messageBelongsToCommand", "DCPMessage doesn't belong to current command!");
        }
        return flagBelongs;
    }

    /**
     * Set dcp command to currently send device.
     *
     * @param device:  The DCPDevice object received the DCP status event
     * @param command: The dcp command parameter value
     * @param param:   The command parameter
     */
    public void setCommandToCurrentDevice(DCPDevice device, String command, String param) {

        // startTime is the reference point for the timeOut checks in the class handlers.
        startTime = System.currentTimeMillis();

        String dcpCmd = command;
        // Append MAC and Device Model
        dcpCmd += (";" + "M=" + device.getMac() + ";" + "D=" + device.getModelName());

        // sending command parameter default empty
        if (!"".equals(param)) {
            // With a parameter, the whole string including MAC and model is passed through
            // DCPTool.encodeCmd before hashing. Without one, it stays plain.
            dcpCmd = DCPTool.encodeCmd(dcpCmd + ";" + param);
        }

        // Append MD5 hash
        String md5 = DCPTool.md5(dcpCmd + device.getPassword());
        dcpCmd += (";" + "X=" + md5);

        // Append Prefix (lenth + comma)
        final String finalCmd = dcpCmd.length() + "," + dcpCmd;

        // Cancels any earlier command's timer so that only one timeout is pending at a time.
        if (timeThread != null) timeThread.interrupt();
        timeThread = new Thread() {
            @Override
            public void run() {
                // retryCommandTimes must be at least 1, since it divides timeOut. For example,
                // timeOut 3000 and 3 retries give 1000 ms steps: the command is resent at 1000 and
                // 2000, and message 0 (timeout) is posted at 3000. An interrupt during any sleep
                // ends the thread without posting.
                long timeSleep = timeOut / retryCommandTimes;
                try {
                    for (int i = 0; i < retryCommandTimes - 1; i++) {
                        Thread.sleep(timeSleep);
                        setCommand(finalCmd);
                    }
                    Thread.sleep(timeSleep);
                    if (handler != null) {
                        Message responseMesg = handler.obtainMessage(0);
                        handler.sendMessage(responseMesg);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    L.e(TAG, "setCommandToCurrentDevice", e.getMessage());
                }
                super.run();
            }
        };

        timeThread.start();
        // The first send is immediate. The thread only handles the repeats.
        this.setCommand(finalCmd);
    }

    /**
     * Builds and signs a command the same way, but sets no startTime and starts no timer. A null
     * password hashes as "".
     */
    private void executeCommandByType(String type, String param, DCPDevice device) {
        String dcpCmd = type;
        dcpCmd += (";" + "M=" + device.getMac() + ";" + "D=" + device.getModelName());
        if (!"".equals(param)) {
            dcpCmd = DCPTool.encodeCmd(dcpCmd + ";" + param);
        }
        String devicePw = device.getPassword();
        String md5 = DCPTool.md5(dcpCmd + (devicePw == null ? "" : devicePw));
        dcpCmd += (";" + "X=" + md5);

        // Append Prefix (lenth + comma)
        String lastCmd = dcpCmd.length() + "," + dcpCmd;
        this.setCommand(lastCmd);
    }

    public void setCommandToCurrentDevice(DCPDevice device, String command) {
        this.setCommandToCurrentDevice(device, command, "");
    }

    public void setCommand(String cmd) {
        L.d(TAG, "setCommand", "COMMAND:" + cmd);
        // Takes the class type from between the length prefix and the first ";". For example,
        // "50,7;M=..." gives "7". This assumes the prefixed format built above.
        mClassType = cmd.split(";")[0].split(",")[1];
        if ("S".equalsIgnoreCase(mClassType)) mClassType = "66";
        L.d(TAG, "setCommand", "CLASSTYPE:" + mClassType);
        this.cmd = cmd;
    }

    public List<String> getmCmdList() {
        return mCmdList;
    }

    public List<String> getmRspList() {
        return mRspList;
    }

    @Override
    public String getCommand() {
        return this.cmd;
    }

    @Override
    public void clearCommand() {
        // Called through DCPListener to empty the pending command.
        this.cmd = "";
    }

    public String getResponse() {
        return this.rsp;
    }

    public List<DCPDevice> getDeviceList() {
        // Returns null when no device manager is bound.
        return (null != dm) ? dm.getDeviceList() : null;
    }

    public void clearDeviceList() {
        dm.clearDeviceList();
    }

    public void clearNewDeviceList() {
        newDevicesList.clear();
    }

    public void clearUnregisteredDeviceList() {
        unRegisteredList.clear();
    }
}
