/*
 * Builds a wizard page for choosing how the network element's clock is set: no change, set from
 * the server, or synchronize to an NTP server at an entered IP address. Each radio button writes
 * 0, 1 or 2 under TIME, and the NTP choice also stores TIMESERVER_IP and enables the address
 * field. On first showing, pageWillBecomeVisible reads server time, NE time and up-time from
 * workflow data into two calendars and an ElapsedTime, then a daemon Timer runs ClockTask each
 * second to advance all three and redraw the labels through updateClocksLabels. getComponent must
 * run first, because the labels, field and formatter it creates are used later; cleanUp cancels
 * the timer.
 */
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
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.ElapsedTime;
import no.dravivio.im.common.IPAddress;

public class MetroDateTimePage extends WorkflowPage implements ICleanUp
{
	private JLabel dateTime;
	private JLabel upTime;
	private JLabel serverTime;
	private JLabel currentPrt;
	/**
	 * Local copies advanced by ClockTask, so the shown clocks count forward without requerying the
	 * element.
	 */
	private ElapsedTime upTimeValue;
	private Calendar dateTimeValue;
	private Calendar serverTimeValue;
	private Timer timer;
	private SimpleDateFormat dateFormatter;

	/**
	 * Reused for every format call; updateClocksLabels clears the buffer to length 0 before each
	 * use.
	 */
	private StringBuffer buf = new StringBuffer(30);
	private FieldPosition field = new FieldPosition(0);
	private WorkflowTextfield ipAddress;
	private JLabel ipLabel;

	/**
	 * Adds one second to up-time, NE time and server time, then redraws, keeping all three
	 * displays in step.
	 */
	private class ClockTask extends TimerTask
	{
		@Override
		public void run()
		{
			upTimeValue.add(1.0, 1000);
			dateTimeValue.add(Calendar.SECOND, 1);
			serverTimeValue.add(Calendar.SECOND, 1);
			updateClocksLabels();
		}
	}

	@Override
	public String getId()
	{
		return "CONFIGURE_NTP";
	}

	@Override
	public Icon getIcon()
	{
		return ResourceService.getInstance().getImage("48x48/Calendar.gif");
	}

	@Override
	public Icon getSmallIcon()
	{
		return ResourceService.getInstance().getImage("16x16/Calendar.gif");
	}

	@Override
	public String getName()
	{
		return "Date and Time";
	}

	@Override
	public String getDescription()
	{
		return "This step allows you to set the date and time of the selected network element.";
	}

	@Override
	public Component getComponent()
	{
		// Built only while panel is null; later calls return the same panel.
		if(panel == null)
		{
			super.getComponent();
			
			JPanel center = new JPanel(new GridBagLayout());
			JPanel gPane = new JPanel(new GridBagLayout());
			center.setOpaque(false);
			gPane.setOpaque(false);

			ResourceService svc = ResourceService.getInstance();
			AxxGroupLabel infoLabel = new AxxGroupLabel("Current Date and Time on the Network Element");
			JLabel upLabel = new JLabel("Total Up-time:");
			JLabel dateLabel = new JLabel("Date and Time:");
			JLabel currentPrtLabel = new JLabel("Current time source:");
			upTime = new JLabel();
			dateTime = new JLabel();
			currentPrt = new JLabel();

			AxxParagraphRadioButton noChange = new AxxParagraphRadioButton();
			noChange.setTitleFont(TITLE_FONT);
			noChange.setTitle("No Change");
			noChange.setIcon(svc.getImage("32x32/NoTime.gif"));
			noChange.setText("Select this item if you do not wish to set the date and time for the network element.");

			AxxParagraphRadioButton server = new AxxParagraphRadioButton();
			server.setTitleFont(TITLE_FONT);
			server.setTitle(DateTimePage.getServerHeader());
			server.setIcon(svc.getImage("32x32/Computer.gif"));
			server.setText(DateTimePage.getServerText());

			JLabel serverLabel = new JLabel(DateTimePage.getServerLabel());
			serverTime = new JLabel();

			AxxParagraphRadioButton protocol = new AxxParagraphRadioButton();
			protocol.setTitleFont(TITLE_FONT);
			protocol.setTitle("Synchronize to Time Protocol Server");
			protocol.setIcon(svc.getImage("32x32/Network.gif"));
			protocol.setText("Select this item if you want to automatically synchronize the Network Element clock with a Network Time Protocol (NTP) server. You need to specify the IP address of the server.");

			ipLabel = new JLabel("IP Address");
			// Bound to workflow key TIMESERVER_IP as an IPAddress, width argument 12.
			ipAddress = new WorkflowTextfield(mgr, IPAddress.class, "TIMESERVER_IP", 12);

			Insets insets = new Insets(20, 0, 0, 0);
			Insets insets2 = new Insets(5, 0, 0, 5);
			// The 69-pixel left inset indents the server and IP labels under their radio button
			// text.
			Insets insets3 = new Insets(5, 69, 0, 5);

			// Rows 0 to 4 hold the choices, rows 7 to 10 the current status, and the empty label
			// at row 12 takes all spare space so content stays at the top left.
			center.add(noChange, new GridBagConstraints(0, 0, 4, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			center.add(server, new GridBagConstraints(0, 1, 4, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
			center.add(serverLabel, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets3, 0, 0));
			center.add(serverTime, new GridBagConstraints(2, 2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets2, 0, 0));
			center.add(protocol, new GridBagConstraints(0, 3, 4, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
			center.add(ipLabel, new GridBagConstraints(0, 4, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets3, 0, 0));
			center.add(ipAddress, new GridBagConstraints(2, 4, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets2, 0, 0));
			center.add(infoLabel, new GridBagConstraints(0, 7, 4, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(50, 0, 0, 0), 0, 0));
			center.add(currentPrtLabel, new GridBagConstraints(0, 8, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets2, 0, 0));
			center.add(dateLabel, new GridBagConstraints(0, 9, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets2, 0, 0));
			center.add(upLabel, new GridBagConstraints(0, 10, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets2, 0, 0));
			center.add(currentPrt, new GridBagConstraints(1, 8, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets2, 0, 0));
			center.add(dateTime, new GridBagConstraints(1, 9, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets2, 0, 0));
			center.add(upTime, new GridBagConstraints(1, 10, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets2, 0, 0));

			center.add(new JLabel(), new GridBagConstraints(0, 12, 4, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			addCenter(center);
			setTabOrder(new JComponent[]
			{
				noChange.getRadioButton(), server.getRadioButton(), protocol.getRadioButton(), ipAddress
			});

			// Each choice writes its own TIME value: 0 for no change, 1 for server, 2 for
			// protocol.
			noChange.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					set("TIME", new AxxEnum(0));
					enableProtocol(false);
				}
			});
			server.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					set("TIME", new AxxEnum(1));
					enableProtocol(false);
				}
			});
			protocol.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					set("TIME", new AxxEnum(2));
					set("TIMESERVER_IP", new IPAddress(ipAddress.getText()));
					// TIMESERVER_IP is taken from the field text at the moment of the click.
					enableProtocol(true);
				}
			});
			
			// Grouping the three inner radio buttons makes the choices mutually exclusive, and the
			// IP field starts disabled to match the default No Change.
			noChange.setSelected(true);
			ButtonGroup grp = new ButtonGroup();
			grp.add(noChange.getRadioButton());
			grp.add(server.getRadioButton());
			grp.add(protocol.getRadioButton());

			// Date format pattern comes from the translation key $DATE_TIME_FORMAT.
			String format = TranslationManager.getInstance().getString("$DATE_TIME_FORMAT");
			dateFormatter = new SimpleDateFormat(format);

			enableProtocol(false);
		}
		return panel;
	}

	@Override
	public void pageWillBecomeVisible()
	{
		if(!isCached())
		{
			// Date.getYear returns the year minus 1900, hence the addition; months are zero-based
			// in both Date and Calendar so getMonth passes straight through, and milliseconds are
			// dropped.
			long l = (Long) get("SERVER_TIME");
			Date date = new Date(l);
			serverTimeValue = new GregorianCalendar(date.getYear() + 1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
			ipAddress.fetch();
			ipAddress.setMinimumSize(ipAddress.getPreferredSize());

			ElapsedTime time = (ElapsedTime) get("UPTIME");
			time.setShowMs(0);
			upTimeValue = time;

			date = (Date) get("NE_TIME");
			
			dateTimeValue = new GregorianCalendar(date.getYear() + 1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
			// Any NTP_ENABLE label other than "disabled" counts as enabled and shows the
			// configured server address.
			if(!((AxxEnum) get("NTP_ENABLE")).getLabel().equals("disabled"))
			{
				currentPrt.setText("Network time protocol server at " + get("TIMESERVER_IP"));
			}
			else
			{
				currentPrt.setText("Manually set time");
			}

			// Labels are drawn at once so values appear before the first tick at 1000 ms.
			updateClocksLabels();
			// Advance the displayed clocks once a second
			if(timer == null)
			{
				// A daemon timer does not keep the JVM alive; it is created once and keeps
				// advancing whatever values the fields hold, including ones reloaded later.
				timer = new Timer(true);
				timer.scheduleAtFixedRate(new ClockTask(), 1000, 1000);
			}
			setCached(true);
		}
	}

	private void enableProtocol(boolean enabled)
	{
		ipLabel.setEnabled(enabled);
		ipAddress.setEnabled(enabled);
	}

	/**
	 * Formats server time and NE time into the shared buffer in turn, then shows up-time via its
	 * toString.
	 */
	private void updateClocksLabels()
	{
		buf.setLength(0);
		dateFormatter.format(serverTimeValue.getTime(), buf, field);
		serverTime.setText(buf.toString());
		buf.setLength(0);
		dateFormatter.format(dateTimeValue.getTime(), buf, field);
		dateTime.setText(buf.toString());
		upTime.setText(upTimeValue.toString());
	}

	@Override
	public void cleanUp()
	{
		// timer is null if the page was never shown.
		if(timer != null)
		{
			timer.cancel();
		}
	}
}
