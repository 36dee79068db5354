/*
 * Combines a date spinner with a calendar button that opens a DateTimeDialog. The picker passes
 * itself to that dialog as the ICallback, and call() is where a Date delivered through that
 * interface ends up in the spinner. getDate reads the spinner, not the date field, so edits typed
 * into the spinner count. The showSeconds flag picks the editor pattern from two translated format
 * keys and widens the panel.
 */
package no.dravivio.client.appl.pm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import no.dravivio.client.gui.DateTimeDialog;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.toolbar.ToolbarButton;
import no.dravivio.common.ICallback;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;

public class DateTimePicker extends JPanel implements ICallback {

    private ImageIcon calendarIcon = ResourceService.getInstance().getImage("tiny/DateTime.gif");
    private ToolbarButton calendarButton = new ToolbarButton(null, calendarIcon);

    private DesktopWindow parent;

    private String dateFormatPattern = TranslationManager.getInstance().getString("$DATE_TIME_FORMAT");
    private SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
    private String dateFormatPatternNS = TranslationManager.getInstance().getString("$DATE_TIME_FORMAT_NS");
    private SimpleDateFormat dateFormatNS = new SimpleDateFormat(dateFormatPatternNS);
    private Date date = new Date();
    private String title;
    private long spinStep = 15*60*1000l;

    private boolean showSeconds = false;

    private JSpinner spin = new JSpinner();
    
    public DateTimePicker(String title, boolean showSeconds) {
    	this.title = title;
    	this.showSeconds = showSeconds;
    	// The 20 extra pixels make room for the seconds field in the wider pattern.
    	int width = showSeconds ? 150 : 130;
    	setPreferredSize(new Dimension(width, 22));
        setBorder(spin.getBorder());
        setLayout(new BorderLayout());
        
        spin.setBorder(null);
        // Unbounded model: the spinner's arrows step by Calendar.HOUR_OF_DAY.
        spin.setModel(new SpinnerDateModel(new Date(), null, null, Calendar.HOUR_OF_DAY));
        if(showSeconds)
        	spin.setEditor(new JSpinner.DateEditor(spin, dateFormatPattern));
        else
        	spin.setEditor(new JSpinner.DateEditor(spin, dateFormatPatternNS));
        
        add(spin, BorderLayout.CENTER);
        add(calendarButton, BorderLayout.EAST);
            
        calendarButton.addActionListener(calendarClicked);
        calendarButton.setMargin(new Insets(0, 0, 0, 0));
        calendarButton.setFocusPainted(false);
        calendarButton.setFocusable(false);
        
        // Puts the initial current time into the spinner through the same path a callback uses.
        call(date);

    }
    
    public ActionListener calendarClicked = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Resolved on the first click rather than at construction, when the panel may not yet
            // be inside a desktop window.
            if(parent == null)
                parent = DesktopWindow.getDesktopWindow(DateTimePicker.this);
            
            DateTimeDialog dialog = new DateTimeDialog(parent, DateTimePicker.this);
            dialog.setTitle(title);
            // The dialog starts from whatever the spinner currently shows.
            dialog.setDate(getDate());
            dialog.setVisible(true);
        }
    };

    public void call(Object data) {
        // A null leaves the spinner unchanged, and any non-Date value throws ClassCastException at
        // the cast.
        if(data != null) { 
            date = (Date) data;
            spin.setValue(date);
        }
    }

    public Date getDate() {
        return (Date) spin.getValue();
    }
    
    public void setDate(Date date) {
    	// The field is assigned even when it is null, but then call() leaves the spinner, and so
    	// getDate, on the previous value.
    	this.date = date;
        call(date);
    }
    

    
}
