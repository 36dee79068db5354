/*
 * Represents a MAC address as a ByteArray whose text form uses ':' between octets, accepting six
 * raw bytes or 17 characters of text.
 */
package no.dravivio.im.common;

import java.io.Serializable;

public class MacAddress extends ByteArray implements OctetString, Serializable {

	static final long serialVersionUID = 8856789089665143887L;
	private static final int MIN_LENGTH = 0;
	private static final int MAX_LENGTH = 17;
	private static final String FORMAT_PATTERN = "";

	public MacAddress() {
		super();
	}

	public MacAddress(byte[] bytes) {
		super(bytes);
	}

	public MacAddress(String text) {
		super(text);
	}

	protected char getDelim() {
		return ':';
	}

	public boolean equals(Object o) {
		if(o instanceof MacAddress) {
			MacAddress mac = (MacAddress) o;
			// Equality is by text form, so two addresses are equal when their toString output
			// matches.
			return mac.toString().equals(toString());
		} else return false;
	}

	protected boolean validate(byte[] bytes) {
		// length equals six bytes
		return bytes.length == 6;
	}

	protected boolean validate(String text) {
		// string must be like 00:00:00:00:00:00
		if(text.length() != MAX_LENGTH) {
			return false;
		}
		char delim = getDelim();
		char[] chars = text.toCharArray();
		// Checks only positions 2, 5, 8, 11 and 14 for the delimiter, so 00:1a:2b:3c:4d:5e passes;
		// the other characters are not checked here.
		for(int i = 2; i < text.length(); i+=3) {
			if(chars[i] != delim) {
				return false;
			}
		}
		return true;

	}

	public int getMaxLength() {
		return MAX_LENGTH;
	}

	/* (non-Javadoc)
	 * @see no.dravivio.im.common.OctetString#getMinLength()
	 */
	public int getMinLength() {
		return MIN_LENGTH;
	}

	/* (non-Javadoc)
	 * @see no.dravivio.im.common.OctetString#getFormatPattern()
	 */
	public String getFormatPattern() {
		return FORMAT_PATTERN;
	}

	
	public void setStringValue(String value) {
		super.setValue(value);

	}

}
