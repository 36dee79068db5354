/*
 * SNMP connection settings stored as entries of a Properties map under the A_* keys, with typed
 * getters and setters. Reads through get(String) check, in this order: this object's own entries,
 * the Properties defaults object, the attached SnmpConfigEntry (only when a defaults object is
 * set), and a static table built from SnmpConstants. Because put removes a key when the value is
 * null, clearing a setting brings the fallback chain back into play. The numeric getters accept
 * Integer or numeric String values.
 */
package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SnmpProperties extends Properties implements Cloneable
{
    public static final String A_IP             = "Ip";
    public static final String A_IPALIASES      = "IpAliases"; //List<String>
    public static final String A_EQID           = "EQID";      //Default: value provided by config.
    public static final String A_PORT           = "Port";
    public static final String A_TRAPPORT       = "TrapPort";
    public static final String A_COMMUNITY      = "Community"; //Used by SNMP v 1 & 2c
    public static final String A_USER           = "User";      //Used by SNMP v 3
    public static final String A_RETRIES        = "Retries";
    public static final String A_TIMEOUT        = "Timeout";
    public static final String A_PINGTIMEOUT    = "PingTimeout";
    public static final String A_PINGRETRIES    = "PingRetries";
    public static final String A_MIBLIST        = "MibList";  //List<String>

    /**
     * Last step of the fallback chain, shared by all instances. Port and trap port are put twice
     * with the same values. The two ArrayList values are single objects, so every instance without
     * its own list gets the same list back from here.
     */
    private static Map defaults = new HashMap();
    /**
     * Not serialized. clone passes the same reference on to the copy.
     */
    private transient SnmpConfigEntry configEntry;

    static
    {
        defaults.put(A_PORT,                    new Integer(SnmpConstants.DEFAULT_PORT));
        defaults.put(A_TRAPPORT,                new Integer(SnmpConstants.DEFAULT_TRAPPORT));
        defaults.put(A_TIMEOUT,                 new Integer(SnmpConstants.DEFAULT_TIMEOUT));
        defaults.put(A_RETRIES,                 new Integer(SnmpConstants.DEFAULT_RETRIES));
        defaults.put(A_PINGTIMEOUT,             new Integer(SnmpConstants.DEFAULT_TIMEOUT));
        defaults.put(A_PINGRETRIES,             new Integer(SnmpConstants.DEFAULT_RETRIES));
        defaults.put(A_PORT,                    new Integer(SnmpConstants.DEFAULT_PORT));
        defaults.put(A_TRAPPORT,                new Integer(SnmpConstants.DEFAULT_TRAPPORT));
        defaults.put(A_MIBLIST,                 new ArrayList());
        defaults.put(A_IPALIASES,               new ArrayList());
    }


    public SnmpProperties(String ip, String community)
    {
        // A null ip or community leaves that key absent, because of the put override below.
        setIp(ip);
        setCommunity(community);
    }

    public SnmpProperties(String ip, String userName, String community)
    {
        setIp(ip);
        setCommunity(community);
        setUser(userName);
    }

    public SnmpProperties(String ip, String community, Properties def)
    {
        // def becomes the Properties defaults object, which turns on the second and third steps of
        // the lookup chain in get.
        super(def);
        setIp(ip);
        setCommunity(community);
    }


    public SnmpProperties(String ip, String community, int retries, int timeout)
    {
        this(ip, community);
        setRetries(retries);
        setTimeout(timeout);
    }


    public void setSnmpConfigEntry(SnmpConfigEntry configEntry)
    {
        this.configEntry             = configEntry;
        // When the entry has a type, any explicit EQID is removed, so getEqId falls back to that
        // type.
        if(configEntry != null)
        {
            if(configEntry.getType() != null)
            {
                put(A_EQID, null);
            }
        }
    }

    public SnmpConfigEntry getSnmpConfigEntry()
    {
        return configEntry;
    }

   // Getters and setters


    public String getCommunity()
    {
        return (String) get(A_COMMUNITY);
    }

    public String getUser()
    {
        return (String) get(A_USER);
    }


    public String getIp()
    {
        return (String) get(A_IP);
    }

    public int getPort()
    {
        // Because of the static defaults, -1 comes back only when the stored value is neither an
        // Integer nor a numeric String.
        return getInt(A_PORT, -1);
    }
    public void setPort(int port)
    {
        put(A_PORT, new Integer(port));
    }

    public int getTrapPort()
    {
        return getInt(A_TRAPPORT, -1);
    }
    public void setTrapPort(int port)
    {
        put(A_TRAPPORT, new Integer(port));
    }



    public int getRetries()
    {
        return getInt(A_RETRIES, -1);
    }

    public int getTimeout()
    {
        return getInt(A_TIMEOUT, -1);
    }

    public int getPingRetries()
    {
        return getInt(A_PINGRETRIES, -1);
    }

    public int getPingTimeout()
    {
        return getInt(A_PINGTIMEOUT, -1);
    }

    public void setCommunity(String community)
    {
        put(A_COMMUNITY, community);
    }

    public void setIp(String ip)
    {
        put(A_IP, ip);
    }

    public void setUser(String userName)
    {
        put(A_USER, userName);
    }


    public void setRetries(int retries)
    {
        put(A_RETRIES, new Integer(retries));
    }
    public void setTimeout(int timeout)
    {
        put(A_TIMEOUT, new Integer(timeout));
    }
    public void setPingRetries(int pingRetries)
    {
        put(A_PINGRETRIES, new Integer(pingRetries));
    }
    public void setPingTimeout(int pingTimeout)
    {
        put(A_PINGTIMEOUT, new Integer(pingTimeout));
    }


    /**
     * An explicit EQID, or one found further along the get chain, takes precedence. For example,
     * with no EQID stored and a config entry of type "X", the result is "X".
     */
    public String getEqId()
    {
        String result                  = (String)get(A_EQID);
        if(result == null)
        {
            if(configEntry != null)
            {
                result                  = configEntry.getType();
            }
        }
        return result;
    }


    public Collection getMibList()
    {
        return (Collection)get(A_MIBLIST);
    }


    public void setEqId(String eqId)
    {
        put(A_EQID, eqId);
    }




    public void setMibList(Collection collection)
    {
        put(A_MIBLIST, collection);
    }


    public void setDefaults(Properties defaults)
    {
        // Replaces the inherited defaults field. Passing null also turns off the config entry step
        // in get.
        super.defaults				                           = defaults;
    }


    @Override
    public String toString()
    {
        // Uses the getters, so the values shown are resolved ones, including fallbacks such as
        // port 161.
        StringBuffer sb					                  = new StringBuffer();
        sb.append("SnmpProperties");
        sb.append("[ip=" + getIp());
        sb.append(", eq=" + getEqId());
        sb.append(", community=" + getCommunity());
        sb.append(", retries=" + getRetries());
        sb.append(", timeout=" + getTimeout());
        sb.append(", port=" + getPort());

        sb.append("]");

        return sb.toString();
    }


    @Override
    public Object put(Object key, Object val)
    {
        // Hashtable rejects null values, so a null value removes the key instead. The previous
        // value is returned either way.
        Object result;
        if(val != null)
        {
            result                  = super.put(key, val);
        }
        else
        {
            result                  = super.remove(key);
        }
        return result;
    }


    /**
     * An overload, not an override. Calls made with a key of a static type other than String, or
     * through a Map reference, skip these fallbacks. The defaults object is read with a plain get,
     * so only its own entries count, not its own nested defaults.
     */
    public Object get(String key)
    {
        Object result                  = super.get(key);
        if(result == null && super.defaults != null)
        {
            result                  = super.defaults.get(key);
        }
        if(result == null && super.defaults != null && configEntry != null)
        {
            result                  = configEntry.get(key);
        }
        if(result == null)
        {
            result                  = SnmpProperties.defaults.get(key);
        }

        return result;
    }



    public int getInt(String key, int valIfNull)
    {
        // For example, "161" gives 161. "abc" gives valIfNull, because a value was found and the
        // fallback chain stops there, so the static default is not used.
        int result                  = valIfNull;
        Object obj                  = get(key);
        if(obj != null)
        {
            if(obj instanceof Integer)
            {
                result              = ((Integer)obj).intValue();
            }
            else if(obj instanceof String)
            {
                try
                {
                    result          = Integer.parseInt((String)obj);
                }
                catch (NumberFormatException ex)
                {
                }
            }
        }
        return result;
    }

    @Override
    public Object clone()
    {
        // Hashtable.clone is a shallow copy, so the clone shares its value objects, such as the
        // MIB list, with the original.
        SnmpProperties clone    = (SnmpProperties)super.clone();
        clone.configEntry       = this.configEntry;
        return clone;
    }
}
