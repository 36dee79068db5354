/*
 * Exposes the user-management sub-objects of a resource and chooses them by session kind.
 * isUmaSession asks UmaClient whether the resource id is one of its clients. In that case, UmaExt,
 * Uma, CLI, CLILockoutPeriod, UMALockoutPeriod and AuditLog return their stored references, while
 * Snmp returns an empty TableRef. Otherwise the roles swap, and only Snmp is real.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.il.uma.UmaClient;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.TableRef;

public class Users extends DefaultDynamicMBean {

    private static final long serialVersionUID = 1746017608253061678L;

    public Users(MBeanInfo info) {
        super(info);
    }
    
    public TableRef getSnmp() {
        // Snmp uses the opposite test to the other getters, so it is visible only outside a UMA
        // session.
        if(!isUmaSession()) {
            return (TableRef) defaultGetObject("Snmp");
        }
        else {
            return new TableRef();
        }
    }

    public AttRef getUmaExt() {
        if(isUmaSession()) {
            return (AttRef) defaultGetObject("UmaExt");
        }
        else {
            return new AttRef();
        }
    }

    public AttRef getUma() {
        if(isUmaSession()) {
            return (AttRef) defaultGetObject("Uma");
        }
        else {
            return new AttRef();
        }
    }
    
    public AttRef getCLI() {
        if(isUmaSession()) {
            return (AttRef) defaultGetObject("CLI");
        }
        else {
            return new AttRef();
        }
    }
    
    private boolean isUmaSession() {
        // Keyed on the resource id alone, so each getter in one MBean sees the same answer for
        // that resource.
        return UmaClient.isClientOf((getId()).getResourceId().getId());
    }

    public AttRef getCLILockoutPeriod() {
        if(isUmaSession()) {
            return (AttRef) defaultGetObject("CLILockoutPeriod");
        }
        else {
            return new AttRef();
        }
    }
    
    public AttRef getUMALockoutPeriod() {
        if(isUmaSession()) {
            return (AttRef) defaultGetObject("UMALockoutPeriod");
        }
        else {
            return new AttRef();
        }
    }
    
    public TableRef getAuditLog() {
        if(isUmaSession()) {
            return (TableRef) defaultGetObject("AuditLog");
        }
        else {
            return new TableRef();
        }
       
    }
}
