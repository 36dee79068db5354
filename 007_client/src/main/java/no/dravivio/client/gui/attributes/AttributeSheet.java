package no.dravivio.client.gui.attributes;

import java.util.ArrayList;
import java.util.Iterator;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.PropertySheet;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.mgt.MOID;

/**
 * A property sheet of the attributes of a set of objects: one page per object, each an
 * {@link AxxAttributePanel} showing the attributes named by the table settings of the sheet id.
 * The sheet may be shown again with other objects; OK and Apply set the changed attributes,
 * OK and Cancel hide it.
 */
public class AttributeSheet extends PropertySheet
{
    private final ArrayList panels = new ArrayList();
    private String id;

    public AttributeSheet(String title, DesktopWindow parent, boolean modal)
    {
        super(title, parent, modal);
    }

    public String getSheetId()
    {
        return id;
    }

    /**
     * Shows the attributes of the objects.
     *
     * @param id id of the table settings naming the attributes shown (null for all)
     * @param sources groups of objects (e.g. per name); null entries are skipped
     */
    public void setSources(String id, MOID[][] sources)
    {
        this.id = id;
        setModificationsAllowed(false);
        for (Iterator i = panels.iterator(); i.hasNext();)
        {
            AxxAttributePanel p = (AxxAttributePanel) i.next();
            p.cleanUp();
            remove(p);
        }
        panels.clear();
        if (sources != null)
        {
            for (int g = 0; g < sources.length; g++)
            {
                if (sources[g] == null)
                {
                    continue;
                }
                for (int m = 0; m < sources[g].length; m++)
                {
                    MOID moid = sources[g][m];
                    if (moid == null)
                    {
                        continue;
                    }
                    AxxAttributePanel panel = new AxxAttributePanel();
                    panel.setSource(moid, id);
                    panels.add(panel);
                    add(GUIMOID.getInstance(moid).getLabel(), panel);
                }
            }
        }
        setModificationsAllowed(true);
        setModified(false);
    }

    public boolean apply()
    {
        for (Iterator i = panels.iterator(); i.hasNext();)
        {
            AxxAttributePanel p = (AxxAttributePanel) i.next();
            if (p.hasChanges())
            {
                p.apply();
            }
        }
        return super.apply();
    }

    public boolean ok()
    {
        boolean result = apply();
        if (result)
        {
            setVisible(false);
        }
        return result;
    }

    public void cancel()
    {
        setVisible(false);
    }
}
