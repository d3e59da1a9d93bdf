/*
 * Builds a one-question query from a name, or parses received bytes, depending on the constructor.
 * Parsing reads the header counts, skips the questions and decodes every record, all inside the
 * constructor. So getAnswers only returns records already collected, and a bad packet makes
 * construction fail.
 */
package com.drarano.srd1.lib.protocol.mdns;

import java.util.LinkedList;

/**
 * Builds an mDNS query for one name, or parses a received packet into its records.
 */
public class DNSParser {
	private static final int CLASS_IN = 1;
	private String mQueryName;
	private LinkedList<DNSAnswer> mAnswers = new LinkedList<DNSAnswer>();

	/**
	 * A query for every record type (ANY) of the name, so that one query draws both the PTR and
	 * the SRV answers.
	 */
	public DNSParser(String name) {
		mQueryName = name;
	}

	public byte[] serialize() {
		DNSBuffer buf = new DNSBuffer();
		buf.writeShort(0); // id, 0 in mDNS
		buf.writeShort(0); // flags: standard query
		buf.writeShort(1); // one question
		buf.writeShort(0);
		buf.writeShort(0);
		buf.writeShort(0);
		buf.writeName(mQueryName);
		buf.writeShort(DNSComponent.Type.ANY.code);
		// Class IN with the top bit clear, which asks for a multicast rather than a unicast reply.
		buf.writeShort(CLASS_IN);
		return buf.toByteArray();
	}

	/**
	 * Parses the packet; the records of the answer and additional sections become answers.
	 * A malformed packet throws IllegalArgumentException.
	 */
	public DNSParser(byte[] data, int offset, int length) {
		DNSBuffer buf = new DNSBuffer(data, offset, length);
		buf.readShort(); // id
		buf.readShort(); // flags
		int qd = buf.readShort();
		int an = buf.readShort();
		int ns = buf.readShort();
		int ar = buf.readShort();
		for (int i = 0; i < qd; i++) {
			buf.readName();
			// Each question ends with a two-byte type and a two-byte class after its name.
			buf.skip(4);
		}
		// All sections are read in order because records vary in length; authority records are
		// parsed only to reach the additional section, then dropped.
		for (int i = 0; i < an + ns + ar; i++) {
			DNSAnswer answer = readRecord(buf);
			if (i < an || i >= an + ns)
				mAnswers.add(answer);
		}
	}

	private DNSAnswer readRecord(DNSBuffer buf) {
		DNSAnswer answer = new DNSAnswer();
		answer.name = buf.readName();
		answer.type = DNSComponent.Type.valueOf(buf.readShort());
		buf.readShort(); // class (with the cache-flush bit)
		buf.readInt(); // ttl
		int rdlength = buf.readShort();
		// The end is computed before decoding so the position can be reset to it afterwards,
		// whatever the decoder consumed.
		int rdEnd = buf.pos + rdlength;
		if (rdEnd > buf.end)
			throw new IllegalArgumentException("DNS record past the packet end");
		switch (answer.type) {
		case PTR:
			answer.rdataString = buf.readName();
			break;
		case SRV:
			buf.readShort(); // priority
			buf.readShort(); // weight
			answer.port = buf.readShort();
			answer.rdataString = buf.readName();
			break;
		case TXT:
			StringBuilder sb = new StringBuilder();
			while (buf.pos < rdEnd) {
				int len = buf.readByte();
				if (buf.pos + len > rdEnd)
					throw new IllegalArgumentException("DNS TXT string past the record end");
				if (sb.length() > 0)
					sb.append("//");
				sb.append(DNSBuffer.text(buf.data, buf.pos, len));
				buf.pos += len;
			}
			answer.rdataString = sb.toString();
			break;
		default:
			break;
		}
		// Skips any rdata the switch did not read, e.g. the address of an A record.
		buf.pos = rdEnd;
		return answer;
	}

	public LinkedList<DNSAnswer> getAnswers() {
		return mAnswers;
	}
}
