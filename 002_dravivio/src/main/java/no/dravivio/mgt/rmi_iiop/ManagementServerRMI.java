package no.dravivio.mgt.rmi_iiop;

import java.rmi.Remote;
import java.rmi.RemoteException;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * The management server as an RMI-IIOP object, for {@link ManagementServerConnector}. A failure of
 * an operation on the server arrives as the detail of the RemoteException.
 */
public interface ManagementServerRMI extends Remote {

    MBeanInfo getMBeanInfo(MOID moid) throws RemoteException;

    MBeanInfo registerMBean(String className) throws RemoteException;

    void unRegisterMBean(String className) throws RemoteException;

    Object invoke(MOID moid, String method, Object[] args, String[] sigs) throws RemoteException;

    Object getAttribute(MOID moid, String attribute) throws RemoteException;

    void setAttribute(MOID moid, Attribute attribute) throws RemoteException;

    AttributeList getAttributes(MOID moid, String[] attributes) throws RemoteException;

    void setAttributes(MOID moid, AttributeList attributes) throws RemoteException;

    MOIDList queryMBeans(MOID moid) throws RemoteException;

    MOID create(MOID moid, Object[] params, String[] signature) throws RemoteException;

    void delete(MOID moid) throws RemoteException;
}
