/*
 * Service interface that builds an SnmpAdapter from SnmpProperties and reports its name, standard
 * MIB list, trap port and default properties.
 */
package no.dravivio.il.snmp;

import java.util.ArrayList;

import no.dravivio.common.as.BaseService;

public interface SnmpFactory extends BaseService
{
    public SnmpAdapter getAdapter(SnmpProperties props);

    public String getName();

    public ArrayList<String> getSTDMibs();

    public int getSnmpTrapPort();

    public SnmpProperties getDefaultProperties();
}
