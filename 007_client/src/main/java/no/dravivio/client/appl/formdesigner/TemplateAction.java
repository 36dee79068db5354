package no.dravivio.client.appl.formdesigner;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.common.Logger;

/**
 * Action command for adding a form element to the active form document.
 */
public class TemplateAction extends AxxAction {

	private String tag;
	private Class cls;

	/**
	 * Constructor.
	 */
	public TemplateAction(ApplicationContext appContext, String tag, Class cls, String icon) {
		// The full class name is the action's identity, and only the shown name is shortened
		// below.
		super(cls.getName(), "", icon, null, null, ' ');
		this.appContext = appContext;

		// just display the class name, not the full package + class name
		int dot = cls.getName().lastIndexOf('.');
		if (dot != -1) {
			setName(cls.getName().substring(dot + 1));
		}
		this.cls = cls;
		this.tag = tag;
	}

	/**
	 * Do the action
	 */
	public AxxResult execute(AxxParam p) {
		try {
			// The form is the one registered with setActive. A missing or wrong one throws, which
			// is caught below, and null is always returned.
			AxxFormDesignerDocument form = (AxxFormDesignerDocument) appContext.get(AxxFormDesignerDocument.class);
			form.addElement(tag);
		}
		catch (Throwable t) {
			String msg = "Unable to add form element " + tag;
			Logger.getLogger().error(msg, t);
			appContext.showErrorDialog(msg);
		}
		return null;
	}

	public Class getElement() {
		return cls;
	}

	public String getTag() {
		return tag;
	}
}
