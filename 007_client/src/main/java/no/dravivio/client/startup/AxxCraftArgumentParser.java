/*
 * Builds the registry key and the launch command line for a craft-terminal launch request from its
 * argument table, both built around the "ip" entry.
 */
package no.dravivio.client.startup;

import java.util.Hashtable;

import no.dravivio.common.rpc.AxxRpcException;
import no.dravivio.common.xlaunch.ArgumentParser;

public class AxxCraftArgumentParser extends ArgumentParser
{
    public String getKey(Hashtable args) throws AxxRpcException
    {
        String ip = doGet(args, "ip");
        if ((ip != null) && (!"".equals(ip))) {
            return "AxxCraft/" + ip;
        }

        throw new AxxRpcException(110, "Missing IP address");
    }

    public String getCommandLineForLaunch(Hashtable args)
    {
        String ret = "AxxCraft";

        String ip = doGet(args, "ip");
        if (ip != null) {
            ret += " -ip " + ip;
        }

        String community = doGet(args, "community");
        if (community != null) {
            ret += " -community " + community;
        }

        String user = doGet(args, "user");
        if (user != null) {
            ret += " -user " + user;
        }

        return ret;
    }
}
