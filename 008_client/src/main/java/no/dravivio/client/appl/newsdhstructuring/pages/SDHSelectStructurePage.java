/*
 * Wizard page that lets the user pick an SDH structure type from a combo box and stores the pick
 * through set under the "StructureTarget" key. getComponent builds the widgets once.
 * pageWillBecomeVisible then loads the stored value into the combo model. Each combo action writes
 * the model's current enum back, and shows an AU4 note only when the label starts with "AU4" and
 * the "e2e" feature is enabled.
 */
package no.dravivio.client.appl.newsdhstructuring.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.client.gui.AxxEnumComboBoxModel;
import no.dravivio.client.gui.AxxMultilineLabel2;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;

public class SDHSelectStructurePage extends WorkflowPage
{
	/**
	 * Top inset, in pixels, for the label and combo row, pushing them down from the top edge of
	 * the grid.
	 */
	private static final int MARGIN = 45;

	/**
	 * Last enum read from or written to the "StructureTarget" value; both the listener and
	 * pageWillBecomeVisible overwrite it.
	 */
	private AxxEnum structureEnumerator;
	private AxxEnumComboBoxModel model;
	private JComboBox possibleStructures;
	private AxxMultilineLabel2 infoLabel;
	private ActionListener listener = new ActionListener()
	{
		// Each combo action stores the enum the combo model has chosen under "StructureTarget".
		public void actionPerformed( ActionEvent e )
		{
			structureEnumerator = model.getEnum();
			set( "StructureTarget", structureEnumerator );

			// Re-evaluated on every action, so switching away from an AU4 label, or running with
			// the feature off, hides the note again.
			if( structureEnumerator.getLabel().startsWith( "AU4" ) && MgtUtil.getInstance().isFeatureEnabled( "e2e" ) )
				infoLabel.setVisible( true );
			else
				infoLabel.setVisible( false );
		}
	};
	public SDHSelectStructurePage()
	{
	}

	public Component getComponent()
	{
		// Widgets are built only while panel is still null, so later calls return the same panel
		// without creating a second model or adding the listener twice.
		if( panel == null )
		{
			super.getComponent();

			model = new AxxEnumComboBoxModel();
			possibleStructures = new JComboBox( model );

			JPanel center = new JPanel( new GridBagLayout() );
			Insets insets = new Insets( 0, 0, 0, 0 );

			JLabel label = new JLabel( "Structure type" );
			infoLabel = new AxxMultilineLabel2( ResourceService.getInstance().getImage( "wizard/mcn/information32.gif" ), "" +
					"Note that when structuring the entire SDH frame to AU4 to cross connect, no TU12 end-to-end connections can be established through the port unless the port participates in a cross connect at AU4 level, through which the TU12(s) are routed." );
			infoLabel.setVisible( false );

			center.add( label, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( SDHSelectStructurePage.MARGIN, 0, 0, 5 ), 0, 0 ) );
			center.add( possibleStructures, new GridBagConstraints( 1, 0, 1, 1, 5.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( SDHSelectStructurePage.MARGIN, 0, 0, 0 ), 0, 0 ) );
			center.add( infoLabel, new GridBagConstraints( 0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 25, 0, 0, 5 ), 0, 0 ) );
			// Empty filler with weight 1.0 in both directions takes the spare space, keeping the
			// rows above pinned to the top.
			center.add( new JLabel( "" ), new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0 ) );

			addCenter( center );

			possibleStructures.addActionListener( listener );
		}

		return panel;
	}

	public void pageWillBecomeVisible()
	{
		// model is created in getComponent, so that must have run before this page becomes
		// visible, or this line fails with a NullPointerException.
		structureEnumerator = (AxxEnum)get( "StructureTarget" );
		model.setEnum( structureEnumerator );
	}

	public String getId()
	{
		return "SELECT_STRUCTURE";
	}

	public String getName()
	{
		return "Structure Type";
	}

	public String getDescription()
	{
		return "Select the type of SDH structure you want. Choose between a set of predefined structures or select custom structure if you want to manually set up the structure.";
	}

	public Icon getIcon()
	{
		return null;
	}

	public Icon getSmallIcon()
	{
		return null;
	}
}
