package no.dravivio.coreim.sysmgt;

/**
 * Management interface of the system management object of a management server: the software
 * release and ICS version the server runs, and the host it runs on.
 */
public interface TMNSystemMBean
{
    String getRelease();

    String getIcs();

    String getServerHostName();

    String getServerHostAddress();
}
