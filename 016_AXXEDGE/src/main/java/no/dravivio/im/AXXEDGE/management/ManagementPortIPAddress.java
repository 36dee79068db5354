package no.dravivio.im.AXXEDGE.management;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.TableRef;

import org.apache.log4j.Category;

/**
 * ManagementPortIPAddress<br>
 *
 */
public class ManagementPortIPAddress extends DefaultMo implements ManagementPortIPAddressMBean {
    //  Get a category
    private static Category cat = Category
            .getInstance("im.AXXEDGE.management.ManagementPortIPAddress");

    private static int MGT_INTERFACE_NUMBER = 1000;
    private static int ROUTE_TYPE = 4;

    /**
     * Moves the management address to a new subnet while keeping a default route. Order: add the
     * interface row, add a temporary host route, swap the default route, then remove the temporary
     * route and the old interface row. A failure part way leaves earlier steps applied.
     * OperationException is thrown without a throws clause, so it is unchecked.
     */
    public void replaceAddress(String oldIpAddress, String newIpAddress, String newSubnetMask,
            String newDefaultGw) {
        ManagementServer server = context.getManagementServer();
        try {
            //  Get the IpInterface attribute from moid and create a proxy to it.
            MOID ipMoid = new MOID("no.dravivio.im.AXXEDGE.ip.IP", "ip", resource.getRID());
            TableRef ipAddresses = (TableRef) server.getAttribute(ipMoid, "IpInterface");
            AxxMBTableMBean addressTable = (AxxMBTableMBean) MBeanProxy.createInstance(ipAddresses
                    .getMoid(), server);
            //  Step through interfaces and look for the interface-id for old address.
            MOID[] addressRows = addressTable.getRows();
            boolean foundCurrentAddress = false;
            int addressIndex = 0;
            IPAddress currentIpAddress = null;
            // Stops at the first interface whose address equals oldIpAddress, leaving addressIndex
            // on that row.
            while (!foundCurrentAddress && addressIndex < addressRows.length) {
                currentIpAddress = (IPAddress) server.getAttribute(addressRows[addressIndex],
                        "InterfaceIpAddress");
                if (currentIpAddress.equals(new IPAddress(oldIpAddress))) {
                    foundCurrentAddress = true;
                } else {
                    addressIndex++;
                }
            }

            //  Update: We want to keep the defaultgateway while removing the mgt-address.
            //  We split this up in 4 steps:
            //  1. Create new entry in ipRoute with new mgt-address and oldGwAddress.
            //  2. Remove old entry in ipRoute that is the old gateway address.
            //  3. Set the new gateway address as new defaultgateway address.
            //  4. Remove the temporary entry from step 1.

            //  Fetch the ipRoute table so we can find the defaultgateway and later change it.
            TableRef ipRoutesTableRef = (TableRef) server.getAttribute(new MOID(
                    "no.dravivio.im.AXXEDGE.ip.IP", "ip", resource.getRID()), "IpRoute");
            AxxMBTableMBean ipRoutesTable = (AxxMBTableMBean) MBeanProxy.createInstance(
                    ipRoutesTableRef.getMoid(), server);
            //  Step through the routes and look for the one with gateway (destination 0.0.0.0).
            int gwIndex = 0;
            boolean foundDefaultRoute = false;
            MOID[] ipRoutesRows = ipRoutesTable.getRows();
            // The default route is the first row whose destination and mask are both 0.0.0.0.
            while (!foundDefaultRoute && gwIndex < ipRoutesRows.length) {
                IPAddress destAddress = (IPAddress) server.getAttribute(ipRoutesRows[gwIndex],
                        "DestinationIpAddress");
                IPAddress destNetMask = (IPAddress) server.getAttribute(ipRoutesRows[gwIndex],
                        "DestinationNetworkMask");
                if (destAddress.equals(new IPAddress("0.0.0.0"))
                        && destNetMask.equals(new IPAddress("0.0.0.0"))) {
                    foundDefaultRoute = true;
                } else {
                    gwIndex++;
                }
            }

            //  Check if we got any hits before proceeding.
            if (!foundDefaultRoute || !foundCurrentAddress) {
                String errMsg = "Unable to find old address or old gateway. No changes made";
                cat.error(errMsg);
                throw new OperationException(errMsg);
            }

            //  OK, so we know that both old address and old gateway is real.
            MOID oldGwMoid = ipRoutesRows[gwIndex];
            MOID oldAddressMoid = addressRows[addressIndex];

            //  We now have oldIpAddress, oldSubNetmask, old gateway.
            //  Let's check if the new address is on different subnet than the old one.

            //  Retrieve the netmask from current interface row.
            IPAddress oldSubnetMask = (IPAddress) server.getAttribute(oldAddressMoid,
                    "InterfaceNetworkMask");

            //  Check if olAddress and newAddress is really on different subnets.
            if (!checkDifferentSubnets(oldIpAddress, oldSubnetMask.toString(), newIpAddress,
                    newSubnetMask)) {
                String errMsg = "New address must be on different subnet than old address";
                cat.error(errMsg);
                throw new OperationException(errMsg);
            }

            //  New address ok, let's create a new row in addressTable.
            AttributeList alist = new AttributeList();
            alist.add(new Attribute("InterfaceNumber", new Integer(MGT_INTERFACE_NUMBER)));
            alist.add(new Attribute("InterfaceNetworkMask", new IPAddress(newSubnetMask)));
            alist.add(new Attribute("InterfaceIpAddress", new IPAddress(newIpAddress)));
            //  Add the address to the interface table.
            addressTable.addRow(alist);

            //	 We now have to add a new nextHop to default gateway, with the new address
            //  we just registered. But, the catch here is that the network routing
            //  tables can get messed up if the new entry does not route to the next hop.

            //  To solve this, we create a static host route (mask 255.255.255.255) to this
            //  machine's address with gateway set to the old next hop.

            //  step 1, add a temporary route to this machine via the old gateway.
            IPAddress oldGwAddress = (IPAddress) server.getAttribute(oldGwMoid, "NextHop");
            // The address of the host running this code becomes the /32 destination; if it cannot
            // be resolved, an OperationException is thrown.
            String thisMachineAddress = InetAddress.getLocalHost().getHostAddress();

            AttributeList newRoute = new AttributeList();
            newRoute.add(new Attribute("Metric1", new Integer(1)));
            newRoute.add(new Attribute("Metric2", new Integer(-1)));
            newRoute.add(new Attribute("Metric3", new Integer(-1)));
            newRoute.add(new Attribute("Metric4", new Integer(-1)));
            newRoute.add(new Attribute("Metric5", new Integer(-1)));
            newRoute.add(new Attribute("DestinationIpAddress", new IPAddress(thisMachineAddress)));
            newRoute.add(new Attribute("DestinationNetworkMask", new IPAddress("255.255.255.255")));
            newRoute.add(new Attribute("NextHop", oldGwAddress));
            newRoute.add(new Attribute("InterfaceNumber", new Integer(MGT_INTERFACE_NUMBER)));
            newRoute.add(new Attribute("RouteType", new Integer(ROUTE_TYPE)));

            // Keep this before deleting oldGwMoid. The host route keeps this machine reachable
            // through the old next hop while no default route exists.
            MOID newRouteMoid = ipRoutesTable.addRow(newRoute);
            //  step 2, delete the old gw address.
            ipRoutesTable.deleteRow(oldGwMoid);

            //  step 3, create a new defaultgateway entry.
            AttributeList newGw = new AttributeList();
            newGw.add(new Attribute("Metric1", new Integer(1)));
            newGw.add(new Attribute("Metric2", new Integer(-1)));
            newGw.add(new Attribute("Metric3", new Integer(-1)));
            newGw.add(new Attribute("Metric4", new Integer(-1)));
            newGw.add(new Attribute("Metric5", new Integer(-1)));
            newGw.add(new Attribute("DestinationIpAddress", new IPAddress("0.0.0.0")));
            newGw.add(new Attribute("DestinationNetworkMask", new IPAddress("0.0.0.0")));
            newGw.add(new Attribute("NextHop", new IPAddress(newDefaultGw)));
            newGw.add(new Attribute("InterfaceNumber", new Integer(MGT_INTERFACE_NUMBER)));
            newGw.add(new Attribute("RouteType", new Integer(ROUTE_TYPE)));
            ipRoutesTable.addRow(newGw);

            //  step 4, delete temporary route.
            ipRoutesTable.deleteRow(newRouteMoid);

            //  Finaly, delete the old entry in IpInterface.
            addressTable.deleteRow(oldAddressMoid);

        } catch (UnknownHostException e) {
            String errMsg = "Could not create static route while replacing address. UnknownHostException while finding localHostName";
            cat.error(errMsg);
            throw new OperationException(errMsg);
        } catch (MBeanException e) {
            String errMsg = "MBeanException while replacing IP address: " + e.toString();
            cat.error(errMsg);
            throw new OperationException(errMsg);
        } catch (ClassNotFoundException e) {
            String errMsg = "ClassNotFoundException while creating proxy: " + e.toString();
            cat.error(errMsg);
            throw new OperationException(errMsg);
        }
    }

    //  Check if two ipaddresses are on different subnets. The subnet is determined by the mask
    //  and we use the "largest" subnetmask for determining equal networks.
    private boolean checkDifferentSubnets(String oldIpAddress, String oldSubnetMask,
            String newIpAddress, String newSubnetMask) {
        //  To be able to correctly determine if two IP numbers reside on the same
        //  network both the netmask and the IP adresses must be compared.

        //  Examples.
        //     Net mask : 255.255.255.0  --> sub network has 2^8 (256) address spaces.
        // Example1.
        //  If I have ip address 192.168.55.2 and mask 255.255.255.0 then
        //     IP : 11000000.10101000.00110111.00000010
        //     Mask : 11111111.11111111.11111111.00000000
        //  If a logical AND is performed on both numbers the result is 192.168.55.0.

        // Example2.
        //  With ip address 192.168.55.15 and mask 255.255.255.0 we have.
        //     IP : 11000000.10101000.00110111.00001111
        //     Mask : 11111111.11111111.11111111.00000000
        //  If a logical AND is performed on both numbers the result is 192.168.55.0.

        // Example3.
        //  With ip address 192.168.55.15 and mask 255.255.240.0 we have.
        //     IP : 11000000.10101000.00110111.00001111
        //     Mask : 11111111.11111111.11110000.00000000
        //  If a logical AND is performed on both numbers the result is 192.168.48.0.

        //  Conclusion: If there are the same NetworkNumber behind the mask then both ip numbers
        //  resides on the same network.

        String largestNetworkMask = findLargestNetworkMask(oldSubnetMask, newSubnetMask);

        //  Calculate old network address (AND oldIpAddress and networkMask)
        String oldNetworkAddress = calculateNetworkAddress(oldIpAddress, largestNetworkMask);
        //  Calculate new network address (AND newIpAddress and networkMask)
        String newNetworkAddress = calculateNetworkAddress(newIpAddress, largestNetworkMask);

        //  The network addresses have to be unequal to indicate
        //  that they are on different subnets.
        return !oldNetworkAddress.equals(newNetworkAddress);
    }

    //  Find and return the "largest" subnet of two netmasks.
    private String findLargestNetworkMask(String oldSubnetMask, String newSubnetMask) {

        //  To get the "largest" assosiated network mask we have to get the values as
        //  longs from the string. The largest subnet mask is determined by the entire
        //  long value and NOT octets. If we used octets, 255.255.0.255 seems to be
        //  "larger" than 255.240.0.0! And it is not!

        //  So we have to return the smallest of the two arguments as string.
        //  example: 255.0.0.0 is smaller than 255.255.255.255.

        long oldMask = getIpLong(oldSubnetMask);
        long newMask = getIpLong(newSubnetMask);

        if (oldMask < newMask) {
            return oldSubnetMask;
        } else {
            return newSubnetMask;
        }
    }

    //  Convert an IP address to long.
    private long getIpLong(String ipAddress) {
        long ret = 0;
        StringTokenizer tokenizer = new StringTokenizer(ipAddress, ".", false);
        //  Add octet to representation, shifted into its position.
        for (int i = 0; i < 4; i++) {
            String thisToken = tokenizer.nextToken();
            long currentLong = Long.parseLong(thisToken.toString());
            ret += currentLong << (24 - (i * 8));
        }
        return ret;
    }

    /**
     * ANDs each octet of address and mask and returns dotted decimal without padding, so callers
     * can compare the results as strings. Both inputs need at least four numeric octets.
     */
    private String calculateNetworkAddress(String ipAddress, String subnetMask) {
        //  Step through ipaddress and perform logical AND with surbnetMask.
        int[] ip = new int[4];
        int[] sub = new int[4];
        String ret = "";
        //  We need to read the netaddress into arrays before we do any actual math.
        StringTokenizer tokenizer = new StringTokenizer(ipAddress, ".", false);
        for (int i = 0; i < 4; i++) {
            String thisToken = tokenizer.nextToken();
            ip[i] = Integer.parseInt(thisToken);
        }
        tokenizer = new StringTokenizer(subnetMask, ".", false);
        for (int i = 0; i < 4; i++) {
            String thisToken = tokenizer.nextToken();
            sub[i] = Integer.parseInt(thisToken);
        }
        for (int i = 0; i < ip.length; i++) {
            int net = ip[i] & sub[i];
            ret += net;
            if (i < 3)
                ret += ".";
        }
        return ret;
    }
}
