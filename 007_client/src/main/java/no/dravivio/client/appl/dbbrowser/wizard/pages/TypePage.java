package no.dravivio.client.appl.dbbrowser.wizard.pages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;

/**
 * This wizard page let you select which data you wish to publish to
 * the server.
 */
public class TypePage extends WorkflowPage implements ICleanUp {

    /** Space between the topmost border and the radiobuttons */
    private int TOP_MARGIN = 5;

    /** Identifier for map data */
    public static final String GRAPH_STR = "Map";

    /** Identifier for image data */
    public static final String IMAGE_STR = "Image";

    /** Identifier for template data */
    public static final String TEMPLATE_STR = "Template";

    /** Local storage for the type which the user selects */
    protected AxxEnum enumerator;

    /** Radio button containing Map option */
    protected JRadioButton firstRadioButton;

    /** Radio button containing Image option */
    protected JRadioButton secondRadioButton;

    /** Radio button containing Template option */
    protected JRadioButton thirdRadioButton;

    /** Group of all radiobuttons */
    protected ButtonGroup group;

    /** Values associated with the three choices */
    protected int[]radioButtonValues = {0, 1, 2};

    /** The data type */
    protected String dataType;

    /** The listener used with the radiobuttons */
    protected ActionListener listener = new ActionListener() {
        /**
         * Method which is invoked when a change on the radiobuttons occur.
         */
        public void actionPerformed(ActionEvent e) {
            // The first button is selected in initPanel, so a selection exists by the time a user
            // click reaches here. The enumerator must already be fetched by pageWillBecomeVisible,
            // or the setValue calls fail.
            ButtonModel buttonModel = group.getSelection();

            // Buttons map by position to radioButtonValues: Map to 0, Image to 1, Template to 2.
            if (buttonModel.equals(firstRadioButton.getModel())){
                enumerator.setValue(radioButtonValues[0]);
            }
            else if (buttonModel.equals(secondRadioButton.getModel())){
                enumerator.setValue(radioButtonValues[1]);
            }
            else if (buttonModel.equals(thirdRadioButton.getModel())){
                enumerator.setValue(radioButtonValues[2]);
            }
            set(dataType, enumerator);
        }
    };

    /** Returns the identifier of this page */
    public String getId() {
        return "MEDIATYPE";
    }

    /**
     * Returns the data type which wizard is about.
     *
     * @return a label referencing the data type
     */
    public String getDataType(){
        // This label is also the key under which the shared AxxEnum is read and written, so
        // changing it changes which wizard value this page edits.
        return "Media Type";
    }

    /**
     * Returns a human and localized title of the page.
     *
     * @return a human and localized title of the page
     */
    public String getName() {
        return "Type";
    }

    /**
     * Returns a human and localized description of the page.
     *
     * @return a human and localized description of the page
     */
    public String getDescription() {
        return "Select the type of data you wish to publish";
    }

    /**
     * Returns the component which should be displayed in the wizard
     * dialog when this page is presented.
     *
     * @return the component which should be displayed in the wizard
     *         dialog when this page is presented
     */
    public Component getComponent() {
        // The panel is built once; later calls return the same panel.
        return initPanel();
    }

    /**
     * Method which initializes the panel and places
     * all components on the panel in the correct places.
     */
    private Component initPanel() {
        // The code below adds to panel, so it relies on the superclass call leaving panel
        // non-null.
        if (panel == null) {
            super.getComponent();

            // Container panel for the radiobuttons
            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);

            GridBagConstraints gbc;

            // Adds the radiobutton
            group = new ButtonGroup();
            // Only the first button gets the top margin; every button keeps a 15 pixel gap below
            // it.
            Insets topInsets = new Insets(TOP_MARGIN, 0, 15, 0);
            Insets bottomInsets = new Insets(0, 0, 15, 0);

            firstRadioButton = new JRadioButton(GRAPH_STR);
            group.add(firstRadioButton);
            // The buttons stack in rows 0, 1 and 2 of one column, and a weightx of 1.0 lets them
            // stretch across the width.
            gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                                         GridBagConstraints.HORIZONTAL, topInsets, 0, 0);
            center.add(firstRadioButton, gbc);


            secondRadioButton = new JRadioButton(IMAGE_STR);
            group.add(secondRadioButton);
            gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH,
                                         GridBagConstraints.HORIZONTAL, bottomInsets, 0, 0);
            center.add(secondRadioButton, gbc);

            thirdRadioButton = new JRadioButton(TEMPLATE_STR);
            group.add(thirdRadioButton);
            gbc = new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH,
                                         GridBagConstraints.HORIZONTAL, bottomInsets, 0, 0);
            center.add(thirdRadioButton, gbc);

            // Keyboard focus follows the same top-to-bottom order as the buttons.
            setTabOrder( new JComponent[]{
                firstRadioButton,
                secondRadioButton,
                thirdRadioButton
            });

            // Container panel for West area
            JPanel west = new JPanel(new GridBagLayout());

            // Adds padding to right of panel
            west.add(new JLabel(),
                     new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.BOTH,
                                            new Insets(0, 0, 0, 200),
                                            0, 0));

            // Adds the padding panel to the west area and the radiobuttons to the center
            panel.add(west, BorderLayout.WEST);
            // The first button is selected before the listener is attached, and a programmatic
            // selection fires no action event anyway.
            addCenter(center);

            // ensure that the first radio button is selected
            group.setSelected(firstRadioButton.getModel(), true);

            // Adds the actionlistener to all radiobuttons
            addRadioButtonListener(listener);
        }
        return panel;
    }

    /**
     * Adds a listener to each radio button
     *
     * @param listener the listener to be added to the radio buttons
     */
    protected void addRadioButtonListener(ActionListener listener){
        // The listener only runs on user actions, so until a click the stored value stays whatever
        // get(dataType) returned. Calling this twice registers the listener twice.
        firstRadioButton.addActionListener(listener);
        secondRadioButton.addActionListener(listener);
        thirdRadioButton.addActionListener(listener);
    }

    /**
     * Fetches the object associated with the data type
     * and stores it locally.
     */
    public void pageWillBecomeVisible() {
        // The value is fetched once; later visits reuse the same AxxEnum instance.
        if(!isCached()) {
            dataType = getDataType();
            // The value stored under the data type key must be an AxxEnum, or this cast fails.
            enumerator = (AxxEnum)get(dataType);
            setCached(true);
        }
    }

    /**
     * Returns the icon to be shown on the page.
     *
     * @return the icon for this page
     */
    public Icon getIcon() {
        // Both icon paths are resolved by ResourceService.
        return ResourceService.getInstance().getImage("64x64/Mapping.gif");
    }

    /**
     * Returns the small icon to be shown on the page.
     *
     * @return the icon for this page
     */
    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("16x16/Mapping2.gif");
    }

    /** Implements ICleanUp cleanUp method */
    public void cleanUp() {
    }
}
