/*
 * Opens a tunnel to a relay server, either through an HttpTunnel or by a handshake over two TCP
 * sockets. In the socket path, the control channel sends AUTH_REQ and answers an 8-byte challenge
 * with 32 bytes built by EncodeValue. It then sends the peer id with RELAY_FETCH_REQ and derives
 * pairKey from the reply in the same way. The data channel presents pairKey, checks a cookie,
 * answers it, may exchange a 1024-byte MD5 token block, and is then registered with the inherited
 * send and receive selectors. ErrorCodeUtil's sub error code is set before each step, so a failure
 * records the step it stopped at.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.SignalingApiHelper;
import com.drarano.mydlink.util.SystemConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Set;

public class RelayTunnelConnection extends TunnelConnection {

    /**
     * Opcodes go in the second byte of each control and data message; every message this class
     * builds starts with the byte 1.
     */
    private static final int  RELAY_FETCH_REQ = 41;

    private static final int  AUTH_REQ        = 11;
    private static final int  HEALTH          = 91;
    private static final int  CHALL_REQ       = 71;
    private static final int  CHALL_REP       = 72;
    private static final int  ADOPT_CH_REQ    = 61;

    /**
     * REP_OK is checked only by serverHealth; _connect only rejects REP_FAIL.
     */
    private static final int  REP_OK          = 80;
    private static final int  REP_FAIL        = 81;

    private SocketChannel     ctrlChannel     = null;

    /**
     * Filled in place by _connect from the fetch reply and sent on the data channel in
     * ADOPT_CH_REQ; it keeps its bytes until the next successful fetch overwrites them.
     */
    private byte[]            pairKey         = new byte[32];
    /**
     * Cleared by init and set by close.
     */
    boolean                   stop            = false;

    /**
     * Only the config is stored; no socket is opened until connect.
     */
    public RelayTunnelConnection(SystemConfig systemConfig) {
        this.systemConfig = systemConfig;
    }

    /**
     * Resets stop so an instance that was closed can be connected again; always returns 0.
     */
    public int init() {
        stop = false;
        return 0;
    }

    /**
     * Any nonzero result, such as -20 from _connect, is collapsed to -1, so callers only ever see
     * 0 or -1.
     */
    public int connect() {
        int result = -1;
        if (systemConfig.isUseHttpTunnel()) {
            result = _connectViaHttpTunnel();
        } else {
            result = _connect();
        }

        return (result != 0) ? -1 : result;
    }

    /**
     * Closes and replaces any previous HttpTunnel; the token is accessKey followed by authToken
     * and is set only when both are non-null; the HttpTunnel connect result is returned unchanged.
     */
    private int _connectViaHttpTunnel() {
        if (httpTunnel != null) {
            httpTunnel.close();
        }
        httpTunnel = new HttpTunnel();
        if (systemConfig.getAccessKey() != null && systemConfig.getAuthToken() != null) {
            httpTunnel.setAuthToken(systemConfig.getAccessKey() + systemConfig.getAuthToken());
        }
        return httpTunnel.connect(systemConfig.getRelayServerIp(), systemConfig.getMyBid(), systemConfig.getPeerId());
    }

    /**
     * Synchronized, so two connect attempts cannot interleave on the shared channel fields.
     * Returns 0, or -20 for any exception; on failure both channels are closed and nulled, and
     * tmpSelector is closed either way.
     */
    private synchronized int _connect() {

        int rc = -1;
        Selector tmpSelector = null;

        try {
            // 8 challenge bytes times 4 encoded bytes each gives 32 key bytes.
            byte[] key = new byte[32];
            // Channels left from an earlier attempt are closed first; errors while closing them
            // are ignored.
            if (ctrlChannel != null) {
                try {
                    ctrlChannel.close();
                } catch (Exception exx) {
                }
            }
            if (dataChannel != null) {
                try {
                    dataChannel.close();
                } catch (Exception exx) {
                }
            }
            ctrlChannel = SocketChannel.open();
            // SO_TIMEOUT only affects reads through the socket's InputStream, which is why
            // readCtrl reads that way; control replies therefore time out after 6 s.
            ctrlChannel.socket().setSoTimeout(1000 * 6);

            // One 128-byte buffer is reused for every control message and reset before each.
            ByteBuffer bb = ByteBuffer.allocate(128);
            int read = 0;
            bb.clear();
            ctrlChannel.connect(new InetSocketAddress(systemConfig.getRelayServerIp(), systemConfig.getRelayPort()
                    .getCtrlPort()));
            ErrorCodeUtil.setLastSubErrorCode(ErrorCodeUtil.SUB_FAIL_IN_RELAY_AUTH_REQ);

            // Every control message is the byte 1 followed by an opcode; AUTH_REQ carries nothing
            // else.
            byte[] packet = new byte[] { 0x01, (byte) AUTH_REQ };
            bb.put(packet);
            bb.flip();
            ctrlChannel.write(bb); // send AUTH_REQ

            bb.clear();
            bb.position(0);
            // readCtrl advances the position by the bytes read, so the flip below sets the limit
            // to the received length.
            read = readCtrl(bb); // receive CHALL_REQ
            bb.flip();
            bb.position(1);
            int type = bb.get();
            // The challenge must be exactly 10 bytes: the 2 header bytes plus 8 challenge bytes at
            // offsets 2 to 9.
            if (type != CHALL_REQ || read != 10) {
                // CHAL_REQ Fail
                throw new Exception("CHAL_REQ Fail");
            }

            // 2 header bytes plus the 32-byte key gives 34 bytes.
            ByteBuffer bbRep = ByteBuffer.allocate(2 + 32); // reply
            // challenge
            bbRep.clear();
            bbRep.put((byte) 1); // reply challenge
            bbRep.put((byte) CHALL_REP);
            byte[] cryptedData = new byte[4];
            int i, j;
            // Challenge byte i, at offset 2+i, is encoded with formula i+1 and fills
            // key[4i..4i+3]; for example the byte at offset 5 (i = 3) uses formula 4 and fills
            // key[12..15].
            for (i = 0; i < 8; i++) {
                bb.position(2 + i);
                byte data = bb.get();
                EncodeValue(data, cryptedData, (i + 1));

                for (j = 0; j < 4; j++) {
                    key[i * 4 + j] = cryptedData[j];
                }
            }

            bbRep.put(key);
            bbRep.flip();
            ctrlChannel.write(bbRep); // send CHAL_REP

            // --- CHAL_OK ---
            ErrorCodeUtil.setLastSubErrorCode(ErrorCodeUtil.SUB_FAIL_IN_RELAY_AUTH_RES);
            bb.clear(); // CHALL_OK
            bb.position(0);
            read = readCtrl(bb);
            bb.flip();
            bb.position(1);
            type = bb.get();
            // Any reply type other than REP_FAIL passes, including REP_OK and unknown types; only
            // REP_FAIL or a zero-byte read fails.
            if (type == REP_FAIL || read == 0) {
                Common.LOG_DEBUG(this.getClass().getName(), "connect", "Authenticate Fail.");
                throw new Exception("CHAL_OK Fail");
            } else {
                Common.LOG_DEBUG(this.getClass().getName(), "connect", "Authenticate Success!");
            }
            // --- END CHAL_OK ---

            Common.LOG_DEBUG(this.getClass().getName(), "connect", "Send Peer ID");
            bb.clear();
            bb.position(0);
            ErrorCodeUtil.setLastSubErrorCode(ErrorCodeUtil.SUB_FAIL_IN_RELAY_FETCH_REQ);
            // The fetch request is 1, RELAY_FETCH_REQ, then the peer id as 32 bytes, each char cut
            // to its low byte and zero padded; for example "ab" gives 0x61, 0x62 and 30 zeros, 34
            // bytes in all.
            bb.put((byte) 1);
            bb.put((byte) RELAY_FETCH_REQ);

            char[] peerIdChar = systemConfig.getPeerId().toCharArray();
            byte[] peerIdByte = new byte[32];
            for (i = 0; i < peerIdChar.length; i++) {
                peerIdByte[i] = (byte) peerIdChar[i];
            }
            bb.put(peerIdByte);
            bb.flip();
            ctrlChannel.write(bb);
            ErrorCodeUtil.setLastSubErrorCode(ErrorCodeUtil.SUB_FAIL_IN_RELAY_FETCH_RES);
            bb.clear();
            bb.position(0);
            // This reply is not flipped; its bytes are read by absolute position, so the limit
            // does not matter here.
            read = readCtrl(bb);
            bb.position(1);
            type = bb.get();
            if (type == REP_FAIL) {
                Common.LOG_DEBUG(this.getClass().getName(), "connect", "Peer ID Not Found.");
                throw new Exception("Peer ID Not Found");
            } else {
                byte[] cryptedKey = new byte[4];
                // pairKey is derived from reply bytes 2 to 9 exactly as the challenge reply was,
                // one formula per byte.
                for (i = 0; i < 8; i++) {
                    bb.position(2 + i);
                    byte data = bb.get();
                    EncodeValue(data, cryptedKey, (i + 1));

                    for (j = 0; j < 4; j++) {
                        pairKey[i * 4 + j] = cryptedKey[j];
                    }
                }
            }

            Thread.sleep(1000);

            Common.LOG_DEBUG(this.getClass().getName(), "connect", "Connect to data port");
            // The data socket timeout is 3 s, but later reads on this channel wait on a selector,
            // not on the stream.
            dataChannel = SocketChannel.open();
            dataChannel.socket().setSoTimeout(1000 * 3);
            dataChannel.connect(new InetSocketAddress(systemConfig.getRelayServerIp(), systemConfig.getRelayPort()
                    .getDataPort()));
            Common.LOG_DEBUG("XXXXXXXXXXX", systemConfig.getRelayServerIp(), "" + systemConfig.getRelayPort()
                    .getDataPort());
            Common.LOG_DEBUG("XXXXXXXXXXX", "connect00", dataChannel.toString());
            Common.LOG_DEBUG("XXXXXXXXXXX", "connect00", dataChannel.isConnected() == true ? "true" : "false");
            Common.LOG_DEBUG("XXXXXXXXXXX", "connect00", dataChannel.isConnectionPending() == true ? "true" : "false");
            ErrorCodeUtil.setLastSubErrorCode(ErrorCodeUtil.SUB_FAIL_IN_RELAY_ADOPT_CH);

            // ADOPT_CH_REQ is 1, the opcode and the 32 pairKey bytes, 34 bytes in a 64-byte
            // buffer.
            ByteBuffer candidateBuff = ByteBuffer.allocate(64);
            candidateBuff.clear();
            candidateBuff.put((byte) 1);
            candidateBuff.put((byte) ADOPT_CH_REQ);

            candidateBuff.put(pairKey);

            candidateBuff.flip();
            dataChannel.write(candidateBuff);
            Common.LOG_DEBUG(this.getClass().getName(), "connect", "Send Test String");

            candidateBuff.clear();
            candidateBuff.position(0);

            Common.LOG_DEBUG(this.getClass().getName(), "connect", "Ready to Read OK Cookie");
            // A channel must be non-blocking before it can be registered with a Selector,
            // otherwise register throws.
            dataChannel.configureBlocking(false);
            System.setProperty("java.net.preferIPv6Addresses", "false");
            tmpSelector = Selector.open();
            dataChannel.register(tmpSelector, SelectionKey.OP_READ);
            TunnelData data = new TunnelData();
            int readRet = 0;
            // Up to five selects of 3 s each, about 15 s in total, wait for the first readable
            // event; a single read fills the TunnelData buffer and readRet = 1 ends the loop.
            for (i = 0; i < 5; i++) {
                if (readRet != 0) {
                    break;
                }
                Common.LOG_DEBUG("XXXXXXXXXXX", "connect01", "okie");
                if (tmpSelector.select(3000) > 0) {
                    Common.LOG_DEBUG("XXXXXXXXXXX", "connect02", "okie");
                    Set<SelectionKey> readyKeys = tmpSelector.selectedKeys();
                    Iterator<SelectionKey> it = readyKeys.iterator();

                    while (it.hasNext()) {
                        Common.LOG_DEBUG("XXXXXXXXXXX", "connect03", "okie");
                        SelectionKey ready = it.next();
                        // The key must be removed from the selected set, or it would still be
                        // listed after the next select.
                        it.remove();
                        if (ready.isReadable()) {
                            Common.LOG_DEBUG("XXXXXXXXXXX", "connect04", "okie");
                            read = dataChannel.read(data.getDataBuffer());
                            readRet = 1;
                            break;
                        }
                    }
                }
            }

            Common.LOG_DEBUG(this.getClass().getName(), "connect", "readRet value = [" + readRet + "]");
            if (readRet == 0) {
                throw new Exception("Read Return Failed");
            }

            Common.LOG_DEBUG(this.getClass().getName(), "connect", "TunnelData.OK_COOKIE value = [" + 0x36dd3e01
                    + "]");
            Common.LOG_DEBUG(this.getClass().getName(), "connect", "tunnelData.getCookie() value = ["
                    + data.getCookie() + "]");
            // The cookie parsed from that single read must equal the fixed value logged above; any
            // other value fails the connect.
            if (data.getCookie() != 0x36dd3e01) {
                throw new Exception("Read OK Cookie Failed");
            }
            // The same TunnelData is reset and then rebuilt as the reply, which is written from
            // its buffer.
            data.reset();

            data.genAOKTunnelData();
            dataChannel.write(data.getDataBuffer());

            String accessKey = systemConfig.getAccessKey();
            String authToken = systemConfig.getAuthToken();
            // The token exchange runs only when both values are present; otherwise the code goes
            // straight to the selector setup.
            if (accessKey != null && authToken != null) { // check accessKey &
                                                          // authToken
                ErrorCodeUtil.setLastSubErrorCode(ErrorCodeUtil.SUB_FAIL_IN_RELAY_TUNNEL_KEY_REQ);
                Common.LOG_DEBUG(this.getClass().getName(), "connect", "AUTH_REQUIRED");
                MessageDigest md = MessageDigest.getInstance("MD5");
                // The MD5 digest, 16 bytes, covers accessKey followed by authToken, encoded with
                // the platform default charset.
                md.update((accessKey + authToken).getBytes());

                byte[] digest = md.digest();
                ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
                byteBuffer.clear();
                byteBuffer.put((byte) 0x01);
                byteBuffer.put((byte) 0x50);
                // The block is 1, 0x50, the 16 digest bytes, then zeros up to 1024 bytes.
                byteBuffer.put(digest);
                // Moving the position to 1024 makes flip set the limit to 1024, so the whole
                // zero-padded block is sent and not just the first 18 bytes.
                byteBuffer.position(1024);// shift postion to flip data next
                                          // step
                byteBuffer.flip();

                // Registering again with the same selector replaces the interest set of the
                // existing key, so only write readiness is reported now.
                dataChannel.register(tmpSelector, SelectionKey.OP_WRITE);

                // Writes repeat until all 1024 bytes are sent; a 3 s select timeout or a write
                // that returns 0 or less aborts.
                while (byteBuffer.remaining() != 0) {
                    if (tmpSelector.select(3000) > 0) {
                        Set<SelectionKey> readyKeys = tmpSelector.selectedKeys();
                        Iterator<SelectionKey> it = readyKeys.iterator();
                        while (it.hasNext()) {
                            SelectionKey ready = it.next();
                            it.remove();
                            if (ready.isWritable()) {
                                if (dataChannel.write(byteBuffer) <= 0) {
                                    Common.LOG_DEBUG(this.getClass().getName(), "connect",
                                            "Channel disconnected on writing AUTH_REQUIRED msg");
                                    throw new Exception("Write AUTH_REQUIRED msg Failed");
                                }
                            }
                        }
                    } else {
                        throw new Exception("Write AUTH_REQUIRED msg timed out");
                    }
                }
                ErrorCodeUtil.setLastSubErrorCode(ErrorCodeUtil.SUB_FAIL_IN_RELAY_TUNNEL_KEY_RES);
                // clear sets the limit back to 1024, so the read loop waits for exactly 1024
                // response bytes.
                byteBuffer.clear();
                dataChannel.register(tmpSelector, SelectionKey.OP_READ);

                while (byteBuffer.remaining() != 0) {
                    if (tmpSelector.select(3000) > 0) {
                        Set<SelectionKey> readyKeys = tmpSelector.selectedKeys();
                        Iterator<SelectionKey> it = readyKeys.iterator();
                        while (it.hasNext()) {
                            SelectionKey ready = it.next();
                            it.remove();
                            if (ready.isReadable()) {
                                // A read of -1 at end of stream, or of 0, aborts the connect.
                                if (dataChannel.read(byteBuffer) <= 0) {
                                    Common.LOG_DEBUG(this.getClass().getName(), "connect",
                                            "Channel disconnected on reading AUTH_REQUIRED response");
                                    throw new Exception("Read AUTH_REQUIRED response Failed");
                                }
                            }
                        }
                    } else {
                        throw new Exception("Read AUTH_REQUIRED response timed out");
                    }
                }

                byteBuffer.flip();
                // The loop only ends with 1024 bytes received, so in practice this check comes
                // down to the response starting with 1 and 0x50.
                if (byteBuffer.remaining() != 1024 || byteBuffer.get(0) != 0x01 || byteBuffer.get(1) != 0x50) {
                    throw new Exception("AUTH_REQUIRED Failed");
                }
            }

            // after recv OK, register OP_WRITE only to sendSelector and
            // OP_READ to recvSelector
            sendSelector = Selector.open();
            // The connected channel stays registered with these selectors; closing tmpSelector in
            // finally cancels only its own key.
            dataChannel.register(sendSelector, SelectionKey.OP_WRITE);
            recvSelector = Selector.open();
            dataChannel.register(recvSelector, SelectionKey.OP_READ);

            Common.LOG_DEBUG(this.getClass().getName(), "connect", "Finished Relay Connect.");
            // A sub error code of 0 marks a complete connect.
            ErrorCodeUtil.setLastSubErrorCode(0);
            rc = 0;
        } catch (Exception e) {
            e.printStackTrace();
            // Every handshake failure, whichever step it came from, is reported as -20; the sub
            // error code tells the steps apart.
            rc = -20;
            Common.LOG_ERROR(this.getClass().getName(), "connect", e);
        } finally {
            try {
                // The channels are closed only on failure; on success they stay open and carry the
                // tunnel.
                if (rc != 0) {
                    if (ctrlChannel != null) {
                        ctrlChannel.close();
                    }

                    if (dataChannel != null) {
                        dataChannel.close();
                    }
                    ctrlChannel = null;
                    dataChannel = null;
                }

                if (tmpSelector != null) {
                    tmpSelector.close();
                }
            } catch (Exception ex) {
            }
        }

        return rc;
    }

    /**
     * Reads into the backing array at the current position through the socket's stream, so the 6 s
     * SO_TIMEOUT applies. The buffer must be array-backed. The position moves only when n > 0, and
     * n is returned as is, including -1 at end of stream.
     */
    private int readCtrl(ByteBuffer bb) throws Exception {
        int n = ctrlChannel.socket().getInputStream().read(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
        if (n > 0) {
            bb.position(bb.position() + n);
        }
        return n;
    }

    /**
     * Static and independent of any connection: sends the two bytes 1 and HEALTH and expects
     * REP_OK in the second reply byte. timeout is in seconds and is used for both connect and
     * read, for example 5 gives 5000 ms. Returns 0 if healthy and -1 for any other reply or any
     * exception.
     */
    static public int serverHealth(String addr, int port, int timeout) {
        Socket socket = null;
        InputStream input = null;
        OutputStream output = null;
        int healthRet = -1;
        Common.LOG_DEBUG("serverHealth", "" + addr, "" + port);
        try {
            byte[] request = new byte[2];
            socket = new Socket();
            int timeoutMS = timeout * 1000;
            socket.setSoTimeout(timeoutMS);
            socket.connect(new InetSocketAddress(addr, port), timeoutMS);

            input = socket.getInputStream();
            output = socket.getOutputStream();
            request[0] = 1;
            request[1] = (byte) HEALTH;
            output.write(request);

            // The request array is reused for the reply; fewer than 2 bytes read counts as a
            // failure.
            if (input.read(request) >= 2 && request[1] == REP_OK) {
                healthRet = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }

                if (output != null) {
                    output.close();
                }

                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ex) {
                Common.LOG_DEBUG("Relay", "RelayHealth", "Failed to release resource");
            }
        }
        Common.LOG_DEBUG("Relay", "RelayHealth", "Relay Healthcheck " + (healthRet == 0 ? "OK" : "Fail"));
        return healthRet;
    }

    /**
     * Closes selectors, channels and the HttpTunnel, then nulls the fields so a later connect
     * starts fresh. If any close throws, the remaining closes and the nulling are skipped and -1
     * is returned.
     */
    public int close() {
        try {
            stop = true;
            if (sendSelector != null) {
                sendSelector.close();
            }
            if (recvSelector != null) {
                recvSelector.close();
            }

            if (ctrlChannel != null) {
                ctrlChannel.close();
            }
            if (dataChannel != null) {
                dataChannel.close();
            }

            if (httpTunnel != null) {
                httpTunnel.close();
            }
            sendSelector = null;
            recvSelector = null;
            ctrlChannel = null;
            dataChannel = null;
            httpTunnel = null;
            Common.LOG_DEBUG(this.getClass().getName(), "close", "Relay-Tunnel closed.");
            Logers.d("The relay tunnel all the selector is closed !!!!!!");
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Turns one byte into four bytes in cryptedData[0..3], using one of eight formulas chosen by
     * key 1 to 8. It returns 0, or -1 for any other key, in which case cryptedData is left
     * untouched. The relay must compute the same bytes, so every constant, cast and operation
     * order here has to stay exactly as written.
     */
    private static int EncodeValue(byte valueByte, byte[] cryptedData, int key) {
        int ret = 0;
        // The byte is read as unsigned 0 to 255; for example -1 becomes 255 and -128 becomes 128.
        int data = (valueByte < 0) ? (int) valueByte + 256 : (int) valueByte;
        int compute = data;
        boolean findKey = false;
        switch (key) {
        case 1:
            // byteValue keeps only the low 8 bits; for compute 2 this gives 4 * 1234 + 2 = 4938,
            // and 4938 % 256 = 74.
            cryptedData[0] = new Double((Math.pow(compute, 2) * 1234 + compute) % 256).byteValue();
            cryptedData[1] = new Double((Math.pow(compute, 2) * 5678 + compute) % 256).byteValue();
            cryptedData[2] = new Double((Math.pow(compute, 2) * 7890 + compute) % 256).byteValue();
            cryptedData[3] = new Double((Math.pow(compute, 2) * 1357 + compute) % 256).byteValue();
            findKey = true;
            break;
        case 2:
            cryptedData[0] = new Double((Math.pow(compute, 2) + 1234) * 3421 % 256).byteValue();
            cryptedData[1] = new Double((Math.pow(compute, 2) + 5678) * 2413 % 256).byteValue();
            cryptedData[2] = new Double((Math.pow(compute, 2) + 7890) * 7893 % 256).byteValue();
            cryptedData[3] = new Double((Math.pow(compute, 2) + 1357) * 7315 % 256).byteValue();
            findKey = true;
            break;
        case 3:
            // The multiplication is done in int and wraps on overflow, and % keeps the sign of
            // that wrapped value; for compute 1 this gives 65536 % 255 = 1.
            cryptedData[0] = new Integer(new Integer(new Double((new Double(Math.pow(compute, 2))).intValue() * 65536)
                    .intValue())
                    % 255).byteValue();
            cryptedData[1] = new Integer(new Integer(new Double((new Double(Math.pow(compute, 3))).intValue() * 5536)
                    .intValue())
                    % 255).byteValue();
            cryptedData[2] = new Integer(new Integer(new Double((new Double(Math.pow(compute, 2))).intValue() * 6536)
                    .intValue())
                    % 255).byteValue();
            cryptedData[3] = new Integer(new Integer(new Double((new Double(Math.pow(compute, 3))).intValue() * 60536)
                    .intValue())
                    % 255).byteValue();
            findKey = true;
            break;
        case 4:
            // The four different moduli keep outputs below 234, 222, 253 and 256; for compute 0
            // this gives 12345 % 234 = 177, stored as the signed byte -79.
            cryptedData[0] = new Integer(new Double(Math.pow(compute, 3) * 7 + 12345).intValue() % 234).byteValue();
            cryptedData[1] = new Integer(new Double(Math.pow(compute, 3) * 57 + 56789).intValue() % 222).byteValue();
            cryptedData[2] = new Integer(new Double(Math.pow(compute, 3) * 13 + 1254).intValue() % 253).byteValue();
            cryptedData[3] = new Integer(new Double(Math.pow(compute, 3) * 27 + 5566).intValue() % 256).byteValue();
            findKey = true;
            break;

        case 5:
            double PI = 3.1415;
            // compute * PI is truncated by intValue before the modulus; for compute 0 this gives
            // 12345 % 256 = 57.
            cryptedData[0] = new Integer(new Double(compute * PI + 12345).intValue() % 256).byteValue();
            cryptedData[1] = new Integer(new Double(compute * PI + 65536).intValue() % 256).byteValue();
            cryptedData[2] = new Integer(new Double(compute * PI + 77889).intValue() % 255).byteValue();
            cryptedData[3] = new Integer(new Double(compute * PI + 98764).intValue() % 251).byteValue();
            findKey = true;
            break;
        case 6:
            // All four products are the same; only the modulus differs between the output bytes.
            cryptedData[0] = new Integer(new Integer(new Double((new Double(Math.pow(compute, 2))).intValue() * 65536)
                    .intValue())
                    % 123).byteValue();
            cryptedData[1] = new Integer(new Integer(new Double((new Double(Math.pow(compute, 2))).intValue() * 65536)
                    .intValue())
                    % 89).byteValue();
            cryptedData[2] = new Integer(new Integer(new Double((new Double(Math.pow(compute, 2))).intValue() * 65536)
                    .intValue())
                    % 174).byteValue();
            cryptedData[3] = new Integer(new Integer(new Double((new Double(Math.pow(compute, 2))).intValue() * 65536)
                    .intValue())
                    % 56).byteValue();
            findKey = true;
            break;
        case 7:
            // compute cubed is at most 255^3 = 16581375, so this int product fits without
            // wrapping.
            cryptedData[0] = new Integer(new Double(123 + compute * compute * compute).intValue() % 231).byteValue();
            cryptedData[1] = new Integer(new Double(457 + compute * compute * compute).intValue() % 220).byteValue();
            cryptedData[2] = new Integer(new Double(193 + compute * compute * compute).intValue() % 255).byteValue();
            cryptedData[3] = new Integer(new Double(102 + compute * compute * compute).intValue() % 135).byteValue();
            findKey = true;
            break;
        case 8:

            // The sum is truncated toward zero; for compute 0 this gives 2567 % 134 = 21.
            cryptedData[0] = new Integer(new Double(3.1415 * compute + 2567.5).intValue() % 134).byteValue();
            cryptedData[1] = new Integer(new Double(5.1415 * compute + 8932.5).intValue() % 255).byteValue();
            cryptedData[2] = new Integer(new Double(7.1415 * compute + 7812.5).intValue() % 230).byteValue();
            cryptedData[3] = new Integer(new Double(9.1415 * compute + 8764.5).intValue() % 255).byteValue();
            findKey = true;
            break;
        default:
            ret = -1;
            break;

        }
        if (!findKey) {
            ret = -1;
        }

        return ret;
    }

    /**
     * Over HTTP, the HttpTunnel sends its own keepalive; otherwise sendData goes through send, and
     * a -1 result is counted as a failure on the config. On every third call (keepCount 0, 3, 6
     * and so on), a new thread calls connectKey with this instance's config rather than the
     * parameter.
     */
    @Override
    public void keepAlive(SystemConfig systemConfig, TunnelData sendData, int keepCount) {
        if (systemConfig.isUseHttpTunnel()) {
            httpTunnel.sendKeepAlive(systemConfig);
        } else {
            // A null sendData sends nothing and counts no failure.
            if (!(null == sendData)) {
                if (-1 == send(sendData)) {
                    systemConfig.countFailedCount();
                }
            }
        }

        if (keepCount % 3 == 0) {
            // The thread is started and never joined, so keepAlive returns without waiting for
            // connectKey.
            Thread thread = new Thread() {
                public void run() {
                    SignalingApiHelper.connectKey(RelayTunnelConnection.this.systemConfig);
                }
            };
            thread.start();
        }
    }

}
