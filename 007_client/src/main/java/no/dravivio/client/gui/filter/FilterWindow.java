/*
 * A property sheet dialog that holds a table filter page and, optionally, an expression page, and
 * passes value, selection and configuration calls on to them. Value calls go to whichever tab is
 * currently selected, cast to IFilterPage. Listener, editing and config calls always go to the
 * table page. An optional combo toolbar can be placed at the top.
 */
package no.dravivio.client.gui.filter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.event.ListSelectionListener;

import no.dravivio.client.gui.ComboItemsToolbar;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.IComboItemsListener;
import no.dravivio.client.gui.PropertySheet;
import no.dravivio.common.Env;

public class FilterWindow extends PropertySheet {

    protected TableFilterPanel tablePage;
    protected Map filter;
    protected ExpressionPanel expressionPage;
    protected ComboItemsToolbar toolbar;

    public FilterWindow(final String title, final DesktopWindow parent, final boolean modal) {
        super(title, parent, modal);
        tablePage = new TableFilterPanel();
        add(tablePage.getName(), tablePage);
        setResizable(true);
        setIgnoreSizeConfig(false);
        setAutoPack(false);
        setSize(new Dimension(540, 380));
    }

    public void setValues(final Map values) {
        setValues(values, false);
    }

    public void setValues(final Map values, final boolean setModifiedAfterValuesAreSet) {
        // The map is kept in filter before the selected page receives it, but getValues reads back
        // from the page, not from this field.
        filter = values;
        ((IFilterPage)getPane().getSelectedComponent()).setValues(values);
        // The modified flag is set only after the page has applied the values. The one-argument
        // form passes false, so loading values does not count as an edit.
        setModified(setModifiedAfterValuesAreSet);
    }

    public Map getValues() {
        // Reads from the selected tab, so while the expression page is selected this returns that
        // page's values rather than the table page's.
        return ((IFilterPage)getPane().getSelectedComponent()).getValues();
    }

    public Object getSelectedId() {
        return ((IFilterPage)getPane().getSelectedComponent()).getSelectedId();
    }

    public void setPossibleValues(final String[] values) {
        ((IFilterPage)getPane().getSelectedComponent()).setPossibleValues(values);
    }

    public void addFilterRowListener(final FilterRowListener l) {
        tablePage.addFilterRowListener(l);
    }

    public void removeFilterRowListener(final FilterRowListener l) {
        tablePage.removeFilterRowListener(l);
    }

    public void addSelectionListener(final ListSelectionListener l) {
        tablePage.addSelectionListener(l);
    }

    public void removeSelectionListener(final ListSelectionListener l) { tablePage.removeSelectionListener(l); }

    public void setEditable(final boolean editable) { tablePage.setEditable(editable); }

    public Env getConfig() {
        final Env env = new Env();
        // Only the table page's config is saved, under the page's name. setConfig reads it back
        // under the same key and does nothing when given a null env.
        env.set(tablePage.getName(), tablePage.getConfig());
        return env;
    }

    public void setConfig(final Env env) {
        if (env != null) {
            tablePage.setConfig(env.getEnv(tablePage.getName()));
        }
    }

    public void addComboToolbar(final String name, final IComboItemsListener comboListener) {
        toolbar = new ComboItemsToolbar(name, comboListener);
        add(toolbar, BorderLayout.NORTH);
    }

    public void setAdvancedQuery(final boolean advanced) {
        tablePage.setAdvancedQuery(advanced);
    }

    public void setShowExpression(final boolean showExpression) {
        // The page is created only when it is absent and removed only when it is present, so
        // repeating a call with the same flag changes nothing.
        if (showExpression && expressionPage == null) {
            expressionPage = new ExpressionPanel();
            add(expressionPage.getName(), expressionPage);
        } else if (!showExpression && expressionPage != null) {
            remove(expressionPage);
            expressionPage = null;
        }
    }

    public void setExpression(final String expression, final Map values) {
        // Requires setShowExpression(true) first, because expressionPage is null until then and
        // this call, like getExpression, would throw NullPointerException.
        expressionPage.setExpression(expression);
        expressionPage.setValues(values);
    }

    public String getExpression() {
        return expressionPage.getExpression();
    }

    public IFilterPage getCurrentPage() {
        return (IFilterPage)getPane().getSelectedComponent();
    }
}
