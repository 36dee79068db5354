package no.dravivio.im.common;

/**
 * A value kept as an SNMP OCTET STRING and edited as text of a given format.
 */
public interface OctetString {

    /** @return the longest text form */
    int getMaxLength();

    /** @return the shortest text form */
    int getMinLength();

    /** @return the text pattern editors apply, "" for none */
    String getFormatPattern();

    /**
     * @param value the text form
     */
    void setStringValue(String value);
}
