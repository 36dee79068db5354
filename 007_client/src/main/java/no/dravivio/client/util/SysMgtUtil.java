package no.dravivio.client.util;

import no.dravivio.common.ICleanUp;

/**
 * Client access to the system management of the server, created together with the management
 * utilities (see MgtUtil) and cleaned up with the client.
 */
public class SysMgtUtil implements ICleanUp
{
    private static SysMgtUtil instance;

    public static void create()
    {
        if (instance == null)
        {
            instance = new SysMgtUtil();
        }
    }

    public static SysMgtUtil getInstance()
    {
        return instance;
    }

    public void cleanUp()
    {
        instance = null;
    }
}
