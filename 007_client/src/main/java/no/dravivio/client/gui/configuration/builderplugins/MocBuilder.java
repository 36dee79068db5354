package no.dravivio.client.gui.configuration.builderplugins;

import java.util.Iterator;

import no.dravivio.common.Env;
import no.dravivio.common.resource.ResourceBuilder;
import no.dravivio.common.resource.TagData;

/**
 * Reads a *.moc.xml file, the presentation of managed object classes, on the client side:
 * <pre>
 * &lt;mocs&gt;
 *   &lt;moc id="default" label="%oid%" icon="Unknown.gif"/&gt;
 *   &lt;moc id="no.dravivio.im.AXXEDGE.slot.Slot" label="Slot %index%" icon="hw/Slot.gif"
 *        fblabel="..." sortlabel="..." overlay="..." stateattribute="OperState" help="..."&gt;
 *     &lt;menu id="no.dravivio.im.AXXEDGE.slot.Slot.menu"&gt;
 *       &lt;item name="$OPEN" action="Viewer.Open(address:'%selected.moid%')" condition="..."/&gt;
 *     &lt;/menu&gt;
 *     &lt;formapps id="no.dravivio.im.AXXEDGE.slot.Slot.formapps"&gt;
 *       &lt;formapp id="Slot.config" name="$CONFIG" icon="..." action="..."/&gt;
 *     &lt;/formapps&gt;
 *     &lt;dnd id="no.dravivio.im.AXXEDGE.slot.Slot.dnd"&gt;
 *       &lt;drop class="no.dravivio.im.AXXEDGE.card.Card" action="..." featureid="..."/&gt;
 *     &lt;/dnd&gt;
 *   &lt;/moc&gt;
 * &lt;/mocs&gt;
 * </pre>
 * Each "moc" gives its attributes (an Env) by its id (the class, or "&lt;NE type&gt;.&lt;class&gt;"
 * for one NE type; "extends" names the ids it inherits from). Its "menu" (the popup menu of the
 * objects), "formapps" (the form applications, see {@link FormAppsBuilder}) and "dnd" (what may
 * be dropped on the objects: an Env of the drop attributes by dragged class) go by their own
 * ids. The same files are read by the server, which takes only the "moc" attributes.
 */
public class MocBuilder extends ResourceBuilder
{
    public MocBuilder()
    {
        super("mocs");
        ResourceBuilder moc = new ResourceBuilder("moc");
        moc.getMapper().addHandler(new DesktopWindowBuilder.MenuBuilder());
        moc.getMapper().addHandler(new FormAppsBuilder());
        moc.getMapper().addHandler(new DndBuilder());
        getMapper().addHandler(moc);
        // menus shared by several classes may stand on their own
        getMapper().addHandler(new DesktopWindowBuilder.MenuBuilder());
    }

    /**
     * "dnd": the Env of the "drop" elements inside, each by its "class" attribute.
     */
    static class DndBuilder extends ResourceBuilder
    {
        DndBuilder()
        {
            super("dnd");
            getMapper().addHandler(new ResourceBuilder("drop"));
        }

        public Object build(TagData data)
        {
            Env result = new Env();
            if (data.getChildren() != null)
            {
                for (Iterator i = data.getChildren().iterator(); i.hasNext();)
                {
                    Env drop = DesktopWindowBuilder.attributes((TagData) i.next());
                    String cls = drop.getString("class", null);
                    if (cls != null)
                    {
                        result.set(cls, drop);
                    }
                }
            }
            return result;
        }
    }
}
