package no.dravivio.client.gui.configuration.builderplugins;

import no.dravivio.client.gui.configuration.ConfigUtils;
import no.dravivio.common.Env;
import no.dravivio.common.resource.ResourceBuilder;
import no.dravivio.common.resource.TagData;

/**
 * Reads one form application of a "formapps" list:
 * <pre>
 * &lt;formapp id="Slot.config" name="$CONFIG" icon="apps/Form.gif"
 *          action="FormViewer.Open(address:'%selected.moid%')" system="nm,em" featureid="..."/&gt;
 * </pre>
 * It is made into a {@link no.dravivio.client.gui.action.CommandAction} registered by its id,
 * or into nothing when the system (see ConfigUtils.checkSystem) or licence (featureid) does not
 * allow it.
 */
public class FormAppBuilder extends ResourceBuilder
{
    public FormAppBuilder()
    {
        super("formapp");
    }

    public Object build(TagData data)
    {
        Env atts = DesktopWindowBuilder.attributes(data);
        String systems = atts.getString("system", null);
        if (systems != null && !ConfigUtils.checkSystem(systems))
        {
            return null;
        }
        String feature = atts.getString("featureid", null);
        if (feature != null && !ConfigUtils.hasLicense(feature))
        {
            return null;
        }
        return DesktopWindowBuilder.createAction(data);
    }
}
