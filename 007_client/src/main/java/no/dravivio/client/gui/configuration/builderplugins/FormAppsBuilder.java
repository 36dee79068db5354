package no.dravivio.client.gui.configuration.builderplugins;

import java.util.ArrayList;
import java.util.Iterator;

import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.client.gui.configuration.ConfigUtils;
import no.dravivio.common.Env;
import no.dravivio.common.resource.ResourceBuilder;
import no.dravivio.common.resource.TagData;
import no.dravivio.common.resource.TemplateResource;

/**
 * Builds the array of form application actions listed in the configuration file.
 * Child nodes are handled by the FormAppBuilder.
 */
public class FormAppsBuilder extends ResourceBuilder {

    public FormAppsBuilder() {
        super("formapps");

        // Child tags go to FormAppBuilder; build() below only reads their ids back to fetch the
        // finished actions from TemplateResource.
        getMapper().addHandler( new FormAppBuilder() );

    }

    /**
     * Build the FormApps structure from the configuration node. Each child node
     * is looked up by its id in the template resources.
     * @param data The TagData built from the XML node.
     * @return The constructed actions, or null if the system or license check fails.
     */
    public Object build(TagData data) {

        Env atts = data.getAttributes();

        String systemList = atts.getString("system",null);

        // A missing system attribute means no restriction; a listed system that fails the check
        // drops the whole group.
        if ((systemList != null) && !ConfigUtils.checkSystem(systemList)) {
            return null;
        }

        String feature = atts.getString("featureid");
        if(feature!=null && !ConfigUtils.hasLicense(feature))return null;

        ArrayList views = new ArrayList();

        if (data.getChildren()!=null){
            for(Iterator i=data.getChildren().iterator();i.hasNext();) {
                TagData tag = (TagData)i.next();
                // A child whose id has no template resource comes back null and is skipped, so the
                // array can be shorter than the child list.
                CommandAction view = (CommandAction)(TemplateResource.getInstance().getResource(tag.getId(),false));
                if (view!=null) {
                    views.add(view);
                }
            }
        }

        // Past the checks the result is never null: no children gives an empty CommandAction
        // array.
        return views.toArray(new CommandAction[0]);
    }
}
