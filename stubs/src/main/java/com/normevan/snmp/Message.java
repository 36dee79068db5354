/*
 * Stand-in for com.normevan.snmp.Message of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the BER work to SNMP4J.
 */
package com.normevan.snmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;

/**
 * A community based SNMP message in its BER encoding:
 * SEQUENCE { version INTEGER, community OCTET STRING, PDU }.
 */
public class Message {

    private byte[] data = new byte[0];

    public Message() {
    }

    public void setData(byte[] bytes, int length) {
        data = Arrays.copyOf(bytes, length);
    }

    public byte[] getData() {
        return data.clone();
    }

    /**
     * Decodes the message set with setData.
     *
     * @param version receives the message version (0 SNMPv1, 1 SNMPv2c)
     * @param community receives the community
     * @return the PDU (a TrapPDU for an SNMPv1 trap)
     */
    public Object decode(Integer32 version, OctetString community) throws IOException {
        BERInputStream in = new BERInputStream(ByteBuffer.wrap(data));
        BER.MutableByte tag = new BER.MutableByte();
        BER.decodeHeader(in, tag);
        if (tag.getValue() != BER.SEQUENCE) {
            throw new IOException("Not an SNMP message: tag " + tag.getValue());
        }
        org.snmp4j.smi.Integer32 v = new org.snmp4j.smi.Integer32();
        v.decodeBER(in);
        org.snmp4j.smi.OctetString c = new org.snmp4j.smi.OctetString();
        c.decodeBER(in);
        org.snmp4j.PDU pdu = v.getValue() == 0 ? new org.snmp4j.PDUv1() : new org.snmp4j.PDU();
        pdu.decodeBER(in);
        version.setValue(v.getValue());
        community.setValue(c.getValue());
        return PDU.fromSnmp4j(pdu, null);
    }

    /**
     * Encodes the PDU (keeping its type) with the target's version and community; getData then
     * returns the bytes.
     */
    public void encode(PDU pdu, CommunityTarget target) throws IOException {
        int version = target.getVersion() == 1 ? 1 : 0;
        org.snmp4j.PDU p = pdu.toSnmp4j(pdu.getType(), version, true);
        org.snmp4j.smi.Integer32 v = new org.snmp4j.smi.Integer32(version);
        org.snmp4j.smi.OctetString c = new org.snmp4j.smi.OctetString(target.getCommunity().getValue());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BER.encodeHeader(out, BER.SEQUENCE, v.getBERLength() + c.getBERLength() + p.getBERLength());
        v.encodeBER(out);
        c.encodeBER(out);
        p.encodeBER(out);
        data = out.toByteArray();
    }
}
