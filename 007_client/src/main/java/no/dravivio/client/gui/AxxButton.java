/*
 * Flat toolbar button. At rest it shows a gray icon and no border, and on hover it shows the
 * colour icon and paints its border. Text is translated through TranslationManager and appears
 * either under the icon or, when labels are hidden, as the tooltip. A single static mouse listener
 * serves every instance and reads each button's own flags. setColorIcon derives the gray and
 * disabled images, and setAction and setEnabled restore the gray icon after the superclass call.
 */
package no.dravivio.client.gui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.common.GUIUtil;
import no.dravivio.common.lang.TranslationManager;

/**
 * An improved button class with some extra features,
 * may contain a AxxAction or CommandAction
 */
public class AxxButton extends JButton implements IToolbarComponent
{
	/**
	 * One border instance is shared by every button.
	 */
	protected static final ThinBevelBorder border = new ThinBevelBorder(0,
		new Insets(2,2,2,2));

	protected boolean hidden = false;
	protected boolean showGrayIcon;
	protected ImageIcon icon = null;
	protected ImageIcon grayIcon = null;
	protected boolean showLabel = true;
	protected String label;
	protected boolean autoRaise = true;
	protected Dimension smallSize;
	protected Dimension largeSize;
	private CommandAction commandAction = null;
	/**
	 * Shared by all instances; each event's source is cast to AxxButton, so this listener must
	 * only be added to AxxButtons.
	 */
	private static MouseListener mouseListener = new MouseAdapter()
	{
		public void mouseEntered(MouseEvent e)
		{
			AxxButton source = (AxxButton)e.getSource();

			if(source.isEnabled())
			{
				if(source.autoRaise)
					source.setBorderPainted(true);

				if(source.showGrayIcon && source.isEnabled())
					source.setIcon(source.icon);
			}
		}

		public void mouseExited(MouseEvent e)
		{
			AxxButton source = (AxxButton)e.getSource();

			// On exit the border is hidden whether or not the button is enabled.
			if(source.autoRaise)
				source.setBorderPainted(false);

			if(source.showGrayIcon && source.isEnabled())
				source.setIcon(source.grayIcon);
		}
	};

	public AxxButton()
	{
		super();
		_init(null, null);
	}

	public AxxButton(ImageIcon icon)
	{
		super(icon);
		_init(icon, null);
	}

	public AxxButton(String label)
	{
		// The translated label is assigned back to the parameter inside the argument, so _init
		// receives the translated text too.
		super(label!=null?(label=TranslationManager.getInstance().getString(label)):label);
		_init(null, label);
	}

	public AxxButton(String label, ImageIcon icon)
	{
		super(label!=null?(label=TranslationManager.getInstance().getString(label)):label, icon);
		_init(icon, label);
	}

	public AxxButton(Action action)
	{
		super(action);
		_init((ImageIcon)action.getValue(Action.SMALL_ICON), (String)action.getValue(Action.NAME));
	}

	private void _init(ImageIcon icon, String label)
	{
		// Clicking the button does not take keyboard focus.
		super.setRequestFocusEnabled(false);
		setOpaque(false);
		setBorderPainted(false);
		setBorder(border);
		addMouseListener(mouseListener);

		setText(label);
		// Applies the initial label layout. Subclasses that override setShowLabel to do nothing
		// keep the text position they set themselves.
		setShowLabel(showLabel);
		setFocusPainted(false);
		setColorIcon(icon);
		// A mnemonic of 0 means the button has no keyboard shortcut.
		setMnemonic(0); // disable mnemonics
		setContentAreaFilled(false);
	}

	public ImageIcon getColorIcon()
	{
		return icon;
	}

	public ImageIcon getGrayIcon()
	{
		return grayIcon;
	}

	/**
	 * Translates the text and strips a trailing "...", so "Open..." becomes "Open". The result is
	 * remembered as the label and shown as button text or as tooltip, depending on showLabel.
	 */
	public void setText(String text)
	{
		if(text!=null)
			text = TranslationManager.getInstance().getString(text);

		if(text!=null && text.endsWith("..."))
			text = text.substring(0,text.length()-3);

		label = text;

		if(showLabel)
			super.setText(label);
		else
			setToolTipText(label);
	}

	/**
	 * A shown label sits under the icon and the tooltip is cleared. A hidden label leaves the
	 * button icon-only, with the label moved to the tooltip.
	 */
	public void setShowLabel(boolean visible)
	{
		showLabel = visible;

		if(showLabel)
		{
			super.setText(label);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setToolTipText(null);
		}
		else
		{
			super.setText(null);
			setVerticalTextPosition(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.RIGHT);
			setToolTipText(label);
		}
	}

	public boolean getShowLabel()
	{
		return showLabel;
	}

	public void setAutoRaise(boolean enabled)
	{
		autoRaise = enabled;
	}

	/**
	 * Switches the resting icon at once. The mouse listener only swaps icons on hover while this
	 * flag is true.
	 */
	public void setShowGrayIcon(boolean enable)
	{
		showGrayIcon = enable;

		if(showGrayIcon)
			setIcon(grayIcon);
		else
			setIcon(icon);
	}

	public boolean getShowGrayIcon()
	{
		return showGrayIcon;
	}

	/**
	 * A null icon is ignored and the previous icons stay. Otherwise the gray and disabled images
	 * are derived from it, and gray mode is switched on.
	 */
	public void setColorIcon(ImageIcon icon)
	{
		if(icon!=null)
		{
			this.icon = icon;
			this.grayIcon = GUIUtil.getGrayImage(this.icon);

			setShowGrayIcon(true);
			setDisabledIcon(GUIUtil.getDisabledImage(grayIcon));
		}
	}

	/**
	 * Sets the icon directly without changing showGrayIcon, so the next hover or exit may switch
	 * it back.
	 */
	public void showColorIcon(boolean visible)
	{
		setIcon(visible?icon:grayIcon);
	}

	public CommandAction getCommandAction()
	{
		return commandAction;
	}

	public void setCommandAction(CommandAction commandAction)
	{
		this.commandAction = commandAction;
	}

	/**
	 * The superclass may install the action's own icon, so the gray icon is reapplied afterwards
	 * while gray mode is on.
	 */
	public void setAction(Action action)
	{
		super.setAction(action);

		if(showGrayIcon)
			setIcon(grayIcon);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		if(showGrayIcon)
			setIcon(grayIcon);
	}
}
