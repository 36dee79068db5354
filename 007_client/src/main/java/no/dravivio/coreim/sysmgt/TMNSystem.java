package no.dravivio.coreim.sysmgt;

import java.net.InetAddress;

import no.dravivio.common.build.Release;
import no.dravivio.mgt.DefaultMo;

/**
 * The system management object of the server ("SystemManagement" of the DBResource): it tells
 * the release and ICS of the server software and the host it runs on, so a client can check
 * that its own release matches. A code based managed object: its attributes are its getters.
 */
public class TMNSystem extends DefaultMo implements TMNSystemMBean
{
    private static final long serialVersionUID = 1L;

    public TMNSystem()
    {
    }

    public String getRelease()
    {
        return Release.getRelease();
    }

    public String getIcs()
    {
        return Release.getIcs();
    }

    public String getServerHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return "localhost";
        }
    }

    public String getServerHostAddress()
    {
        try
        {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception e)
        {
            return "127.0.0.1";
        }
    }
}
