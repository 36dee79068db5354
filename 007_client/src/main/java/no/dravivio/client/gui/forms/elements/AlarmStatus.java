/*
 * Shows one alarm count (for one severity, or the total) of a managed object as a toggle button in
 * a form row, with a text label placed beside it in the parent form. getFormComponent builds the
 * widgets once under syncObject through create, which reads the type, title, tooltip and command
 * from the form node. A Swing timer started by the constructor refreshes the count every delay
 * milliseconds by calling getAlarmStatus. Selecting the button runs the node's command, or a
 * notification-list command built from the severity, and switches to drawing the count into a
 * coloured icon; deselecting goes back to plain text. cleanUp stops the timer.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.security.AccessControlException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.bs.fm.SeverityInfo;
import no.dravivio.client.gui.AxxToggleButton;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.funcfac.CompositeColor;
import no.dravivio.mgt.funcfac.FunctionException;
import no.dravivio.mgt.funcfac.FunctionFactoryMBean;
import no.dravivio.mgt.notification.Severity;

public class AlarmStatus extends JPanel implements IFormElement, ICleanUp {

	private static final long serialVersionUID = 1L;

	/**
	 * Lock for the check-then-create in getFormComponent, so create runs at most once per
	 * instance.
	 */
	private Object syncObject = new Object();

	/**
	 * The node's "type" property, compared by equals (case-sensitive) with the TYPE_ and
	 * TOTAL_ALARMS strings below.
	 */
	private Object alarmType = null;

	/**
	 * Null, a CompositeColor or a Color, as returned by the coloring function; read by the two
	 * colour getters.
	 */
	private Object alarmColour = null;

	private JLabel alarmDescription;

	private AxxToggleButton alarmStatusFilterButton;

	private MOID moid = null;

	private boolean initialized = false;

	private javax.swing.Timer timer;

	/**
	 * Refresh interval in milliseconds handed to the timer.
	 */
	private int delay = 5000;

	/**
	 * Command string resolved once in create and executed each time the button becomes selected.
	 */
	private String command;

	public final String TYPE_CRITICAL = "Critical";

	public final String TYPE_MAJOR = "Major";

	public final String TYPE_INDETERMINATE = "Indeterminate";

	public final String TYPE_MINOR = "Minor";

	public final String TYPE_WARNING = "Warning";

	public final String TYPE_CLEARED = "Cleared";

	public final String TOTAL_ALARMS = "Total";

	public AlarmStatus() {
		startTimer();
		setOpaque(false);
	}

	/**
	 * Runs on each timer tick and re-reads the count for the stored type and moid.
	 */
	ActionListener taskPerformer = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// An icon is present only while a non-total button is selected, so the count
					// is redrawn into the image; repaint is needed because the pixels change while
					// the icon object stays the same.
					if(alarmStatusFilterButton.getIcon() != null) {
						setIconText();
						alarmStatusFilterButton.setText(null);
						alarmStatusFilterButton.repaint();
					}
					else
						alarmStatusFilterButton.setText(String.valueOf(getAlarmStatus(alarmType, moid)));
				}
			});
		}
	};

	public Object getConstraints(AxxFormNode node) {
		// The row comes from the node's "y" property, with -2 as the fallback passed to
		// FormUtil.getInt; the button panel sits in column 1 next to the label.
		int y = FormUtil.getInt((String)node.getProperty("y"), -2);
		return new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0);
	}

	public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
		synchronized(syncObject) {
			if(!initialized) {
				return create((Container)container, model, node);
			}
			else {
				return this;
			}
		}
	}

	public JToggleButton getButton() {
		return alarmStatusFilterButton;
	}

	/**
	 * The label is added straight to parent in column 0 with gridy RELATIVE, while the button
	 * lives inside this panel, which the caller places using getConstraints.
	 */
	public JComponent create(Container parent, AxxFormModel model, AxxFormNode node) {
		setLayout(new BorderLayout());

		// alarmType must be set before getCommand runs, since getCommand reads it through
		// getAlarmSeverity.
		alarmType = node.getProperty("type");
		moid = node.getMOID();

		String text = (String)node.getProperty("title");
		String tooltip = (String)node.getProperty("tooltip");
		command = getCommand(node);

		GridBagConstraints c = new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 10), 0, 0);

		alarmDescription = new JLabel(text);
		alarmDescription.setToolTipText(tooltip);

		alarmStatusFilterButton = new AxxToggleButton(""+getAlarmStatus(alarmType, moid));
		// Severity buttons get an opaque coloured background; the Total button keeps default
		// colours and starts selected.
		if(!alarmType.equals(TOTAL_ALARMS)) {
			alarmStatusFilterButton.setOpaque(true);
			setAlarmColour(createAlarmColour(alarmType));
		}
		else
			alarmStatusFilterButton.setSelected(true);
		alarmStatusFilterButton.setAutoRaise(false);

		// Width is fixed at 50 pixels while the look and feel's preferred height is kept.
		alarmStatusFilterButton.setPreferredSize(new Dimension(50,alarmStatusFilterButton.getPreferredSize().height));
		alarmStatusFilterButton.setMinimumSize(new Dimension(50,alarmStatusFilterButton.getPreferredSize().height));
		alarmStatusFilterButton.setToolTipText(tooltip);

		parent.add(alarmDescription, c);

		alarmStatusFilterButton.setFocusPainted(false);

		alarmStatusFilterButton.addChangeListener(pcl);
		alarmStatusFilterButton.addMouseListener(new MouseListenerHelper());
		add(alarmStatusFilterButton, BorderLayout.CENTER);

		setBorder(null);

		setOpaque(false);

		initialized = true;

		return this;
	}

   /**
    * Fetches the severity counts for moid on every call; returns 0 when no info exists, when the
    * type matches no constant, or when access is denied (logged as a warning).
    */
   private int getAlarmStatus(Object alarmType, MOID moid)
   {
	   FaultManagerMBean manager = BSLookup.getFaultManager();
	   int alarmCounter = 0;

	   try {
		   SeverityInfo info = manager.getSeverityInfo(moid);

		   if(info == null)
			   return alarmCounter;

		   if(alarmType.equals(TYPE_CRITICAL)) {
			   alarmCounter = info.getCritical();
		   }
		   else if(alarmType.equals(TYPE_MAJOR)) {
			   alarmCounter = info.getMajor();
		   }
		   else if(alarmType.equals(TYPE_INDETERMINATE)) {
			   alarmCounter = info.getInderterminate();
		   }
		   else if(alarmType.equals(TYPE_MINOR)) {
			   alarmCounter = info.getMinor();
		   }
		   else if(alarmType.equals(TYPE_WARNING)) {
			   alarmCounter = info.getWarning();
		   }
		   else if(alarmType.equals(TYPE_CLEARED)) {
			   alarmCounter = info.getCleared();
		   }
		   else if(alarmType.equals(TOTAL_ALARMS)) {
			   alarmCounter = info.getTotalNumberOfAlarms();
		   }
		   return alarmCounter;
	   }
	   catch(AccessControlException ace) {
		   Logger.getLogger().warn("Failed refreshing alarm status", ace);
	   }
	   return 0;
   }

   /**
    * Maps the stored type to its numeric severity; returns -1 for Total, null or unknown types,
    * which getCommand treats as "all alarms".
    */
   private int getAlarmSeverity() {
	   int severity = -1;

	   if(alarmType != null) {
		   if(alarmType.equals(TYPE_CRITICAL)) {
			   severity = ((Severity)Severity.SEVERITY_CRITICAL.createValue(TYPE_CRITICAL)).value();
		   }
		   else if(alarmType.equals(TYPE_MAJOR)) {
			   severity = ((Severity)Severity.SEVERITY_MAJOR.createValue(TYPE_MAJOR)).value();
		   }
		   else if(alarmType.equals(TYPE_INDETERMINATE)) {
			   severity = ((Severity)Severity.SEVERITY_INDETERMINATE.createValue(TYPE_INDETERMINATE)).value();
		   }
		   else if(alarmType.equals(TYPE_MINOR)) {
			   severity = ((Severity)Severity.SEVERITY_MINOR.createValue(TYPE_MINOR)).value();
		   }
		   else if(alarmType.equals(TYPE_WARNING)) {
			   severity = ((Severity)Severity.SEVERITY_WARNING.createValue(TYPE_WARNING)).value();
		   }
		   else if(alarmType.equals(TYPE_CLEARED)) {
			   severity = ((Severity)Severity.SEVERITY_CLEARED.createValue(TYPE_CLEARED)).value();
		   }
	   }
	   return severity;
   }

   /**
    * Builds a Severity value from the type and asks the function factory's "Standard Alarm
    * Coloring" function for its colour; on FunctionException the error is logged and null is
    * returned.
    */
   private Object createAlarmColour(Object alarmType) {
	   Object alarmColour = null;
	   if(alarmType != null) {
		   try {
			   FunctionFactoryMBean fac = (FunctionFactoryMBean)IMLookup.getFunctionFactoryMBean();
			   Severity sev = (Severity)Severity.SEVERITY_CLEARED.createValue(alarmType);
			   alarmColour = fac.getValue("Standard Alarm Coloring", sev);
		   }
		   catch(FunctionException ex) {
			   Logger.getLogger().error("Unable to get the alarm colour for alarmtype " + alarmType.toString() + ". " + ex);
		   }
	   }
	   return alarmColour;
   }

   /**
    * A plain Color only defines the background, so the text then takes the label's foreground
    * colour.
    */
   private Color getAlarmForegroundColour() {
	   Color foregroundColour = null;
	   if(alarmColour instanceof CompositeColor)
		   foregroundColour = ((CompositeColor)alarmColour).getForegroundColor();
	   else if(alarmColour instanceof Color)
		   foregroundColour = alarmDescription.getForeground();
	   return foregroundColour;
   }

   private Color getAlarmBackgroundColour() {
	   Color backgroundColour = null;
	   if(alarmColour instanceof CompositeColor)
		   backgroundColour = ((CompositeColor)alarmColour).getBackgroundColor();
	   else if(alarmColour instanceof Color)
		   backgroundColour = (Color)alarmColour;
	   return backgroundColour;
   }

   /**
    * A null colour is ignored, leaving the button's current colours in place.
    */
   private void setAlarmColour(Object colour) {
	   if(colour != null) {
		   alarmColour = colour;
		   alarmStatusFilterButton.setBackground(getAlarmBackgroundColour());
		   alarmStatusFilterButton.setForeground(getAlarmForegroundColour());
	   }
   }

   /**
    * An explicit "command" property wins. Otherwise, for type "Major" the built command is named
    * 'Severity Major, <label>' and filters on the Major severity value, while Total yields 'All on
    * <label>' with an empty filter.
    */
   private String getCommand(AxxFormNode node) {
	   String command = (String)node.getProperty("command");
	   if(command == null) {
		   MOID moid = node.getMOID();

		   if(getAlarmSeverity() == -1)
			   command = "NotificationList.NeScope(filterType:expression,name:'All on "+GUIMOID.getInstance(moid).getLabel()+"',filter:,moid:'"+moid+"',ne:'"+moid+"')";
		   else
			   command = "NotificationList.NeScope(filterType:expression,name:'Severity "+alarmType+", "+GUIMOID.getInstance(moid).getLabel()+"',filter:(Severity = "+getAlarmSeverity()+"),ne:'"+moid+"',moid:'"+moid+"')";
	   }
	   return command;
   }

   public void cleanUp() {
	   stopTimer();
	   // Clearing the reference makes a later startTimer build a fresh timer.
	   timer = null;
   }

   /**
    * Shows the hand cursor only over an unselected button, since only selecting it runs the
    * command.
    */
   private class MouseListenerHelper extends MouseInputAdapter{
	   public void mouseEntered(MouseEvent e) {
		   if(!alarmStatusFilterButton.isSelected()) {
			   alarmStatusFilterButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		   }
		   else
			   alarmStatusFilterButton.setCursor(null);
	   }
	   public void mouseExited(MouseEvent e) {
		   if(!alarmStatusFilterButton.isSelected()) 
			   alarmStatusFilterButton.setCursor(null);
	   }
   }

   /**
    * On selection, executes the command with a null context; non-total buttons then show the count
    * painted into an icon the size of the button, created only when none exists yet.
    */
   ChangeListener pcl = new ChangeListener() {
	   public void stateChanged(ChangeEvent evt) {
		   if(alarmStatusFilterButton.isSelected()) {
			   CommandManager.getInstance().execute(command, null);

			   if(!alarmType.equals(TOTAL_ALARMS)) {
				   if(alarmStatusFilterButton.getIcon() == null) {
					   BufferedImage image = new BufferedImage(alarmStatusFilterButton.getWidth(), alarmStatusFilterButton.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
					   alarmStatusFilterButton.setIcon(new ImageIcon(image));
				   }
				   setIconText();
				   alarmStatusFilterButton.setText(null);
			   }
		   }
		   else {
			   // Deselecting drops the icon and shows the current count as text again.
			   alarmStatusFilterButton.setIcon(null);
			   alarmStatusFilterButton.setText(String.valueOf(getAlarmStatus(alarmType, moid)));
		   }
	   }
   };

   /**
    * Expects an ImageIcon backed by a BufferedImage. Without an alarm colour the button's own
    * background is used. Every pixel is filled before the count is drawn over it.
    */
   public void setIconText() {
	   BufferedImage image = (BufferedImage)((ImageIcon)alarmStatusFilterButton.getIcon()).getImage();
	   Color background = getAlarmBackgroundColour() != null ? getAlarmBackgroundColour() : alarmStatusFilterButton.getBackground();

	   for(int x=0;x<image.getWidth();x++) {
		   for(int y=0;y<image.getHeight();y++) {
			   image.setRGB(x, y, background.getRGB());
		   }
	   }

	   Graphics graphics = image.getGraphics();
	   graphics.setFont(DesktopWindow.getFont());

	   String alarmString = String.valueOf(getAlarmStatus(alarmType, moid));

	   // Centres the text horizontally and puts the baseline a third of the font height above the
	   // bottom: for a 50x24 image, text width 14 and font height 15, x = 25 - 7 = 18 and y = 24 -
	   // 5 = 19.
	   int x = (image.getWidth()/2) - graphics.getFontMetrics().stringWidth(alarmString)/2;
	   int y = image.getHeight() - (graphics.getFontMetrics().getHeight())/3;

	   // The count is always drawn dark gray, whatever foreground colour the alarm colour defines.
	   graphics.setColor(Color.DARK_GRAY);
	   graphics.drawString(alarmString, x, y);
   }

   /**
    * Creating and starting are both guarded, so repeated calls leave a single running timer.
    */
   protected void startTimer() {
	   if(timer == null)
		   timer = new javax.swing.Timer(delay, taskPerformer);

	   if(!timer.isRunning())
		   timer.start();
   }

   protected void stopTimer() {
	   if(timer != null)
		   timer.stop();
   }
}
