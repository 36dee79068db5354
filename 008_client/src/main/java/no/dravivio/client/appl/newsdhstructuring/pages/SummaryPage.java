package no.dravivio.client.appl.newsdhstructuring.pages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import no.dravivio.client.appl.newsdhstructuring.pages.panels.SummaryPanel;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.wfwizard.pages.SimpleSummaryPage;
import no.dravivio.common.AxxIterator;

/**
 * Last step of the SDH Structuring Wizard: the structuring to be done and the cross connects and
 * non-intrusive monitors it affects (SummaryPanel), whether those may be removed
 * (RemoveCrossconnectsAndNims), and the progress of the commit.
 */
public class SummaryPage extends SimpleSummaryPage
{
    private SummaryPanel summaryPanel;
    private JCheckBox remove;

    public String getName()
    {
        return "Completing the SDH Structuring Wizard";
    }

    public Component getComponent()
    {
        if (panel == null)
        {
            super.getComponent();
            summaryPanel = new SummaryPanel();
            summaryPanel.setWorkingCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            remove = new JCheckBox("Remove existing XCs and NIMs");
            remove.setOpaque(false);
            remove.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    set("RemoveCrossconnectsAndNims", Boolean.valueOf(remove.isSelected()));
                }
            });
            JPanel center = new JPanel(new BorderLayout());
            center.setOpaque(false);
            center.add(new JScrollPane(summaryPanel), BorderLayout.CENTER);
            center.add(remove, BorderLayout.SOUTH);
            addCenter(center);
        }
        return panel;
    }

    /**
     * Shows the summary texts at once; the affected cross connects and monitors are read on the
     * application's thread.
     */
    public void pageWillBecomeVisible()
    {
        getComponent();
        summaryPanel.clearSummary();
        summaryPanel.showSummary((String) get("Summary_Structure"));
        String detailed = (String) get("Summary_DetailedStruct");
        if (detailed != null)
        {
            summaryPanel.showDetailedStructure(detailed);
        }
        remove.setSelected(Boolean.TRUE.equals(get("RemoveCrossconnectsAndNims")));
        summaryPanel.setXcListLoading();
        summaryPanel.setNimListLoading();
        getApplicationContext().addOp(new AppOperation()
        {
            public Object execute()
            {
                summaryPanel.buildXcList((AxxIterator) get("Summary_Xcs"));
                summaryPanel.buildNimList((AxxIterator) get("Summary_Nim"));
                return null;
            }
        });
    }

    public void cleanUp()
    {
        if (summaryPanel != null)
        {
            summaryPanel.cleanUp();
        }
    }
}
