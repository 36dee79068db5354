/*
 * Swing toolbar that lets the user pick a named notification filter, or a network element when
 * enabled, from a combo box, and applies it through the IFilterOperations held by the
 * ApplicationContext. setConfig parses an Env "filterlist" into a map from filter name to
 * attribute map, where values written as FILTER[...] become typed lists via createFilterArray.
 * getEnv and createFilterString write the same structure back. Picking a combo entry runs
 * filterCombo_actionPerformed, which either passes an NE to the selection callback or calls
 * setFilter, which builds an expression with createExpression or an NE scope through
 * FilterFactory. The ignoreSelection and settingFilter flags mute the combo's own action events
 * while the code changes the combo itself. setApplicationContext must run right after
 * construction, before any method that uses appContext.
 */
package no.dravivio.client.appl.nl;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.client.appl.nl.cmd.ClearFilterAction;
import no.dravivio.client.appl.nl.cmd.FilterAction;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.filter.LogicalValueRange;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.util.NeListener;
import no.dravivio.common.Env;
import no.dravivio.common.ICallback;
import no.dravivio.common.Logger;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.FilterFactory;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.notification.Duration;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * Toolbar for filtering an alarm display.
 *
 * @see no.dravivio.client.appl.nl.NotificationList
 * @see no.dravivio.client.gui.ApplicationContext
 */
public class FilterToolbar extends Toolbar implements INotificationFilterListener {
   private static Logger log = Logger.getLogger(FilterToolbar.class);
   public static final String NO_FILTER_ITEM = "Show all";
   /**
    * Prefix that marks a config value as a serialized typed list; createFilterArray strips it
    * together with the final closing bracket.
    */
   public static final String FILTER_BRACKET = "FILTER[";

   /**
    * Combo box displaying all the available filters. (Internal use only)
    */
   protected JComboBox filterCombo;
   /**
    * Null until setApplicationContext is called; setFilter, setFilters and initFilterCombo all
    * dereference it.
    */
   protected ApplicationContext appContext;


   /**
    * The filters is kept in a Map (HashMap) where the key is the name of the
    * filter (String) and the value is whatever contained by this filter
    * (Map). The number of entries in the filters Map is dependent on the
    * number of filters loaded.
    *
    * <br><br>
    *
    * When no filter is used this is specified by NO_FILTER_ITEM and the value of
    * this "filter" will be null. This value is overriding a filter if
    * specified in the filter list.
    */
   protected HashMap filters = new HashMap();
   /**
    * True while setFilter(String) runs, so the action event fired by its own setSelectedItem call
    * re-enters setFilter and returns at once instead of applying the filter twice.
    */
   protected boolean settingFilter = false;
   protected JLabel label;
   /**
    * While true, filterCombo_actionPerformed drops combo events; set around programmatic add,
    * remove and select calls so they do not apply a filter.
    */
   protected boolean ignoreSelection = false;
   protected boolean showClearButton = true;
   /**
    * Set by enableNEList; makes initFilterCombo append the NE roots after the filter names.
    */
   protected boolean showNEList = false;
   /**
    * When true, RefreshAction is enabled only while a named filter is selected and disabled for
    * "Show all".
    */
   protected boolean updateRefresh = false;
   /**
    * Receives the MOID entry the user picks, instead of a filter being applied.
    */
   protected ICallback selectionCallback;
   protected int notificationType;
   /**
    * Limits listed NEs to those with the "axxmetro" feature enabled.
    */
   protected boolean onlyMetro = false;


   public FilterToolbar(String ID, String title,
         boolean showClearButton, boolean updateRefresh) {
      super(ID, title, false);
      // Application context is null at this time. Call
      // setApplicationContext() right after creating the toolbar.

      this.showClearButton = showClearButton;
      this.updateRefresh = updateRefresh;
      filterCombo = new JComboBox();
      label = new JLabel();
      setLabel(title);

      // Every selection change, user or programmatic, ends up in filterCombo_actionPerformed,
      // which is why the guard flags exist.
      filterCombo.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            filterCombo_actionPerformed(e);
         }
      });
      filterCombo.setPreferredSize(new Dimension(250, 20));
   }


   public void setNotificationType(int notificationType) {
      this.notificationType = notificationType;
   }


   public void setLabel(String text) {
      // Pads the title with one space on each side so the label does not touch the combo.
      label.setText(" " + text + " ");
   }


   public void setApplicationContext(ApplicationContext appContext) {
      this.appContext = appContext;
      // Components are added in the order label, combo, filter action, then the optional clear
      // action; both actions are fetched from appContext, so it must not be null.
      add(label);
      add(filterCombo);
      add(appContext.getAction(FilterAction.class));
      if (showClearButton) {
         add(appContext.getAction(ClearFilterAction.class));
      }
   }


   /**
    * Rebuilds the combo from filters (and NE roots when enabled) and reselects the given entry;
    * the ignoreSelection argument decides whether that reselection applies the filter.
    */
   private void initFilterCombo(String selected, boolean ignoreSelection) {
      // Combo events stay muted during the rebuild, because removeAllItems and addItem can fire
      // selection events that would apply a filter part way through.
      this.ignoreSelection = true;
      filterCombo.removeAllItems();
      // "Show all" is always the first entry, ahead of any loaded filter names.
      filterCombo.addItem(FilterToolbar.NO_FILTER_ITEM);

      if (filters != null) {
         // Names appear in HashMap iteration order, which is unspecified, not in config order.
         Iterator i = filters.keySet().iterator();
         while (i.hasNext()) {
            String id = (String) i.next();
            filterCombo.addItem(id);
         }

         if (updateRefresh) {
            appContext.setActionEnabled(RefreshAction.class, false);
         }
         // From here on, the caller's flag decides whether the NE additions and the final
         // setSelectedItem call reach filterCombo_actionPerformed: false applies the selected
         // filter, true only shows it; if filters is null, events stay muted.
         this.ignoreSelection = ignoreSelection;
      }

      if (showNEList) {
         MOIDList list = BSLookup.getNeRoots();
         Iterator i = list.iterator();
         while (i.hasNext()) {
            MOID element = (MOID) i.next();
            if (onlyMetro) {
               if (BSUtil.getInstance().isFeatureEnabled(element, "axxmetro")) {
                  filterCombo.addItem(GUIMOID.getInstance(element));
               }
            } else {
               filterCombo.addItem(GUIMOID.getInstance(element));
            }
         }
      }

      if (selected != null) {
         // Strings beginning "MOID[" are parsed back into an NE so they match the GUIMOID items
         // added above.
         if (selected.startsWith("MOID[")) {
            filterCombo.setSelectedItem(GUIMOID.getInstance(MOID.createMOID(selected)));
         } else {
            filterCombo.setSelectedItem(selected);
         }
      }
      // Always unmuted at the end, whatever ignoreSelection value the caller passed.
      this.ignoreSelection = false;
   }


   /**
    * The NE roots only appear the next time initFilterCombo runs; from now on neListener keeps the
    * combo in step as NEs come and go.
    */
   public void enableNEList(ICallback selectionCallback) {
      this.selectionCallback = selectionCallback;
      showNEList = true;
      filterCombo.setRenderer(new FilterRenderer());
      MgtUtil.getInstance().addNeListener(neListener);
   }


   /**
    * Same as the single-argument overload, but sets onlyMetro first so the next rebuild can honour
    * it.
    */
   public void enableNEList(ICallback selectionCallback, boolean onlyMetro) {
      this.onlyMetro = onlyMetro;
      enableNEList(selectionCallback);
   }


   @Override
   public void cleanUp() {
      super.cleanUp();
      // Removes the listener registered by enableNEList so the shared MgtUtil stops calling into a
      // discarded toolbar.
      MgtUtil.getInstance().removeNeListener(neListener);
   }


   /**
    * Keeps the NE part of the combo in step with NEs added or removed elsewhere in the client.
    */
   private NeListener neListener = new NeListener() {
      public void addNe(MOID ne) {
         GUIMOID guiMoid = GUIMOID.getInstance(ne);
         // getIndexOf compares with equals, so an NE that is already listed is not added twice.
         int idx = ((DefaultComboBoxModel) filterCombo.getModel()).getIndexOf(guiMoid);
         if (idx == -1) {
            filterCombo.addItem(guiMoid);
         }
      }


      public void removeNe(MOID ne) {
         MOID sel = getSelectedNE();
         // If the removed NE is the current selection, the filter is cleared first so the combo
         // falls back to "Show all" before the entry disappears.
         if (sel != null && ne.equals(sel)) {
            clearFilter();
         }
         filterCombo.removeItem(GUIMOID.getInstance(ne));
      }
   };

   void filterCombo_actionPerformed(ActionEvent e) {
      if (!ignoreSelection && filterCombo.getItemCount() > 0) {
         Object item = filterCombo.getSelectedItem();
         // NE entries are GUIMOIDs, which are MOIDs, so they go to the callback; every other entry
         // is a filter name or "Show all".
         if (item instanceof MOID) {
            selectionCallback.call(item);
         } else {
            setFilter(item.toString());
         }
      }
   }


   /**
    * Set initilization data to this object.
    */
   public void setConfig(Env config, String selection, boolean ignoreSelection) {
      // Each "filterlist" entry becomes a map. It holds filterType as a string, plus one parsed
      // array for each value written in FILTER[...] form. Other non-empty string values are kept as
      // they are.
      filters = new HashMap();

      if (config != null) {
         // A missing "filterlist" leaves filters empty, so the combo then offers only "Show all".
         ArrayList list = config.getList("filterlist");
         if (list != null) {
            Iterator i = list.iterator();
            while (i.hasNext()) {
               Env e = (Env) i.next();
               HashMap filter = new HashMap();
               String name = e.getString("filterName");
               String type = e.getString("filterType");
               filter.put("filterType", type);

               Iterator j = e.getKeySet().iterator();
               while (j.hasNext()) {
                  String item = (String) j.next();
                  // The name is used as the map key rather than kept as an attribute.
                  if (!"filterName".equals(item)) {
                     String filterString = e.getString(item);
                     // For example, "FILTER[Integer[3]]" is stored as a one-element list holding
                     // Integer 3.
                     if (filterString.startsWith(FILTER_BRACKET)) {
                        ArrayList filterArray = createFilterArray(filterString);
                        filter.put(item, filterArray);
                     } else if (filterString.length() > 0) {
                        filter.put(item, filterString);
                     }
                  }
               }
               if (filter.size() > 0) {
                  filters.put(name, filter);
               }
            }
         }
      }
      // Stores the new map in appContext and rebuilds the combo.
      setFilters(filters, selection, ignoreSelection);
   }


   /**
    * Returns the current pre defined alarm filters.
    */
   public Env getConfig() {
      // Temporary filters (names starting with "*") are left out by getEnv.
      return getEnv(filters);
   }


   /**
    * Reverse of setConfig: each named filter becomes an Env entry in "filterlist", with strings
    * copied as they are and lists serialized by createFilterString; for example, a filter "Major"
    * holding {filterType=default, severity=[Integer 3]} becomes filterName=Major,
    * filterType=default, severity=FILTER[Integer[3]].
    */
   public static Env getEnv(HashMap inFilters) {
      Env filterData = new Env();
      ArrayList list = new ArrayList();

      // For each filter (entry).
      Iterator i = inFilters.keySet().iterator();
      while (i.hasNext()) {
         String name = (String) i.next();

         // Do NOT store temporary filters.
         if (!name.startsWith("*")) {
            Map filter = (Map) inFilters.get(name);
            Env filterEnv = new Env(); // (pair)
            filterEnv.set("filterName", name);

            // For each attribute in the filter.
            Iterator j = filter.keySet().iterator();
            while (j.hasNext()) {
               String item = (String) j.next(); // Attribute name.
               Object val = filter.get(item); // Attribute value

               // A null list is written as "", which setConfig skips when it reads the config
               // back.
               String filterString = "";

               if (val instanceof String) {
                  filterString = val.toString();
               } else {
                  ArrayList filterArray = (ArrayList) filter.get(item);
                  if (filterArray != null) {
                     filterString = createFilterString(filterArray);
                  }
               }

               filterEnv.set(item, filterString);
            }
            list.add(filterEnv);
         }
      }

      filterData.set("filterlist", list);
      return filterData;
   }


   /**
    * Goes through setFilter(String), so the combo, the stored selection and RefreshAction are all
    * updated as well.
    */
   public void clearFilter() {
      setFilter(NO_FILTER_ITEM);
   }


   /**
    * Selects the named entry in the combo, records it in appContext under "selectedFilter" and
    * applies the matching attribute map; a null id is treated as "Show all".
    */
   public void setFilter(String filterId) {
      if (!settingFilter) {
         if (filterId == null) {
            filterId = NO_FILTER_ITEM;
         }
         appContext.add("selectedFilter", filterId);

         settingFilter = true;
         // This fires the combo action, which calls back into this method and returns at once
         // because settingFilter is already true.
         filterCombo.setSelectedItem(filterId);
         // Any string equal to the constant selects the show-all branch.
         if (NO_FILTER_ITEM.equals(filterId)) {
            setFilter((Map) null, false);
            if (updateRefresh) {
               appContext.setActionEnabled(RefreshAction.class, false);
            }
         } else {
            // A name that is not in filters gives a null map, which clears the filter as "Show
            // all" does, but RefreshAction is still enabled.
            Map filter = (Map) filters.get(filterId);
            setFilter(filter, false);
            if (updateRefresh) {
               appContext.setActionEnabled(RefreshAction.class, true);
            }
         }
         settingFilter = false;
      }
   }


   private String tempFilterName = null;


   /**
    * Keeps at most one temporary entry in the combo: a new name replaces the previous one and
    * selects it, and null removes it; events are muted so none of these changes applies a filter.
    */
   public void setTemporaryName(String name) {
      if (name != null) {
         if (tempFilterName != null) {
            ignoreSelection = true;
            filterCombo.removeItem(tempFilterName);
            ignoreSelection = false;
         }
         tempFilterName = name; // Set the new temp name.
         ignoreSelection = true;
         filterCombo.addItem(name);
         filterCombo.setSelectedItem(name);
         ignoreSelection = false;
      } else if (tempFilterName != null && name == null) {
         String r = tempFilterName;
         tempFilterName = name;
         ignoreSelection = true;
         filterCombo.removeItem(r); // Remove the last temporary name
         ignoreSelection = false;
      }
   }


   public void setFilter(Map filter, boolean temporary) {
      setFilter(filter, temporary, null);
   }


   /**
    * A null map clears the filter and any temporary entry. Types "default" and "expression" become
    * a NotExprFilter built from the map's "expression" string or from createExpression. Any other
    * type is resolved by FilterFactory from "moid" and "subid" into an NE scope on the
    * NotificationList.
    */
   public void setFilter(Map filter, boolean temporary, String tempName) {
      if (filter == null) {
         setFilter((NotificationFilter) null);
         setTemporaryName(null);
      } else {
         if (temporary) {
            // A temporary filter without a name is shown as "Temporary filter".
            setTemporaryName(tempName == null ? "Temporary filter" : tempName);
         } else {
            setTemporaryName(null);
         }

         String filterType = (String) filter.get("filterType");
         if ("default".equals(filterType) || "expression".equals(filterType)) {
            String expression = (String) filter.get("expression");
            if (expression == null) { // Create expression if it does not exist
               expression = createExpression(filter, notificationType);
            }

            NotExprFilter exprFilter = new NotExprFilter();
            try {
               // An unparsable expression shows an error dialog when a desktop window is found,
               // logs the error and clears the filter.
               exprFilter.setFilter(expression);
               setFilter(exprFilter);
            } catch (ParseException e) {
               DesktopWindow d = DesktopWindow.getDesktopWindow(this);
               if (d != null) {
                  d.showErrorDialog("Creating filter failed!");
               }
               log.error("Creating filter failed!", e);
               setFilter((NotificationFilter) null);
            }
         } else {
            // Other filter types take effect only when the current desktop window is a
            // NotificationList; otherwise nothing happens.
            if (appContext.getDesktopWindow() instanceof NotificationList) {
               NotificationList alarmDisplay =
                     (NotificationList) appContext.getDesktopWindow();

               String moidStr = (String) filter.get("moid");
               MOID moid = MOID.createMOID(moidStr);
               String subid = (String) filter.get("subid");
               try {
                  NotExprFilter exprFilter = FilterFactory.createAlarmFilter(filterType, moid, subid);
                  if (exprFilter != null) {
                     alarmDisplay.setNeScope(exprFilter);
                     // The scope replaces the expression filter, so the combo is reset to "Show
                     // all" and any expression filter is cleared.
                     clearFilter();
                  } else {
                     log.error("Unable to create filter of type: " + filterType);
                  }
               } catch (Exception ex) {
                  String error = "Unable to create filter of type: " + filterType;
                  DesktopWindow d = DesktopWindow.getDesktopWindow(this);
                  if (d != null) {
                     d.showErrorDialog(error);
                  }
                  log.error(error, ex);
                  setFilter((NotificationFilter) null);
               }
            }
         }
      }
   }


   /**
    * The actual filtering is done by the IFilterOperations registered in appContext; null removes
    * the filter.
    */
   private void setFilter(NotificationFilter filter) {
      IFilterOperations filterOps = (IFilterOperations) appContext.get(IFilterOperations.class);
      filterOps.setFilter(filter);
   }


   public boolean isSettingFilter() {
      return settingFilter;
   }


   /**
    * Also publishes the map in appContext under "filters"; initFilterCombo then rebuilds the combo
    * and reselects selected.
    */
   public void setFilters(HashMap filters, String selected, boolean ignoreSelection) {
      this.filters = filters;
      appContext.add("filters", filters);
      initFilterCombo(selected, ignoreSelection);
   }


   /**
    * Builds one parenthesised clause per list attribute, joined by AND, skipping filterType,
    * filterName and expression. For example, {severity=[">=", Integer 3, "OR", Integer 5]} gives
    * "(severity >= 3 OR severity = 5)".
    */
   public static String createExpression(Map values, int notificationType) {
      StringBuffer expression = new StringBuffer();

      Iterator i = values.keySet().iterator();
      while (i.hasNext()) {
         String key = (String) i.next();

         if (!("filterType".equals(key)) &&
               !("filterName".equals(key)) &&
               !("expression".equals(key))) {

            // Attributes other than the three skipped keys must hold lists here; a null or empty
            // list adds no clause.
            ArrayList v = (ArrayList) values.get(key);

            if (v != null && v.size() > 0) {
               if (expression.length() > 0) {
                  expression.append(" AND ");
               }

               expression.append("(");

               // Each value uses the most recent operator token and then resets to "=", so an
               // operator applies only to the value right after it.
               String op = "=";
               String val = null;

               Iterator j = v.iterator();
               while (j.hasNext()) {
                  Object element = j.next();
                  if (element instanceof String) {
                     String s = (String) element;
                     if (">".equals(s) || "<".equals(s) || ">=".equals(s) || "<=".equals(s)) {
                        op = s;
                     } else if ("!".equals(s)) {
                        op = "!=";
                     } else if ("OR".equals(s)) {
                        expression.append(" OR ");
                     } else if ("AND".equals(s)) {
                        expression.append(" AND ");
                     } else {
                        // Any other string is a quoted literal value, for example 'abc'.
                        val = "'" + element + "'";
                     }
                  } else if (element instanceof LogicalValueRange) {
                     // A range builds its whole condition from the key itself, so no "key op"
                     // prefix is written for it.
                     val = "" + ((LogicalValueRange) element).createExpression(key);
                  } else if (element instanceof Integer) {
                     val = "" + ((Integer) element).intValue();
                  } else if (element instanceof Long) {
                     val = "" + ((Long) element).longValue();
                  } else if (element instanceof Date) {
                     val = "" + ((Date) element).getTime();
                  } else if (element instanceof Duration) {
                     val = "" + ((Duration) element).longValue();
                  } else if (element instanceof AxxEnum) {
                     val = "" + ((AxxEnum) element).value();
                  } else if (element instanceof AxxStringEnum) {
                     val = "'" + ((AxxStringEnum) element).value() + "'";
                  } else if (element instanceof MOID) {
                     val = "'" + ((MOID) element).toString() + "'";
                  }

                  // Operator and connective tokens leave val null, so nothing is written for them
                  // here.
                  if (val != null) {
                     if (!(element instanceof LogicalValueRange)) {
                        expression.append(key);
                        expression.append(" ");
                        expression.append(op);
                        expression.append(" ");
                     }
                     expression.append(val);
                     val = null;
                     op = "=";
                  }
               }

               expression.append(")");
            }
         }
      }

      return expression.toString();
   }


   /**
    * Creates a filter array based on the filter string.
    * Example:<br><pre>
    * FILTER[Date[12345],OP[>=],Duration[24]]
    * </pre>
    */
   public static ArrayList createFilterArray(String filterString) {
      // Parses FILTER[Date[12345],OP[>=],Duration[24]] into [Date(12345), ">=", Duration(24)]. A
      // string without the prefix gives null; "FILTER[]" gives an empty list.
      ArrayList filter = null;
      if (filterString.startsWith(FilterToolbar.FILTER_BRACKET)) {
         filter = new ArrayList();
         // Removes the prefix and the last character, which is taken to be the closing bracket.
         filterString = filterString.substring(FilterToolbar.FILTER_BRACKET.length(),
               filterString.length() - 1);
         // Splits into elements.
         StringTokenizer st =
               new StringTokenizer(filterString, ",'[]", true);

         // Quote characters themselves are dropped; between quotes, brackets and commas are kept
         // as data.
         boolean insideFnutt = false;
         boolean insideBracket = false;
         String data = "";
         String type = null;

         while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if ("'".equals(token)) {
               insideFnutt = !insideFnutt;
               continue;
            }
            if ("[".equals(token) && !insideFnutt) {
               insideBracket = true;
               continue;
            }
            if ("]".equals(token) && !insideFnutt) {
               insideBracket = false;
               continue;
            }
            // Only a comma outside quotes and brackets ends an element; a comma inside brackets,
            // as in AxxEnum[id,3], becomes part of the data.
            if (",".equals(token) && !insideFnutt && !insideBracket) {
               if (type != null) {
                  Object o = createObject(type, data);
                  if (o != null) {
                     filter.add(o);
                  }
               } else {
                  log.warn("Missing type in filter: " + filterString);
               }
               type = null;
               data = "";
               continue;
            }

            // The first token of each element is its type name; later tokens up to the separator
            // form its data.
            if (type == null) {
               type = token;
               continue;
            }
            data = data + token;
         }

         // Check for the last element in the filter array.
         Object o = createObject(type, data);
         if (o != null) {
            filter.add(o);
         }
      }
      return filter;
   }


   /**
    * Turns one type name and its data into a value; an unknown or null type returns null and the
    * element is skipped, and number types throw NumberFormatException on non-numeric data.
    */
   private static Object createObject(String type, String data) {
      if ("MOID".equals(type)) {
         // The data is wrapped in "MOID[...]" again because the bracket tokens were dropped while
         // parsing.
         return MOID.createMOID("MOID[" + data + "]");
      }
      if ("Date".equals(type)) {
         return new Date((new Long(data)).longValue());
      }
      if ("Integer".equals(type)) {
         return new Integer(data);
      }
      if ("Long".equals(type)) {
         return new Long(data);
      }
      if ("Duration".equals(type)) {
         return new Duration((new Long(data)).longValue());
      }
      if ("OP".equals(type)) {
         return data;
      }
      if ("AxxEnum".equals(type)) {
         // Data has the form "constraintId,value", for example "id,3" gives constraint id "id" and
         // value 3.
         int idx = data.indexOf(",");
         String consId = data.substring(0, idx);
         data = data.substring(idx + 1);
         return new AxxEnum(Integer.parseInt(data), consId);
      }
      if ("AxxStringEnum".equals(type)) {
         int idx = data.indexOf(",");
         String consId = data.substring(0, idx);
         data = data.substring(idx + 1);
         return new AxxStringEnum(data, consId);
      }
      if ("LogicalValueRange".equals(type)) {
         return new LogicalValueRange(data);
      }
      return null;
   }


   /**
    * Creates a filter string based on the filter (filter array) string.
    * Example:<br><pre>
    * FILTER[Date[12345],OP[>=],Duration[24]]
    * </pre>
    */
   public static String createFilterString(ArrayList filterData) {
      // Reverse of createFilterArray, joining elements with commas; for example, [Integer 5, ">="]
      // gives "FILTER[Integer[5],OP[>=]]".
      StringBuffer filterString = new StringBuffer(FilterToolbar.FILTER_BRACKET);
      String val = "";

      Iterator i = filterData.iterator();
      while (i.hasNext()) {
         Object element = i.next();
         if (element instanceof String) {
            // Every String is written as an operator, matching how createObject reads OP entries
            // back.
            val = "OP[" + element.toString() + "]";
         } else if (element instanceof Integer) {
            val = "Integer[" + ((Integer) element).intValue() + "]";
         } else if (element instanceof Long) {
            val = "Long[" + ((Long) element).longValue() + "]";
         } else if (element instanceof Date) {
            val = "Date[" + ((Date) element).getTime() + "]";
         } else if (element instanceof Duration) {
            val = "Duration[" + ((Duration) element).longValue() + "]";
         } else if (element instanceof AxxEnum) {
            val = "AxxEnum[" + ((AxxEnum) element).getConstraintId() + "," + ((AxxEnum) element).value() + "]";
         } else if (element instanceof AxxStringEnum) {
            val = "AxxStringEnum[" + ((AxxStringEnum) element).getConstraintId() + "," + ((AxxStringEnum) element).value() + "]";
         } else if (element instanceof MOID) {
            // The MOID's own string form is written unchanged; createFilterArray later reads its
            // leading token as the type.
            val = element.toString();
         } else if (element instanceof LogicalValueRange) {
            val = "LogicalValueRange[" + ((LogicalValueRange) element).toString() + "]";
         }

         filterString.append(val);
         if (i.hasNext()) {
            filterString.append(",");
         }
      }
      filterString.append("]");

      return filterString.toString();
   }


   public String getSelected() {
      // Returns the text of the selected entry: a filter name, "Show all" or an NE's string form.
      return filterCombo.getSelectedItem().toString();
   }


   /**
    * Returns null whenever a filter name rather than an NE is selected.
    */
   public MOID getSelectedNE() {
      Object item = filterCombo.getSelectedItem();
      if (item instanceof MOID) {
         return (MOID) item;
      }
      return null;
   }
}
