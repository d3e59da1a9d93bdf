/*
 * Streams talk-back audio to a camera over a long-lived HTTP POST to the device's dgtalkie.cgi
 * endpoint. connect probes the endpoint, then reopens it with digest credentials, an audio/ACAS
 * content type and a very large declared length so the body stays open. It also builds the
 * G711Encoder (TYPE_ULAW) and the 2048-byte staging buffer that write relies on, so connect must
 * run first. Each write sends a header, then the audio payload, on the connection's channel: for
 * APPRO cameras the frame is encoded first, and otherwise its bytes go out as given.
 */
package com.drarano.framework.protocol.cgi;

import com.drarano.framework.protocol.codec.G711;
import com.drarano.framework.protocol.codec.G711Encoder;
import com.drarano.framework.protocol.common.HttpEngine;
import com.drarano.framework.protocol.entity.CameraType;
import com.drarano.framework.protocol.exception.ConflictException;

import java.net.HttpURLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * dgtalkie.cgi 语音对讲上行
 *
 */
public class DgtalkieUpStream extends UpStream {

    private static final String IPCAM_DGTALKIE = "http://%s/dev2/dgtalkie.cgi";

    private ByteBuffer mBuffer;

    private byte[] mPostBuffer;

    private AudioHeader mAudioHeader;

    private String mReqUrl;

    private G711Encoder mEncoder;

    @Override
    public void connect() throws Exception {
        // Builds mServerAddr from ip and port, so setIpPort must be called before connect.
        super.connect();

        HttpEngine.clearCache();

        mReqUrl = String.format(IPCAM_DGTALKIE, mServerAddr);

		mHttp = new HttpEngine();
		mHttp.setURL(mReqUrl);
		mHttp.setRequestMethod("POST");
		mHttp.setConnectTimeout(15*1000);
		mHttp.setContentLength(0L);
		mHttp.connect();

		// A 401 or 200 on the probe leads to the authenticated streaming connection. A 409 means
		// another client holds the channel and aborts with ConflictException. Any other code goes
		// straight on to the encoder setup without reopening.
		int respCode = mHttp.getResponseCode();
		if (respCode != HttpURLConnection.HTTP_UNAUTHORIZED && respCode != HttpURLConnection.HTTP_OK)
		{
			if (respCode == HttpURLConnection.HTTP_CONFLICT)
			{
				throw new ConflictException("DO NOT interfere with Other clients");
			}
		}
		else
		{
			mHttp.setHttpDigestAuth(getDeviceAccount(), getDevicePassword());
			// An unlimited read timeout and keep-alive hold the upload open for the whole talk
			// session.
			mHttp.setReadTimeout(Integer.MAX_VALUE);
			mHttp.setRequestProperty("Connection", "Keep-Alive");
			mHttp.setRequestProperty("Content-Type", "audio/ACAS");
			mHttp.setContentLength(0x77359400L);
			mHttp.setBlockingMode(false);
			mHttp.connect(mReqUrl);
		}


        mEncoder = new G711Encoder(G711.TYPE_ULAW);

        // mBuffer wraps this same array, so encoded bytes are sent without copying.
        mPostBuffer = new byte[2048];

        mBuffer = ByteBuffer.wrap(mPostBuffer);
    }



    @Override
    public void write(MediaFrame frame) throws Exception {
        if (getCameraType() == CameraType.APPRO) {
            // The header is built once and reused; only the data length and sequence number change
            // per frame.
            if (mAudioHeader == null) {
                mAudioHeader = new AudioHeader();
                mAudioHeader.putHdrID((int) 0xF6010000L);
                mAudioHeader.putFormat((short) 1);
                mAudioHeader.putChannels((short) 1);
                mAudioHeader.putSampleRate(8000);
                mAudioHeader.putSampleBits((short) 16);
            }
            // Encodes into mPostBuffer and returns the encoded byte count, which becomes both the
            // header's data length and mBuffer's limit, so only this frame's bytes are sent.
            int len = mEncoder.encdoe(frame.getbytes(), frame.getlength(), mPostBuffer);
            mAudioHeader.putDataLength(len);
            mAudioHeader.putSequenceNumber(mAudioHeader.getSequenceNumber() + 1);

            ((Buffer) mBuffer).position(0);
            ((Buffer) mBuffer).limit(len);

            ((Buffer) mAudioHeader.getByteBuffer()).mark();

            // The mark before this write and the reset after it restore the header buffer's
            // position, so the same header bytes can be sent again with the next frame.
            mHttp.getChannel().write(mAudioHeader.getByteBuffer());

            ((Buffer) mAudioHeader.getByteBuffer()).reset();

            mHttp.getChannel().write(mBuffer);
        } else {
            if (mAudioHeader == null) {
                //创建ACAS头
                mAudioHeader = new AudioHeader();
                mAudioHeader.putHdrID((int) 0xF6010000L);
                mAudioHeader.putFormat((short) 0x10);
                mAudioHeader.putChannels((short) 1);
                mAudioHeader.putSampleRate(8000);
                mAudioHeader.putSampleBits((short) 16);
            }

            // In this branch frame bytes are sent unencoded, so the frame length is the payload
            // length.
            mAudioHeader.putDataLength(frame.getlength());
            ByteBuffer header = mAudioHeader.getByteBuffer();

            // A header at position 0 is already readable; otherwise flip sets the limit to the
            // bytes written and rewinds.
            if (header.position() != 0) {
                ((Buffer) header).flip();
            }

            mHttp.getChannel().write(header);

            // flip assumes the frame's buffer was filled and left at its write position.
            ByteBuffer buff = frame.getBuff();
            ((Buffer) buff).flip();
            mHttp.getChannel().write(buff);
        }

    }

    @Override
    public void write(byte[] data) throws Exception {
        // Sends raw bytes through mOutputStream rather than the HTTP channel, flushing on each
        // call.
        mOutputStream.write(data);
        mOutputStream.flush();
    }


}
