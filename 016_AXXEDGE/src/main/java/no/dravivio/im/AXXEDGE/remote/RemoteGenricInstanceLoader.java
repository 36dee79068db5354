/*
 * Instance loader that returns AXX10 as its NE query context and inherits everything else.
 */
package no.dravivio.im.AXXEDGE.remote;

import no.dravivio.mgt.query_new.OverrideOIDInstanceLoader;

public class RemoteGenricInstanceLoader extends OverrideOIDInstanceLoader{
    protected String getNeQueryContext(){
        return "AXX10";
    }
}
