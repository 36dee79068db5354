package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.radio.AxxParagraphRadioButton;
import no.dravivio.client.gui.text.UnitMaskDocument;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.ElapsedTime;
import no.dravivio.im.common.IPAddress;

/**
 * <p><strong>DateTimePage</strong> lets the user choose how to set the date and
 * time of the network element, and shows its current date, time and up-time.</p>
 */
public class DateTimePage extends WorkflowPage implements ICleanUp
{

	/**
	 * <p>Class used for the timer. Each time this task is called, one
	 * second is added to the elapsed time, date and server time.</p>
	 */
	private class ClockTask extends TimerTask
	{
		/**
		 * <p>When this method is called, add one second to
		 * date and time, server and uptime values, and update
		 * the GUI.</p>
		 */
		@Override
		public void run()
		{
			// Runs on the timer thread once a second. The three values are advanced locally, not
			// re-read from the element.
			upTimeValue.add(1.0, 1000L);
			dateTimeValue.add(Calendar.SECOND, 1);
			serverTimeValue.add(Calendar.SECOND, 1);
			updateClocksLabels();
		}
	}
	/**
	 * <p>Label to show current date and time of the selected
	 * Network Element.</p>
	 */
	private JLabel dateTime;
	/**
	 * <p>Label to show the up-time of the selected Network Element.</p>
	 */
	private JLabel upTime;
	/**
	 * <p>Label to show the date of the server computer running
	 * the network management server. Form as in dateTime.</p>
	 */
	private JLabel serverTime;
	/**
	 * <p>The ElapsedTime representing the total up time of the
	 * Network Element.</p>
	 */
	private ElapsedTime upTimeValue;
	/**
	 * <p>The Calendar representing the current date and time
	 * of the Network Element.</p>
	 */
	private Calendar dateTimeValue;
	/**
	 * <p>The Calendar representing the current server time.</p>
	 */
	private Calendar serverTimeValue;
	/**
	 * <p>The Timer used to update the clock labels one time
	 * per second.</p>
	 */
	private Timer timer;
	/**
	 * <p>SimpleDateFormat used to set the output format
	 * displayed for date and time.</p>
	 */
	private SimpleDateFormat dateFormatter;
	/**
	 * <p>StringBuffer used when formatting the date output
	 * string.</p>
	 */
	private StringBuffer buf = new StringBuffer(30);
	/**
	 * <p>FieldPosition required for the formatting
	 * of the date output string.</p>
	 */
	private FieldPosition field = new FieldPosition(0);
	/**
	 * Time server IP Address to synchronising time
	 */
	private WorkflowTextfield ipAddress;
	/**
	 * Time server Synchronising interval
	 */
	private WorkflowTextfield interval;
	/**
	 * Time server IP address Label
	 */
	private JLabel ipLabel;
	/**
	 * Time server Synchronising interval Label
	 */
	private JLabel intLabel;

	/**
	 * Text to be displayed for the option to set the
	 * Network Element time to Server type
	 */
	public static String getServerHeader()
	{
		// All three server-time texts switch on MgtUtil.isCraft(), so the header, text and label
		// always name the same machine.
		if (MgtUtil.isCraft())
		{
			return "Synchronize to Workstation Time";
		}
		else
		{
			return "Synchronize to Server Time";
		}
	}

	/**
	 * Text to be displayed for the option to set the
	 * Network Element time to Server type
	 */
	public static String getServerText()
	{
		if (MgtUtil.isCraft())
		{
			return "Sets Network Element real time clock to the time of the machine running the element manager.";
		}
		else
		{
			return "Sets Network Element real time clock to the time of the machine running the network management server.";
		}
	}

	/**
	 * Text showing that the Network Element date-time will
	 * be set to the date-time of the computer running the
	 * Server software
	 */
	public static String getServerLabel()
	{
		if (MgtUtil.isCraft())
		{
			return "Current Workstation Time:";
		}
		else
		{
			return "Current Server Time:";
		}
	}

	/**
	 * <p>Returns the description for Date and Time step.</p>
	 *
	 * @return The description as a String instance
	 */
	public String getDescription()
	{
		return "This step allows you to set the date and time of the selected network element.";
	}

	/**
	 * <p>Returns the id of this page: TIME_DATE.</p>
	 *
	 * @return The id as a String
	 */
	public String getId()
	{
		return "TIME_DATE";
	}

	/**
	 * <p>Returns the large icon.</p>
	 *
	 * @return The large Icon
	 */
	public Icon getIcon()
	{
		return ResourceService.getInstance().getImage("48x48/Calendar.gif");
	}

	/**
	 * <p>Returns the small icon.</p>
	 *
	 * @return The small Icon
	 */
	public Icon getSmallIcon()
	{
		return ResourceService.getInstance().getImage("16x16/Calendar.gif");
	}

	/**
	 * <p>Returns the name of this page, "Date and
	 * Time".</p>
	 *
	 * @return The name as a String instance
	 */
	public String getName()
	{
		return "Date and Time";
	}

	/**
	 * <p>Builds the page content on the first call and returns
	 * the page panel.</p>
	 *
	 * @return the page panel
	 */
	@Override
	public Component getComponent()
	{
		if (panel == null)
		{
			super.getComponent();

			// Put the information panel in place
			JPanel center = new JPanel(new GridBagLayout());
			center.setOpaque(false);
			ResourceService svc = ResourceService.getInstance();
			AxxGroupLabel infoLabel = new AxxGroupLabel("Current Date and Time on Network Element");
			JLabel upLabel = new JLabel("Total Up-time:");
			JLabel dateLabel = new JLabel("Date and Time:");
			upTime = new JLabel();
			dateTime = new JLabel();

			AxxParagraphRadioButton noChange = new AxxParagraphRadioButton();
			noChange.setTitleFont(TITLE_FONT);
			noChange.setTitle("No Change");
			noChange.setIcon(svc.getImage("32x32/NoTime.gif"));
			noChange.setText("Select this item if you do not wish to set the date and time for the network element.");

			AxxParagraphRadioButton server = new AxxParagraphRadioButton();
			server.setTitleFont(TITLE_FONT);
			server.setTitle(getServerHeader());
			server.setIcon(svc.getImage("32x32/Computer.gif"));
			server.setText(getServerText());
			JLabel serverLabel = new JLabel(getServerLabel());
			serverTime = new JLabel();

			AxxParagraphRadioButton protocol = new AxxParagraphRadioButton();
			protocol.setTitleFont(TITLE_FONT);
			protocol.setTitle("Synchronize to Time Protocol Server");
			protocol.setIcon(svc.getImage("32x32/Network.gif"));
			protocol.setText("Select this item if you want to automatically synchronize the " +
				"Network Element clock with an IETF RFC 868 Time Protocol server. You will need to " +
				"specify the IP address of the server and the synchronization interval.");
			ipLabel = new JLabel("IP Address");
			intLabel = new JLabel("Synchronization Interval");
			// IPAddress.class is the value type for TIMESERVER_IP.
			ipAddress = new WorkflowTextfield(mgr, IPAddress.class, "TIMESERVER_IP", 12);
			ipAddress.setMinimumSize(ipAddress.getPreferredSize());
			interval = new WorkflowTextfield(mgr, String.class, "TIMESERVER_SYNCH_INT", 12);
			interval.setMinimumSize(interval.getPreferredSize());
			// The protocol action casts this document back to UnitMaskDocument, so it must not be
			// replaced by another type.
			interval.setDocument(new UnitMaskDocument("min", interval));

			Insets insets = new Insets(20, 0, 0, 0);
			Insets insets2 = new Insets(5, 0, 0, 5);
			Insets insets3 = new Insets(5, 69, 0, 5);
			center.add(noChange, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));
			center.add(server, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));
			center.add(serverLabel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, insets3, 0, 0));
			center.add(serverTime, new GridBagConstraints(2, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets2, 0, 0));
			center.add(protocol, new GridBagConstraints(0, 3, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));
			center.add(ipLabel, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, insets3, 0, 0));
			center.add(ipAddress, new GridBagConstraints(2, 4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets2, 0, 0));
			center.add(intLabel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, insets3, 0, 0));
			center.add(interval, new GridBagConstraints(2, 5, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets2, 0, 0));

			center.add(infoLabel, new GridBagConstraints(0, 6, 4, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(50, 0, 0, 0), 0, 0));
			center.add(dateLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, insets2, 0, 0));
			center.add(upLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, insets2, 0, 0));
			center.add(dateTime, new GridBagConstraints(1, 7, 3, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets2, 0, 0));
			center.add(upTime, new GridBagConstraints(1, 8, 3, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets2, 0, 0));
			// An empty filler that takes all spare width and height, so the rows above stay packed
			// at the top left.
			center.add(new JLabel(), new GridBagConstraints(0, 9, 4, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			addCenter(center);
			setTabOrder(new JComponent[]
			{
				noChange.getRadioButton(),
				server.getRadioButton(),
				protocol.getRadioButton(),
				ipAddress,
				interval
			});

			// When the buttons are pushed, the attribute is changed
			noChange.addActionListener(new ActionListener()
			{
				// TIME values follow the option order: 0 no change, 1 server time, 2 time
				// protocol.
				public void actionPerformed(ActionEvent e)
				{
					set("TIME", new AxxEnum(0));
					enableProtocol(false);
				}
			});
			server.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					set("TIME", new AxxEnum(1));
					enableProtocol(false);
				}
			});
			protocol.addActionListener(new ActionListener()
			{
				// IP address and interval are copied into the attributes when this option is
				// chosen, along with TIME.
				public void actionPerformed(ActionEvent e)
				{
					set("TIME", new AxxEnum(2));
					set("TIMESERVER_IP", new IPAddress(ipAddress.getText()));
					set("TIMESERVER_SYNCH_INT",
						((UnitMaskDocument)interval.getDocument()).getText(false));
					enableProtocol(true);
				}
			});
			// No change will be default, if nothing's selected
			noChange.setSelected(true);
			// Group them together
			ButtonGroup grp = new ButtonGroup();
			// Grouping makes the three options mutually exclusive.
			grp.add(noChange.getRadioButton());
			grp.add(server.getRadioButton());
			grp.add(protocol.getRadioButton());

			// Create a date formatter
			String format = TranslationManager.getInstance().getString("$DATE_TIME_FORMAT");
			// The formatter is created here, so getComponent must run before pageWillBecomeVisible
			// calls updateClocksLabels.
			dateFormatter = new SimpleDateFormat(format);

			// The protocol inputs start disabled, matching the default No Change option.
			enableProtocol(false);
		}
		return panel;
	}

	/**
	 * <p>This method is called when the page becomes
	 * visible. When this event occurs, the date, server
	 * and uptime labels are set up, and the Timer used to
	 * update these labels is fired up.</p>
	 */
	@Override
	public void pageWillBecomeVisible()
	{
		// Times are read only on the first visit. Later visits keep showing the locally ticking
		// copies.
		if (!isCached())
		{
			// Handle the server time
			long l = ((Long)get("SERVER_TIME")).longValue();
			// SERVER_TIME must be a Long of milliseconds since the epoch.
			Date date = new Date(l);
			// getYear counts from 1900, hence the offset. Months are zero-based in both Date and
			// Calendar, so they pass straight through. Milliseconds are dropped.
			serverTimeValue = new GregorianCalendar(date.getYear() + 1900, date.getMonth(), date.getDate(),
				date.getHours(), date.getMinutes(), date.getSeconds());
			// Get the time server address and interval
			ipAddress.fetch();
			interval.fetch();
			// The uptime needs to be updated, each second...
			ElapsedTime time = (ElapsedTime)get("UPTIME");
			time.setShowMs(0);
			upTimeValue = time;
			// Set up the date and time value
			date = (Date)get("NE_TIME");
			dateTimeValue = new GregorianCalendar(date.getYear() + 1900, date.getMonth(), date.getDate(),
				date.getHours(), date.getMinutes(), date.getSeconds());
			// Sets the labels at once; otherwise they stay blank until the first tick a second
			// later.
			updateClocksLabels();
			// Start the timer
			if (timer == null)
			{
				// A daemon timer does not keep the JVM alive. Fixed-rate scheduling with a 1000 ms
				// delay and period means one tick per second, the first after one second.
				timer = new Timer(true);
				timer.scheduleAtFixedRate(new ClockTask(), 1000, 1000);
			}
			// Now set the cached flag
			setCached(true);
		}
	}

	/**
	 * <p>Enable the protocol input components for the time protocol
	 * server configuration if enabled is set to true, or disable the
	 * input components if enabled is set to false.</p>
	 *
	 * @param enabled If true the time protocol components are enabled, if false
	 * they are disabled (greyed out).
	 */
	private void enableProtocol(boolean enabled)
	{
		ipLabel.setEnabled(enabled);
		ipAddress.setEnabled(enabled);
		intLabel.setEnabled(enabled);
		interval.setEnabled(enabled);
	}

	/**
	 * <p>Updates the server time, date and time and up-time labels
	 * with the current values, reusing one StringBuffer for the
	 * date formatting.</p>
	 */
	private void updateClocksLabels()
	{
		// format appends to the buffer, so it is emptied before each use.
		buf.setLength(0);
		dateFormatter.format(serverTimeValue.getTime(), buf, field);
		serverTime.setText(buf.toString());
		buf.setLength(0);
		dateFormatter.format(dateTimeValue.getTime(), buf, field);
		dateTime.setText(buf.toString());
		upTime.setText(upTimeValue.toString());
	}

	/**
	 * <p>This method is called when the object is no longer to
	 * be used. This method cancels a previously scheduled task,
	 * and thus stopping the timer from updating the clock.</p>
	 */
	public void cleanUp()
	{
		if (timer != null)
		{
			// A cancelled Timer cannot be reused. The field is not cleared, so
			// pageWillBecomeVisible will not start a new one and the clocks stay stopped.
			timer.cancel();
		}
	}
}
