package no.dravivio.mgt.notification;

import java.util.Date;

import no.dravivio.mgt.MOID;

/**
 * One G.826 performance record (type 8) of a port for an interval ending at the end time: errored,
 * severely errored and unavailable seconds and background block errors at the near and far end.
 * The values are also its named values (under the names of the PM storage's columns, e.g.
 * "BBENearEnd"), which the PM viewer's table shows.
 */
public class G826RecordNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 8;

    private Date endTime;
    private int slot;
    private int port;
    private String dcbklm;
    private String statusNearEnd;
    private String statusFarEnd;
    private int esNearEnd;
    private int sesNearEnd;
    private int uasNearEnd;
    private int bbeNearEnd;
    private int esFarEnd;
    private int sesFarEnd;
    private int uasFarEnd;
    private int bbeFarEnd;

    public G826RecordNotification(MOID source, long sequenceNumber) {
        super(source, sequenceNumber);
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
        put("EndTime", endTime);
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
        put("Slot", slot);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
        put("Port", port);
    }

    public String getDcbklm() {
        return dcbklm;
    }

    public void setDcbklm(String dcbklm) {
        this.dcbklm = dcbklm;
        put("Cbklm", dcbklm);
    }

    public String getStatusNearEnd() {
        return statusNearEnd;
    }

    public void setStatusNearEnd(String status) {
        this.statusNearEnd = status;
        put("StatusNearEnd", status);
    }

    public String getStatusFarEnd() {
        return statusFarEnd;
    }

    public void setStatusFarEnd(String status) {
        this.statusFarEnd = status;
        put("StatusFarEnd", status);
    }

    public int getEsNearEnd() {
        return esNearEnd;
    }

    public void setEsNearEnd(int v) {
        this.esNearEnd = v;
        put("ESNearEnd", v);
    }

    public int getSesNearEnd() {
        return sesNearEnd;
    }

    public void setSesNearEnd(int v) {
        this.sesNearEnd = v;
        put("SESNearEnd", v);
    }

    public int getUasNearEnd() {
        return uasNearEnd;
    }

    public void setUasNearEnd(int v) {
        this.uasNearEnd = v;
        put("UASNearEnd", v);
    }

    public int getBbeNearEnd() {
        return bbeNearEnd;
    }

    public void setBbeNearEnd(int v) {
        this.bbeNearEnd = v;
        put("BBENearEnd", v);
    }

    public int getEsFarEnd() {
        return esFarEnd;
    }

    public void setEsFarEnd(int v) {
        this.esFarEnd = v;
        put("ESFarEnd", v);
    }

    public int getSesFarEnd() {
        return sesFarEnd;
    }

    public void setSesFarEnd(int v) {
        this.sesFarEnd = v;
        put("SESFarEnd", v);
    }

    public int getUasFarEnd() {
        return uasFarEnd;
    }

    public void setUasFarEnd(int v) {
        this.uasFarEnd = v;
        put("UASFarEnd", v);
    }

    public int getBbeFarEnd() {
        return bbeFarEnd;
    }

    public void setBbeFarEnd(int v) {
        this.bbeFarEnd = v;
        put("BBEFarEnd", v);
    }
}
