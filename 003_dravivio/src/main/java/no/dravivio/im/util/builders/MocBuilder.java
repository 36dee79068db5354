package no.dravivio.im.util.builders;

import no.dravivio.common.resource.ResourceBuilder;

/**
 * Reads a *.moc.xml file: the presentation of managed object classes.
 * <pre>
 * &lt;mocs&gt;
 *   &lt;moc id="default" label="%oid%" icon="Unknown.gif"/&gt;
 *   &lt;moc id="no.dravivio.im.AXXEDGE.slot.Slot" label="Slot %index%" icon="hw/Slot.gif"/&gt;
 *   &lt;moc id="AXXEDGE.no.dravivio.im.AXXEDGE.slot.Slot" extends="no.dravivio.im.AXXEDGE.slot.Slot" .../&gt;
 * &lt;/mocs&gt;
 * </pre>
 * Each "moc" element is registered in the TemplateResource ("RepositoryObject") by its id (the
 * MBean class, or "&lt;NE type&gt;.&lt;class&gt;" for one NE type) with its attributes as an Env;
 * the label templates are resolved with a MOIDContext.
 */
public class MocBuilder extends ResourceBuilder {

    public MocBuilder() {
        super("mocs");
        getMapper().addHandler(new ResourceBuilder("moc"));
    }
}
