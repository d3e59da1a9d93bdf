/*
 * Builds and parses fixed 1024-byte tunnel packets: a 16-byte header of four little-endian ints,
 * followed by the payload. The gen methods clear the shared buffer and write a header. For data
 * packets the position is left at the payload so bytes can be put next, and setLength then stores
 * the length and flips the buffer. The getters read header fields at absolute offsets and restore
 * the position afterwards, while getData narrows the buffer to the payload. Every header int
 * passes through invertIntBytes, because ByteBuffer's default order is big-endian.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TunnelData {
	
	/* tunnel data format (16-byte header)
	 * <1..4>	cookie
	 * <5..8>	cid (2A 15 10 00)
	 * <9..12>	state
	 * <13..16>	len (7B 00 00 00)
	 * <17..len>	payload
	 * 
	 */
	
	//tunnel head cookie
	static final int DATA_COOKIE        = 0x36F8D915;
	static final int BYE_COOKIE         = 0x36DD3DFF;
	static final int FIN_COOKIE         = 0x36DD3E00;
	static final int OK_COOKIE          = 0x36DD3E01;
	static final int AOK_COOKIE         = 0x36DD3E02;
	static final int PIN_COOKIE         = 0x36DD3E03;
	static final int PON_COOKIE         = 0x36DD3E04;
	/**
	 * Cookies are written as the first header int and tell packet kinds apart; a keep-alive packet
	 * reuses the state slot for its sequence number.
	 */
	static final int KEEPALIVE_COOKIE   = 0x36DD3DFE;
	
	public static final int CHANNEL_STATE_INIT    = 1;
	public static final int CHANNEL_STATE_DATA    = 2;
	public static final int CHANNEL_STATE_EXIT    = 3;
	public static final int CHANNEL_STATE_LOGIN   = 4;
	
	/**
	 * An init packet's cookie is this value OR-ed with the server port, see getPortCookie.
	 */
	static final int ADD_PORT_COOKIE  =0xCDAD0000;

	//tunnel head format
	static final int MAX_PACKET_SIZE  = 1024;

	static final int HEADER_LEN     = 16;
	static final int PAYLOAD_OFFSET = 16;
	static final int COOKIE_OFFSET  = 0;
	static final int CID_OFFSET     = 4;
    static final int STATE_OFFSET   = 8;
    /**
     * Same offset as STATE_OFFSET: keep-alive packets carry their sequence number where other
     * packets carry the channel state.
     */
    static final int KA_SN_OFFSET   = 8;
	static final int LENGTH_OFFSET  = 12;
	
	static final int CHUNK_SIZE     = 1024;
	

	/**
	 * Holds one whole packet with the header at index 0; every offset here is absolute from there,
	 * and the gen methods overwrite it in place.
	 */
	private ByteBuffer dataBuffer = null;
	
	public TunnelData(){
		dataBuffer = ByteBuffer.wrap(new byte[MAX_PACKET_SIZE]);
	}
	
	public ByteBuffer getDataBuffer() {
		return dataBuffer;
	}
	
	public void setDataBuffer(ByteBuffer buffer) {
		dataBuffer = buffer;
	}
	
	
	/**
	 * Payload view using the length stored in the header: position 16, limit 16 plus the clamped
	 * length. The returned buffer is this object's own, so reading it moves the shared position.
	 */
	public ByteBuffer getData(){
		int nLen = boundedLength(getLength());
		((Buffer) dataBuffer).limit(nLen + PAYLOAD_OFFSET);
		((Buffer) dataBuffer).position(PAYLOAD_OFFSET);
		return dataBuffer;
	}
	
	public ByteBuffer getData(int nLen){
		nLen = boundedLength(nLen);
		((Buffer) dataBuffer).limit(nLen + PAYLOAD_OFFSET);
		((Buffer) dataBuffer).position(PAYLOAD_OFFSET);
		return dataBuffer;
	}
	
	/**
	 * Clamps a length to what fits after the header, e.g. capacity 1024 and length 2000 gives
	 * 1008, and a negative length gives 0, so the limit never passes capacity.
	 */
	private int boundedLength(int nLen) {
		int nMax = Math.max(0, dataBuffer.capacity() - PAYLOAD_OFFSET);
		return Math.max(0, Math.min(nLen, nMax));
	}
	
	/**
	 * Uses a relative getInt at the requested offset, then puts the old position back so a caller
	 * reading the payload is not disturbed.
	 */
	private int getField(int nPosition){
		int nBackupPosition = dataBuffer.position();
		((Buffer) dataBuffer).position(nPosition);
		
		int nValue = dataBuffer.getInt();
		nValue = invertIntBytes(nValue);
		((Buffer) dataBuffer).position(nBackupPosition);
		return nValue;
	}
	
	public int getState() {
		return getField(STATE_OFFSET);
	}
	
	public int getCookie(){
		return getField(COOKIE_OFFSET);
	}
	
	public int getCid(){
		return getField(CID_OFFSET);
	}
	
	/**
	 * Logs the payload as text, one char per byte, stopping at the clamped header length or the
	 * limit, whichever is smaller, then restores the position.
	 */
	public void printContent() {
		int nBackupPosition = dataBuffer.position();
		StringBuffer sb = new StringBuffer();
		int nLength = boundedLength(getLength());
		((Buffer) dataBuffer).position(PAYLOAD_OFFSET);
		nLength = Math.min(nLength, dataBuffer.remaining());
		for (int i=0; i<nLength; i++) {
			sb.append((char)dataBuffer.get());
		}
		Common.LOG_DEBUG(this.getClass().getName(), "printContent", String.format("\n======= <index %d> Content: (%d bytes)\n%s\n======= End", getCid(), nLength, sb.toString()));
		((Buffer) dataBuffer).position(nBackupPosition);
	}
	
	
	public void printHexCid() {
		byte[] byteCid = new byte[4];
		int nCurPos = dataBuffer.position();
		((Buffer) dataBuffer).position(CID_OFFSET);
		dataBuffer.get(byteCid);
		((Buffer) dataBuffer).position(nCurPos);
		Common.LOG_DEBUG(this.getClass().getName(), "printHexCid", "CID=["+(byteCid[0]&0xff)+"]["+(byteCid[1]&0xff)+"]["+(byteCid[2]&0xff)+"]["+(byteCid[3]&0xff)+"]");
	}
	
	public int getLength(){
		return getField(LENGTH_OFFSET);
	}
	
	public int getKeepAliveSn() {
		return getField(KA_SN_OFFSET);
	}
	
	/**
	 * Writes the length into bytes 12..15, then flips from position 1024, leaving position 0 and
	 * limit 1024, so the whole packet buffer is readable rather than only header plus payload.
	 */
	public void setLength(int inLength){
		((Buffer) dataBuffer).position(LENGTH_OFFSET);
	    inLength = invertIntBytes(inLength);
	    dataBuffer.putInt(inLength);
		((Buffer) dataBuffer).position(MAX_PACKET_SIZE);
		((Buffer) dataBuffer).flip();
	}
	
	/**
	 * Rewinds for a fresh read or write without clearing any bytes; the limit goes back to 1024.
	 */
	public void reset(){
		((Buffer) dataBuffer).position(0);
		((Buffer) dataBuffer).limit(MAX_PACKET_SIZE);
	}
	
	/**
	 * Writes cookie, cid and the data state but leaves the length bytes untouched; the position
	 * stays at 16 for the payload, and setLength completes the packet.
	 */
	public void genTunnelData(int inCid) {
		// A cid outside 0..30 is only logged; it is still written into the header.
		if(inCid>30 || inCid<0) {
			Common.LOG_DEBUG(this.getClass().getName(), "genTunnelData", "cid=["+inCid+"]["+(inCid>>24&0xff)+"]["+(inCid>>16&0xff)+"]["+(inCid>>0&0xff)+"]["+(inCid&0xff)+"]");
		}
		((Buffer) dataBuffer).clear();
		int cmd = invertIntBytes(DATA_COOKIE);
	    dataBuffer.putInt(cmd);
	    cmd = invertIntBytes(inCid);
	    dataBuffer.putInt(cmd);//Client CID
	    cmd = invertIntBytes(CHANNEL_STATE_DATA);
	    dataBuffer.putInt(cmd);
		((Buffer) dataBuffer).position(PAYLOAD_OFFSET);
	}
	
    public void genInitTunnelData(int nCid) {
	    genInitTunnelData(nCid, 80);
    }

    public void genInitTunnelData(int nCid, int nSvrPort) {
      int nCookie = getPortCookie(nSvrPort);
	     genMetaTunnelData(nCookie, nCid, CHANNEL_STATE_INIT);
    }

    public void genExitTunnelData(int inCid){ 
    	genMetaTunnelData(DATA_COOKIE, inCid, CHANNEL_STATE_EXIT);
    }
    
    public void genLoginData(int inCid) {
    	genMetaTunnelData(DATA_COOKIE, inCid, CHANNEL_STATE_LOGIN);
    }
    
    public void genKeepAliveData(int nSn) {
    	genMetaTunnelData(KEEPALIVE_COOKIE, 0, nSn);
    }
    
    public void genByeTunnelData(){
    	genMetaTunnelData(BYE_COOKIE, 0, 0);
    }
    
    public void genFinTunnelData(){
    	genMetaTunnelData(FIN_COOKIE, 0, 0);
    }
    
    public void genAOKTunnelData(){
    	genMetaTunnelData(AOK_COOKIE, 0, 0);
    }
	
    public void genPinTunnelData() {
    	genMetaTunnelData(PIN_COOKIE, 0, 0);
    }
    
    public void genPonTunnelData() {
    	genMetaTunnelData(PON_COOKIE, 0, 0);
    }
    
    /**
     * Header-only packet: four ints with a length of 0, flipped the same way as setLength so the
     * buffer reads from 0 to 1024.
     */
    private void genMetaTunnelData(int cookie, int inCid, int state) {
    	if(inCid>30 || inCid<0) {
    		Common.LOG_DEBUG(this.getClass().getName(), "genMetaTunnelData", "cid=["+inCid+"]["+(inCid>>24&0xff)+"]["+(inCid>>16&0xff)+"]["+(inCid>>0&0xff)+"]["+(inCid&0xff)+"]");
    	}
    	((Buffer) dataBuffer).clear();
    	int cmd = invertIntBytes(cookie);
        dataBuffer.putInt(cmd);
        cmd = invertIntBytes(inCid);
        dataBuffer.putInt(cmd);//Client CID
        cmd = invertIntBytes(state);
        dataBuffer.putInt(cmd);
        cmd = invertIntBytes(0);
        dataBuffer.putInt(cmd);
        ((Buffer) dataBuffer).position(MAX_PACKET_SIZE);
		((Buffer) dataBuffer).flip();
    }
    
    // private method
    private int getPortCookie(int inPort) {
 	   // For example, port 80 gives 0xCDAD0050, with the port filling the low 16 bits.
 	   return inPort | ADD_PORT_COOKIE;
    }
    
    /*******************************************************************
     * <PRE>
     * Description:
     * 	invert int bytes byte order:
     * Parameters:
     * 	n						到反转顺序的整数
     * Return:
     *	n					    反转顺序后的整数
     * </PRE>
     ******************************************************************/
    private int invertIntBytes(int n) {
        // Reverses the byte order, e.g. 0x12345678 becomes 0x78563412; applying it twice returns
        // the input.
        int b0 = (n >> 24) & 0xff;
        int b1 = (n & 0xff) << 24;
        int b2 = ((n >> 8) & 0xff) << 16;
        int b3 = ((n >> 16) & 0xff) << 8;
        n = b0 | b1 | b2 | b3;
        return n;
    }
}
