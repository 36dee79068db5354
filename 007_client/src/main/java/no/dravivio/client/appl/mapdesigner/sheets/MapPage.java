package no.dravivio.client.appl.mapdesigner.sheets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTextField;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.map.AxxMap;

/**
 * The properties of a map: title, size, background and help address.
 */
public class MapPage extends SheetPage {
    private static final long serialVersionUID = 1L;

    private final ApplicationContext appContext;
    private final JTextField title = new JTextField(25);
    private final JTextField width = new JTextField(6);
    private final JTextField height = new JTextField(6);
    private final JButton background = new JButton(" ");
    private final JTextField help = new JTextField(25);

    public MapPage(ApplicationContext appContext) {
        this.appContext = appContext;
        addRow("Title:", title);
        addRow("Width:", width);
        addRow("Height:", height);
        addRow("Background:", background);
        addRow("Help:", help);
        endRows();
        background.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color c = JColorChooser.showDialog(MapPage.this, "Background", background.getBackground());
                if (c != null) {
                    background.setBackground(c);
                    setModified(true);
                }
            }
        });
    }

    public void updateGUI(Object o) {
        AxxMap map = (AxxMap) o;
        Dimension size = map.getView().getOriginalSize();
        filling = true;
        title.setText(text(map.getName()));
        width.setText(Integer.toString(size != null ? size.width : 800));
        height.setText(Integer.toString(size != null ? size.height : 600));
        background.setBackground(map.getBackground() != null ? map.getBackground() : Color.white);
        help.setText(text(map.getHelp()));
        filling = false;
    }

    public void apply(AxxMap map) {
        Dimension size = map.getView().getOriginalSize();
        map.setName(title.getText().trim());
        int w = (int) number(width, size != null ? size.width : 800);
        int h = (int) number(height, size != null ? size.height : 600);
        map.setSize(Math.max(1, w), Math.max(1, h));
        map.setBackground(background.getBackground());
        map.setHelp(value(help));
    }
}
