/*
 * Turns numeric UMA and SECA error codes from the network element into an IOException whose
 * message is readable text, and keeps the code for callers. The single-argument constructor uses
 * the readable text alone; the two-argument one puts that text in front of the caller's detail.
 * Both lookups are switches over the same byte constants and fall back to a hexadecimal form for
 * codes they don't list.
 */
package no.dravivio.il.uma;

import java.io.IOException;

public class UmaException  extends IOException {
	private static final long serialVersionUID = -8249710281023275205L;
	
	/**
	 * Codes 0 to 25 run in sequence, and the SECA old-password code is 32, so no constant uses 26
	 * to 31.
	 */
	public static final byte UMA_ERROR_OK = 0;
	public static final byte UMA_ERROR_USER_TABLE_FULL = 1;
	public static final byte UMA_ERROR_USER_DEFINED = 2;
	public static final byte UMA_ERROR_NEW_USER_ALREADY_DEFINED = 3;
	public static final byte UMA_ERROR_USER_NOT_DEFINED = 4;
	public static final byte UMA_ERROR_OLD_USER_NOT_DEFINED = 5;
	public static final byte UMA_ERROR_CANNOT_REMOVE_SUPERUSER = 6;
	public static final byte UMA_ERROR_CANNOT_REMOVE_OWN_USER = 7;
	public static final byte UMA_ERROR_USER_ACTIVE = 8;
	public static final byte UMA_ERROR_USER_NOT_ACTIVE = 9;
	public static final byte UMA_ERROR_SESSION_NOT_FOUND = 10;
	public static final byte UMA_ERROR_INVALID_PASSWORD = 11;
	public static final byte UMA_ERROR_USER_NOT_AUTHORISED = 12;
	public static final byte UMA_ERROR_UMA_NOT_ENABLED = 13;
	public static final byte UMA_ERROR_UMA_ENABLED = 14;
	public static final byte UMA_ERROR_SESSION_TABLE_FULL = 15;
	public static final byte UMA_SNMP_ERROR = 16;
	public static final byte UMA_ERROR_NOT_IMPLEMENTED = 17;
	public static final byte UMA_ERROR_WINDOW_SIZE_NOT_SET = 18;
	public static final byte UMA_ERROR_UNKNOWN_LOCAL_IP_ADDRESS = 19;
	public static final byte UMA_ERROR_TCP_PORT_IN_USE = 20;
	public static final byte UMA_ERROR_QUIET_TIME_NOT_ELAPSED = 21;
	public static final byte UMA_ERROR_TOO_MANY_CONNECTIONS = 22;
	public static final byte UMA_ERROR_UNKNOWN_TCP_ERROR = 23;
	public static final byte UMA_ERROR_USER_LOCKED_OUT = 24;
	public static final byte SECA_ERROR_NEW_PSWORD_IDENTICAL_ERROR = 25;
	public static final byte SECA_ERROR_OLD_PSWORD_INVALID_ERROR = 32;

	/**
	 * Shares the value 12 with UMA_ERROR_USER_NOT_AUTHORISED, so both switches report it under the
	 * UMA name; Java forbids a second case label with the same value.
	 */
	public static final byte SECA_ERROR_USER_NOT_AUTHORISED = 12;
	/**
	 * Like UMA_ERROR_OK, value 0 has no case in either switch, so it maps to the default text:
	 * toString(0) gives "UNKNOWN_UMA_ERROR_CODE: 0x0".
	 */
	public static final byte SECA_ERROR_OK = 0;

	/**
	 * Stored as an int, so codes outside the byte constants still come back unchanged from
	 * getErrorCode.
	 */
	private int errorCode = 0;
	
	/**
	 * The message is the readable text alone: new UmaException(11) has the message "Invalid
	 * password".
	 */
	public UmaException(int errorCode) {
		this(errorCode, toHumanReadableString(errorCode), false);
	}

	/**
	 * The message becomes the readable text plus the detail in parentheses: code 4 with detail "id
	 * 7" gives "User not defined (id 7)".
	 */
	public UmaException(int errorCode, String s) {
		this(errorCode, s, true);
	}
	
	/**
	 * The flag decides whether the code's readable text goes in front of s. The message is fixed
	 * here because IOException takes it only through its constructor.
	 */
	private UmaException(int errorCode, String s, boolean prependErrorToDescription) {
		super(prependErrorToDescription ? toHumanReadableString(errorCode) + " (" + s + ")" : s);
		this.errorCode = errorCode;
	}
	
	/**
	 * Returns the constant's own name. Unlisted codes give "UNKNOWN_UMA_ERROR_CODE: 0x" plus
	 * lowercase hex: 26 ends in "0x1a".
	 */
	public static String toString(int errorCode) {
		switch (errorCode)
		{
		case UMA_ERROR_USER_TABLE_FULL:
			return "UMA_ERROR_USER_TABLE_FULL";
		case UMA_ERROR_USER_DEFINED:
			return "UMA_ERROR_USER_DEFINED";
		case UMA_ERROR_NEW_USER_ALREADY_DEFINED:
			return "UMA_ERROR_NEW_USER_ALREADY_DEFINED";
		case UMA_ERROR_USER_NOT_DEFINED:
			return "UMA_ERROR_USER_NOT_DEFINED";
		case UMA_ERROR_OLD_USER_NOT_DEFINED:
			return "UMA_ERROR_OLD_USER_NOT_DEFINED";
		case UMA_ERROR_CANNOT_REMOVE_SUPERUSER:
			return "UMA_ERROR_CANNOT_REMOVE_SUPERUSER";
		case UMA_ERROR_CANNOT_REMOVE_OWN_USER:
			return "UMA_ERROR_CANNOT_REMOVE_OWN_USER";
		case UMA_ERROR_USER_ACTIVE:
			return "UMA_ERROR_USER_ACTIVE";
		case UMA_ERROR_USER_NOT_ACTIVE:
			return "UMA_ERROR_USER_NOT_ACTIVE";
		case UMA_ERROR_SESSION_NOT_FOUND:
			return "UMA_ERROR_SESSION_NOT_FOUND";
		case UMA_ERROR_INVALID_PASSWORD:
			return "UMA_ERROR_INVALID_PASSWORD";
		case UMA_ERROR_USER_NOT_AUTHORISED:
			return "UMA_ERROR_USER_NOT_AUTHORISED";
		case UMA_ERROR_UMA_NOT_ENABLED:
			return "UMA_ERROR_UMA_NOT_ENABLED";
		case UMA_ERROR_UMA_ENABLED:
			return "UMA_ERROR_UMA_ENABLED";
		case UMA_ERROR_SESSION_TABLE_FULL:
			return "UMA_ERROR_SESSION_TABLE_FULL";
		case UMA_SNMP_ERROR:
			return "UMA_SNMP_ERROR";
		case UMA_ERROR_NOT_IMPLEMENTED:
			return "UMA_ERROR_NOT_IMPLEMENTED";
		case UMA_ERROR_WINDOW_SIZE_NOT_SET:
			return "UMA_ERROR_WINDOW_SIZE_NOT_SET";
		case UMA_ERROR_UNKNOWN_LOCAL_IP_ADDRESS:
			return "UMA_ERROR_UNKNOWN_LOCAL_IP_ADDRESS";
		case UMA_ERROR_TCP_PORT_IN_USE:
			return "UMA_ERROR_TCP_PORT_IN_USE";
		case UMA_ERROR_QUIET_TIME_NOT_ELAPSED:
			return "UMA_ERROR_QUIET_TIME_NOT_ELAPSED";
		case UMA_ERROR_TOO_MANY_CONNECTIONS:
			return "UMA_ERROR_TOO_MANY_CONNECTIONS";
		case UMA_ERROR_UNKNOWN_TCP_ERROR:
			return "UMA_ERROR_UNKNOWN_TCP_ERROR";
		case UMA_ERROR_USER_LOCKED_OUT:
			return "UMA_ERROR_USER_LOCKED_OUT";
		case SECA_ERROR_NEW_PSWORD_IDENTICAL_ERROR:
			return "SECA_ERROR_NEW_PSWORD_IDENTICAL_ERROR";
		case SECA_ERROR_OLD_PSWORD_INVALID_ERROR:
			return "SECA_ERROR_OLD_PSWORD_INVALID_ERROR";
		default:
			// A negative int prints in two's-complement form: -1 gives 0xffffffff.
			return "UNKNOWN_UMA_ERROR_CODE: 0x"+Integer.toHexString(errorCode);
		}
	}
	
	/**
	 * Returns the sentence the constructors use as the message. The two SECA codes have no
	 * sentence and return their constant names instead.
	 */
	public static String toHumanReadableString(int errorCode) {
		switch (errorCode)
		{
		case UMA_ERROR_USER_TABLE_FULL:
			return "Maximum number of users exceeded";
		case UMA_ERROR_USER_DEFINED:
			return "User is defined";
		case UMA_ERROR_NEW_USER_ALREADY_DEFINED:
			return "New user already defined";
		case UMA_ERROR_USER_NOT_DEFINED:
			return "User not defined";
		case UMA_ERROR_OLD_USER_NOT_DEFINED:
			return "Old user not defined";
		case UMA_ERROR_CANNOT_REMOVE_SUPERUSER:
			return "Superuser cannot be removed";
		case UMA_ERROR_CANNOT_REMOVE_OWN_USER:
			return "You cannot remove your own userid";
		case UMA_ERROR_USER_ACTIVE:
			return "User is active";
		case UMA_ERROR_USER_NOT_ACTIVE:
			return "User is not active";
		case UMA_ERROR_SESSION_NOT_FOUND:
			return "Session not found";
		case UMA_ERROR_INVALID_PASSWORD:
			return "Invalid password";
		case UMA_ERROR_USER_NOT_AUTHORISED:
			return "User is not authorized";
		case UMA_ERROR_UMA_NOT_ENABLED:
			return "The UMA protocol is not enabled on NE";
		case UMA_ERROR_UMA_ENABLED:
			return "The UMA protocol is enabled on NE";
		case UMA_ERROR_SESSION_TABLE_FULL:
			return "Maximum number of sessions exceeded";
		case UMA_SNMP_ERROR:
			return "SNMP error";
		case UMA_ERROR_NOT_IMPLEMENTED:
			return "Not implemented";
		case UMA_ERROR_WINDOW_SIZE_NOT_SET:
			return "Window size not set";
		case UMA_ERROR_UNKNOWN_LOCAL_IP_ADDRESS:
			return "Local IP address is unknown";
		case UMA_ERROR_TCP_PORT_IN_USE:
			return "TCP port in use";
		case UMA_ERROR_QUIET_TIME_NOT_ELAPSED:
			return "UMA quiet time not elapsed";
		case UMA_ERROR_TOO_MANY_CONNECTIONS:
			return "Maximum number of connections exceeded";
		case UMA_ERROR_UNKNOWN_TCP_ERROR:
			return "Unknown TCP error";
		case UMA_ERROR_USER_LOCKED_OUT:
			return "User is locked out";
		case SECA_ERROR_NEW_PSWORD_IDENTICAL_ERROR:
			return "SECA_ERROR_NEW_PSWORD_IDENTICAL_ERROR";
		case SECA_ERROR_OLD_PSWORD_INVALID_ERROR:
			return "SECA_ERROR_OLD_PSWORD_INVALID_ERROR";
		default:
			// Same hexadecimal fallback as toString, with different leading text.
			return "Unknown UMA error code: 0x"+Integer.toHexString(errorCode);
		}
	}

	/**
	 * 
	 * @return The error code from the NE
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
