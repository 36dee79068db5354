/*
 * Holds an IPv4 network as a 32-bit address in a long plus a prefix length, parsed from dotted
 * text with an optional /prefix or a trailing * octet. containsAddress and getAdresses test and
 * list members against the bitmask. When parsing fails, the address stays 0 and the raw text in
 * str takes over, so matching becomes plain string equality. toString, equals and hashCode all go
 * through the cached text.
 */
package no.dravivio.im.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import no.dravivio.common.StringUtil;
import no.dravivio.il.db.XmlHelper;

public class IpMask implements Serializable {
	static final long serialVersionUID = 9151096444483416137L;
	private long address = 0;
	private int mask = 0;
	private long bitmask;
	private String str;
	private boolean valid = false;

	static {
		// Runs once at class load so that XmlHelper's parser can build IpMask values.
		XmlHelper.XmlMBeanParser.addValueFactory(IpMask.class, new IpMaskValueFactory());
	}
	
	public IpMask() {
	}

	public IpMask(String value) {
		
		String ip = StringUtil.substring(value, '/', 1);
		int mask = 32;
		if (ip == null) {
			ip = value;
		} else {
			String maskStr = StringUtil.substringFrom(value, '/', 1);
			try {
				// Prefixes are clamped into 20..32, so "/16" becomes 20; an unparsable prefix
				// keeps 32 and stores the whole input as the display text.
				mask = Integer.parseInt(maskStr);
				if (mask > 32)
					mask = 32;
				else if (mask < 20)
					mask = 20;
			} catch (NumberFormatException nfe) {
				// ignore - wrong input format
				this.str = value;
			}
		}
		setMask(ip, mask);
	}
	
	
	public IpMask(String ip, int netmask) {
		setMask(ip, netmask);
	}
	
	public boolean isValid() {
		return valid;
	}
	
	
	private void setMask(String ip, int netmask) {

		valid = true;

		StringTokenizer st = new StringTokenizer(ip, ".");
		
		boolean error = false;

		for (int i=0;i<4;i++) {
			
			int digit = 0;
			if (st.hasMoreTokens()) {
			
				String token = st.nextToken();
				
				if (i==3 && token.equals("*")) {
					netmask = 24;
				
				} else {
					try {
						digit = Integer.parseInt(token);
						if (digit > 255)
							valid = false;
					} catch (NumberFormatException nfe) {
						error = true;
						valid = false;
					}
				}

			} else {
				error = true;
				valid = false;
			}
			
			this.address <<= 8;
			this.address += digit;

		}
		
		if (this.address == 0) {
			error = true;
			valid = false;
		}
		
		// either no exception -or- already written as a string
		if (! error && valid) {
			this.mask = netmask;
			// The int -1 is shifted and then sign-extended, so prefix 24 keeps every bit above the
			// low byte; masking the address then zeroes its host part.
			this.bitmask = (0xFFFFFFFF<<(32-this.mask));
			this.address &= bitmask;
		} else {
			this.address = 0;
			this.str = ip;
		}
	}

	
	public int getNetMask() {
		return mask;
	}

	
	public boolean containsAddress(String ip) {
		
		boolean match;
		// An address of 0 means parsing failed, so the stored text is compared instead.
		if (this.address != 0) {
			long longIp = toLong(ip);
			match = (longIp & this.bitmask) == this.address;
		} else {
			match = this.str.equals(ip);
		}
		
		return match;
	}

	
	public Collection getAdresses() {

		Collection result;
		
		if (this.address != 0 && this.mask < 32) {

			// calculate number of hosts in this network
			long hostMask = ~bitmask;
			result = new ArrayList(Math.max(0, (int) hostMask));
			
			// first and last address
			long start = this.address & bitmask;
			long end = this.address | (~bitmask);
			
			// step 1 at a time, skipping the network and broadcast addresses
			for (long i=start;i<=end;i++) {
				long lastPart = i&hostMask;
				if (lastPart != 0 && lastPart != hostMask) {
					String ip = toString(i);
					result.add(ip);
				}
			}
			
		} else {
			
			// just return itself -- one address only
			result = new ArrayList(1);
			result.add(this.toString());
		}
		
		return result;
	}

	
	private static String toString(long address) {
		
		StringBuffer sb = new StringBuffer();
		
		int d1 = (int)((address & 0xFF000000) >> 24);
		int d2 = (int)((address & 0x00FF0000) >> 16);
		int d3 = (int)((address & 0x0000FF00) >> 8);
		int d4 = (int)((address & 0x000000FF));
		
		sb.append(d1).append(".");
		sb.append(d2).append(".");
		sb.append(d3).append(".");
		sb.append(d4);
		
		String result = sb.toString();
		
		return result;
	}

	
	private static long toLong(String ip) {
		
	
		// Missing or non-numeric octets count as 0 here rather than failing.
		StringTokenizer st = new StringTokenizer(ip, ".");
		long address = 0;

		for (int i=0;i<4;i++) {
			
			int digit = 0;
			if (st.hasMoreTokens()) {
				String token = st.nextToken();
				try {
					digit = Integer.parseInt(token);
				} catch (NumberFormatException nfe) {
				}
			}
			
			address <<= 8;
			address += (long)digit;

		}
		
		return address;
	}


	public boolean equals(Object obj) {
		try {
			// A null or non-IpMask argument throws inside the try, and the method returns false.
			return ((IpMask)obj).toString().equals(this.toString());
		} catch (Exception e) {
			return false;
		}
	}
	
	public int hashCode() {
		return this.toString().hashCode();
	}
	
	public String toString() {
		
		if (str == null) {
			StringBuffer sb = new StringBuffer();
			sb.append(toString(this.address));
			if (this.mask != 32) {
				sb.append("/").append(this.mask);			
			}
			
			this.str = sb.toString();
		}

		return str;
	}
}
