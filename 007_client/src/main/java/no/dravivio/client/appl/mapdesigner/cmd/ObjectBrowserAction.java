/*
 * Shows a single object browser dialog, created on first use and registered in the application
 * context under OBJECT_BROWSER. It keeps the dialog's bounds so callers can read them through
 * getBounds and supply them through setBounds.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import no.dravivio.client.appl.mapdesigner.objectbrowser.ObjectBrowser;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Show the object browser directly, not dependent on the command manager
 *
 */
public class ObjectBrowserAction extends AxxAction
{
	public static final String OBJECT_BROWSER = "ObjectBrowser";

	private ObjectBrowser dlg;
	/**
	 * setBounds must be called before the first execute, since creating the dialog reads this
	 * rectangle's fields.
	 */
	private Rectangle bounds;

	public ObjectBrowserAction()
	{
		super(OBJECT_BROWSER, "Object Browser...", "Hiearchy.gif",
			"Allows you to browse the object hieararchy", null, 'O');
	}

	public AxxResult execute(AxxParam params)
	{
		// Later calls reuse the same dialog and only make it visible again, so its position and
		// state are kept.
		if(dlg == null)
		{
			dlg = new ObjectBrowser(appContext);
			dlg.setLocation(bounds.x, bounds.y);
			dlg.setSize(bounds.width, bounds.height);
			appContext.add(OBJECT_BROWSER, dlg);
		}

		dlg.setVisible(true);
		return OK;
	}

	/**
	 * Reads the live location and size while the dialog exists; before that it returns whatever
	 * setBounds stored, which may be null.
	 */
	public Rectangle getBounds()
	{
		if(dlg != null)
		{
			Point location = dlg.getLocation();
			Dimension size = dlg.getSize();

			bounds = new Rectangle(
				location.x, location.y, size.width, size.height);
		}

		return bounds;
	}

	public void setBounds(Rectangle bounds)
	{
		this.bounds = bounds;
	}
}
