/*
 * Dialog for building a notification filter: each field name is a row whose value is a list, and
 * the generated filter expression is shown alongside. Selecting a row swaps in a possible-values
 * panel suited to that field, filled from NE roots, users, topology links or the field's value
 * constraint. Every row edit regenerates the expression from all current values through
 * FilterToolbar.createExpression. apply hands the values map to the callback, while cancel hands
 * it null before closing.
 */
package no.dravivio.client.gui.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.appl.mgttree.MOIDTransferable;
import no.dravivio.client.appl.nl.FilterToolbar;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.filter.FilterRowListener;
import no.dravivio.client.gui.filter.FilterWindow;
import no.dravivio.client.gui.filter.PossibleValuesCalendar;
import no.dravivio.client.gui.filter.PossibleValuesDuration;
import no.dravivio.client.gui.filter.PossibleValuesLabel;
import no.dravivio.client.gui.filter.PossibleValuesList;
import no.dravivio.client.gui.renderers.AxxEnumRenderer;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.ICallback;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.notification.filter.NotExprFilter;

public class ExprFilterWindow extends FilterWindow implements FilterRowListener
{
    /**
     * One list panel shared by all list-type rows; each selection refills it and sets its
     * renderer.
     */
    private PossibleValuesList possibleValuesList = new PossibleValuesList();
	private PossibleValuesCalendar possibleValuesCalendar = new PossibleValuesCalendar();
	private PossibleValuesDuration possibleValuesDuration = new PossibleValuesDuration();
    /**
     * Drop target for the Source row; it accepts MOID transfers, as set in the constructor.
     */
    private PossibleValuesLabel possibleValuesLabel =
        new PossibleValuesLabel("Drag nodes from Management Tree to this panel to add Sources.");

    private GUIMOIDRenderer guiMOIDRenderer = new GUIMOIDRenderer();
    private AxxEnumRenderer axxEnumRenderer = new AxxEnumRenderer();
    private DefaultListCellRenderer defaultListCellRenderer = new DefaultListCellRenderer();

    /**
     * Filter value maps stored by name by addCurrentFilter.
     */
    private HashMap filters = new HashMap();
    private ICallback callback = null;
    /**
     * 7 selects the alarm field list and 9 the event field list; any other value leaves the filter
     * with no rows.
     */
    private int notificationType = 7;

    private static String[] alarmFields =
        { "AckSign", "Acked", "AlarmType", "Link", "NE", "ProbCause", "Severity" };
    private static String[] eventFields = { "NE", "EventType" };

    public ExprFilterWindow(
        String title,
        DesktopWindow parent,
        boolean modal,
        int notificationType,
        ICallback cb)
    {
        super(title, parent, modal);
        // Set before initCleanFilter, which picks the field list from it.
        this.notificationType = notificationType;
        callback = cb;
        setShowExpression(true);
        // Registers this window for its own row selections and edits, which drive rowSelected and
        // rowEdited.
        addFilterRowListener(this);
        setAdvancedQuery(true);
        initCleanFilter();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        possibleValuesLabel.setDropFlavor(MOIDTransferable.moidFlavor);
    }


    /**
     * Resets the filter: every field of the notification type starts with an empty list, possible
     * values are cleared and the expression becomes empty. An unsupported type is logged and gives
     * a filter with no rows.
     */
    public void initCleanFilter()
    {
       String[] fields = null;
        switch (notificationType)
        {
            case 7 :
                fields = alarmFields;
                break;
            case 9 :
                fields = eventFields;
                break;
            default :
                log.error("Notification type not supported!");
                break;
        }
        OrderedMap values = new OrderedMap();
        if (fields != null)
        {
            for (int i = 0; i < fields.length; i++)
            {
                values.put(fields[i], new ArrayList());
            }
        }
        setValues(values);
        setPossibleValues(null);
        setExpression("", new HashMap());
    }


    public boolean apply()
    {
        // The callback gets the current values map; apply always reports success.
        if (callback != null)
            callback.call(getValues());
        return true;
    }

    public void cancel()
    {
        if (callback != null)
        {
            // Null marks cancellation for the callback, unlike apply, which passes the values map.
            callback.call(null);
        }
        super.cancel();
    }


    public void rowSelected(String rowId)
    {
        if (rowId != null)
        {
            // Free text is off by default, and only a string-enum constraint below turns it back
            // on.
            possibleValuesList.setAllowFreeText(false);
	        // Time fields use the calendar panel.
	        if ("NeTime".equals(rowId) || "EmsTime".equals(rowId) || "Time".equals(rowId))
            {
                tablePage.setPossibleValuesUI(possibleValuesCalendar);
            }
            else if ("Source".equals(rowId))
            {
                tablePage.setPossibleValuesUI(possibleValuesLabel);
            }
            else if ("NE".equals(rowId))
            {
                // NE roots become GUIMOID entries shown with icon and label; a null root list
                // leaves the list empty.
                MOIDList neRoots = null;
                neRoots = BSLookup.getNeRoots();
                possibleValuesList.removeAllElements();
                tablePage.setPossibleValuesUI(possibleValuesList);
                possibleValuesList.setRenderer(guiMOIDRenderer);
                if (neRoots != null)
                {
	                Iterator i = neRoots.iterator();
	                while (i.hasNext())
	                {
	                    MOID moid = (MOID) i.next();
	                    GUIMOID guiMoid = GUIMOID.getInstance(moid);
	                    possibleValuesList.addElement(guiMoid);
	                }
                }
            }
            else if (
                "AckSign".equals(rowId)
                    || "User".equals(rowId))
            {
                // Users are added as plain label strings, not GUIMOIDs, and shown with the enum
                // renderer.
                MOIDList users = UserMgtUtil.getInstance().getUsers();
                tablePage.setPossibleValuesUI(possibleValuesList);
                possibleValuesList.removeAllElements();
                Iterator i = users.iterator();
                while (i.hasNext())
                {
	                 MOID moid = (MOID) i.next();
	                 GUIMOID guiMoid = GUIMOID.getInstance(moid);
                     possibleValuesList.addElement(guiMoid.getLabel());
                     possibleValuesList.setRenderer(axxEnumRenderer);
                }
            }
			else if ("Link".equals(rowId))
            {
				 // All topology link MOIDs are listed as GUIMOIDs; a null result leaves the list
				 // empty.
				 MOIDList links = MgtUtil.getInstance().getAllMOIDsOfType("no.dravivio.im.tplgy.link.TopologyLink");
				 possibleValuesList.removeAllElements();
				 tablePage.setPossibleValuesUI(possibleValuesList);
				 possibleValuesList.setRenderer(guiMOIDRenderer);
				 if (links != null)
				 {
					 Iterator i = links.iterator();
					 while (i.hasNext())
					 {
						  MOID moid = (MOID) i.next();
						  GUIMOID guiMoid = GUIMOID.getInstance(moid);
						  possibleValuesList.addElement(guiMoid);
					 }
				 }
			}
			else if ("Duration".equals(rowId))
			{
				tablePage.setPossibleValuesUI(possibleValuesDuration);
			}
            else
            {
	            // Any other field takes its choices from the constraint registered under
	            // "Notification." plus the field name.
	            tablePage.setPossibleValuesUI(possibleValuesList);
                AxxValueConstraint con = null;
                try
                {
                    con = MgtUtil.getInstance().getConstraintsService().getConstraint("Notification." + rowId);
                    if (con instanceof AxxEnumConstraint)
                    {
                        possibleValuesList.removeAllElements();
                        AxxEnumConstraint enumCon = (AxxEnumConstraint)con;
                        AxxEnum[] valueSet = enumCon.getAxxValueSet();
                        for(int i = 0; i < valueSet.length; i++)
                        {
                            possibleValuesList.addElement(valueSet[i]);
                        }
                        possibleValuesList.setRenderer(axxEnumRenderer);
                    }
                    else if (con instanceof AxxStringEnumConstraint)
					{
						// String enums list their values and also allow typing a value not in the
						// list.
						possibleValuesList.removeAllElements();
						AxxStringEnumConstraint enumCon = (AxxStringEnumConstraint)con;
						AxxStringEnum[] valueSet = enumCon.getAxxValueSet();
						for(int i = 0; i < valueSet.length; i++)
						{
							possibleValuesList.addElement(valueSet[i]);
						}
						possibleValuesList.setRenderer(axxEnumRenderer);
						possibleValuesList.setAllowFreeText(true);
					}
                    else
                    {
                        // Fields without an enumerated constraint get no possible values and the
                        // plain list renderer.
                        setPossibleValues(null);
                        possibleValuesList.setRenderer(defaultListCellRenderer);
                    }
                }
                catch (Exception e)
                {
                    // A failed constraint lookup is printed and handled like a field without an
                    // enumerated constraint.
                    e.printStackTrace();
                    setPossibleValues(null);
                    possibleValuesList.setRenderer(defaultListCellRenderer);
                }
            }
        }
    }

    public void rowEdited(String rowId)
    {
        // rowId is ignored; the whole expression is rebuilt from all values on each edit.
        Map values = getValues();
        String expression = FilterToolbar.createExpression(values, notificationType);
        setExpression(expression, values);
    }


    private void addCurrentFilter(String name)
    {
        Map filter = getValues();
        String expression = FilterToolbar.createExpression(filter, notificationType);
        setExpression(expression, filter);

        // Parsing the expression into a NotExprFilter validates it. The filter is stored under its
        // name only if parsing succeeds; a ParseException is logged instead.
        NotExprFilter exprFilter = new NotExprFilter();
        try
        {
            exprFilter.setFilter(expression);

            filters.put(name, filter);
        }
        catch (ParseException e)
        {
            log.error("Creating filter failed!", e);
        }
    }

}
