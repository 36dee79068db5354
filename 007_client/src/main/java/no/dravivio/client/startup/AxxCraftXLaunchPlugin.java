/*
 * Plugs the craft argument parser into the client launch plugin, creating the parser on first
 * request and reusing that one instance afterwards.
 */
package no.dravivio.client.startup;

import no.dravivio.common.xlaunch.ArgumentParser;

public class AxxCraftXLaunchPlugin extends ClientXLaunchPlugin
{
    private AxxCraftArgumentParser parser;

    @Override
    public ArgumentParser getArgumentParser()
    {
        if (this.parser == null)
        {
            this.parser = new AxxCraftArgumentParser();
        }

        return this.parser;
    }

    /**
     * The application passed in is ignored.
     */
    public void setApplication(Object app)
    {
    }
}
