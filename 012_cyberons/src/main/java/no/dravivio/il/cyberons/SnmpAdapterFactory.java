/*
 * Sets up the SNMP adapter service: at startup it chooses the trap port and builds a default
 * CybAdapter from the service properties, and afterwards it hands out adapters per request. The
 * trap port comes from, in order of precedence, a dynamically probed free UDP port, the "port"
 * property, an existing SNMP.trapPort property, or 162. getAdapter picks a simulated or real
 * adapter by IP and wraps it in a cache when cache configuration exists for the entry's type.
 * startup and getSnmpTrapPort are synchronized on the instance, so readers see the port written at
 * startup.
 */
package no.dravivio.il.cyberons;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.il.cyberons.sim.SimAdapter;
import no.dravivio.il.snmp.CachedSNMPAdapter;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.il.snmp.SnmpFactory;
import no.dravivio.il.snmp.SnmpProperties;

public class SnmpAdapterFactory extends DefaultBaseService implements SnmpFactory {

    private static Logger log = Logger.getLogger();

    private CybAdapter defaultInstance;

    /**
     * The live list is returned by getSTDMibs, so changes made by callers are seen here.
     */
    private ArrayList<String> stdMibs = new ArrayList<String>();

    private static final String SNMP_DYNAMIC_PORT_ALLOCATION = "SNMP.dynamicPortAllocation";
    private static final String SNMP_DYNAMIC_PORT_MAX = "SNMP.dynamicPortMax";
    private static final String SNMP_DYNAMIC_PORT_MIN = "SNMP.dynamicPortMin";



    {
        stdMibs.add("STD.axd");
    }

    private int snmpTrapPort;

    /**
     * Find a trap port if activated
     */
    private int findTrapPort() {
        String dynamicPortMin = ApplicationRunner.getCurrentProfile().getProperty(SNMP_DYNAMIC_PORT_MIN);
        String dynamicPortMax = ApplicationRunner.getCurrentProfile().getProperty(SNMP_DYNAMIC_PORT_MAX);

        boolean failure = false;
        if(dynamicPortMin==null) {
            log.error(SNMP_DYNAMIC_PORT_ALLOCATION+" is set to true but "+SNMP_DYNAMIC_PORT_MIN+" is not specified");
            failure = true;
        }
        if(dynamicPortMax==null) {
            log.error(SNMP_DYNAMIC_PORT_ALLOCATION+" is set to true but "+SNMP_DYNAMIC_PORT_MAX+" is not specified");
            failure = true;
        }
        if(!failure) {
            try {
                int min = Integer.parseInt(dynamicPortMin);
                int max = Integer.parseInt(dynamicPortMax);
                return findPort(min,max);
            } catch(NumberFormatException ne) {
                log.error("Wrong format:"+SNMP_DYNAMIC_PORT_MAX+"="+dynamicPortMax+" "+SNMP_DYNAMIC_PORT_MIN+"="+dynamicPortMin,ne);
                failure = true;
            }
        }

        return 0;
    }

    /**
     * Probes ports upward from min by binding a UDP socket and closing it again; the first port
     * that binds is returned. For example, with min=1000 and max=1002, if 1000 is taken and 1001
     * binds, the result is 1001. If min > max, no port is tried and 0 is returned.
     */
    private int findPort(int min, int max) {

        boolean ok = false;
        int i = min;
        
        while(!ok&&i<=max) {
            try {
                log.info("tries port:"+i);
                DatagramSocket ds = new DatagramSocket(i);
                ds.close();
                ok = true;
            } catch(IOException ioe) {
                i++;
            }
        }
        if(!ok) {
            log.error("Was not able to find a port between "+min+" and "+max);
        }
        return ok?i:0;
    }

    /**
     * Each numeric property that is present must parse as an int, or NumberFormatException is
     * thrown to the caller; afterwards every service property is copied into the result as well.
     */
    public SnmpProperties getDefaultProperties() {
        Properties props = getProperties();
        String pingRetries = props.getProperty("SNMP.PingRetries");
        String pingTimeout = props.getProperty("SNMP.PingTimeout");
        String retries = props.getProperty("SNMP.Retries");
        String timeout = props.getProperty("SNMP.Timeout");

        SnmpProperties config = new SnmpProperties(null,"public",props);

        if(pingRetries!=null)
            config.setPingRetries(Integer.parseInt(pingRetries));
        if(pingTimeout!=null)
            config.setPingTimeout(Integer.parseInt(pingTimeout));
        if(timeout!=null)
            config.setTimeout(Integer.parseInt(timeout));
        if(retries!=null)
            config.setRetries(Integer.parseInt(retries));

        config.putAll(props);
        return config;
    }

    public synchronized void startup() {

        Properties props = getProperties();

        // Only the exact string "true" turns on dynamic allocation.
        String dynamicTrapPort = ApplicationRunner.getCurrentProfile().getProperty(SNMP_DYNAMIC_PORT_ALLOCATION,"false");
        int port = 0;

        if(dynamicTrapPort.equals("true")) {
            port = findTrapPort();
            if(port!=0) {
                props.setProperty("SNMP.trapPort", ""+port);
            }
        }

        // The "port" property is used only when no dynamic port was found, and it overrides any
        // SNMP.trapPort already in the properties.
        if(port==0&&props!=null && props.getProperty("port")!=null) {
            String trapPort=null;
            trapPort = props.getProperty("port");
            props.setProperty("SNMP.trapPort", trapPort );
        }

        //usedPort kan styres via properties fila.
        String usedPort=null;
        if(props!=null)
            usedPort = props.getProperty("SNMP.trapPort" );
        if(usedPort==null)
            usedPort="162";

        // For example, with dynamic allocation off and port=10162, the trap port becomes 10162. A
        // non-numeric value throws NumberFormatException here, before the default adapter is
        // built.
        snmpTrapPort = Integer.parseInt(usedPort);

            SnmpProperties config = getDefaultProperties();
            defaultInstance = new CybAdapter(config);

        super.startup();
    }

    /**
     * Stopper CybAdapter globalt
     */
    public void shutdown() {

        // The service is shut down first, and only then are all CybAdapters stopped globally.
        super.shutdown();
        CybAdapter.globalShutdown();

    }

    /**
     * @return en ny CybAdapter (SimAdapter hvis IP-en er oppgitt i snmpsim)
     * som initialiseres vha prop; pakket i en CachedSNMPAdapter hvis det
     * finnes cacheconfig for typen.
     */
    public synchronized SnmpAdapter getAdapter(SnmpProperties prop) {

        SnmpConfigEntry entry = prop.getSnmpConfigEntry();
        CybAdapter adapter;

        String simProp = ApplicationRunner.getCurrentProfile().getProperty("snmpsim");

        if(prop.getIp()!=null && simProp!=null && simProp.indexOf(prop.getIp())!=-1)
            adapter = new SimAdapter(prop);
        else
            adapter = new CybAdapter(prop);

        // The adapter is wrapped in the cache only when a config entry exists and the cacheconfig
        // type manager returns a container for that entry's type; otherwise the plain adapter is
        // returned.
        if (entry != null) {

            Object o = ConfigManager.Default.lookup().getTypeManager("cacheconfig").
                    getContainer(prop.getSnmpConfigEntry().getType(), true);
            if (o != null)
                return new CachedSNMPAdapter(adapter, prop.getSnmpConfigEntry().getType(), prop);

        }
        return adapter;

    }

    public String getName() {
        return "cyberons";
    }

    public ArrayList<String> getSTDMibs() {
        return stdMibs;
    }
    
    public synchronized int getSnmpTrapPort() {
        return snmpTrapPort;
    }

}
