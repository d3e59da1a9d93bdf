/*
 * Maps DNS record type numbers to named constants; valueOf turns any number without a constant
 * into UNKNOWN rather than failing.
 */
package com.drarano.srd1.lib.protocol.mdns;

/**
 * Record types of the DNS wire format as the mDNS monitor reads them.
 */
public class DNSComponent {
	public enum Type {
		A(1), PTR(12), TXT(16), AAAA(28), SRV(33), ANY(255), UNKNOWN(-1);

		public final int code;

		Type(int code) {
			this.code = code;
		}

		public static Type valueOf(int code) {
			for (Type t : values()) {
				if (t.code == code)
					return t;
			}
			return UNKNOWN;
		}
	}
}
