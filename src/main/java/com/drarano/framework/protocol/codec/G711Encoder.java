/*
 * Encodes little-endian 16-bit PCM into one byte per sample. The constructor picks the compressor
 * once: the A-law one when type equals G711.TYPE_ALAW, otherwise the mu-law one.
 */
package com.drarano.framework.protocol.codec;

public class G711Encoder {
	public G711Encoder(int type) {
		compressor = (type==G711.TYPE_ALAW)?alawcompressor:ulawcompressor;
	}
	
	public int encdoe(byte[] bytes, int dataLength, byte[] out)
	{
		if(dataLength<=0)
			return -1;
		
		int cnt = 0;
		int dataCnt = 0;
		int outCnt = 0;
		// Reads two bytes per sample, low byte first, so dataLength 6 writes 3 output bytes and
		// returns 3; a dataLength at or below zero returns -1 and writes nothing.
		while (dataCnt < dataLength) {
			int inSample = (bytes[dataCnt] & 0xff);
			inSample = inSample | (bytes[dataCnt+1] << 8);
			int tmpSample = compressor.compress((short)inSample);
			out[outCnt] = (byte)tmpSample;
			
			cnt++;//计数
			dataCnt = dataCnt +2;//每次递增2个字节
			outCnt++;
		}
		
		return cnt;
	}
	
	
	private Compressor compressor = null;
	private static Compressor alawcompressor = new ALawCompressor();
	private static Compressor ulawcompressor = new ULawCompressor();
}
