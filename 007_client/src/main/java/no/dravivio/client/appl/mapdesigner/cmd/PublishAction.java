/*
 * Opens the publishing wizard by sending a command string to the CommandManager singleton with a
 * single view and disposal on close; the action has no icon or accelerator.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;

public class PublishAction extends AxxAction
{
	public PublishAction()
	{
		super("Publish", "Publish...", null, "Opens the Publishing Wizard", null, ' ');
	}

	public AxxResult execute(AxxParam params)
	{
		CommandManager.getInstance().execute(
			"GraphPublishingWizard.Run(views:single,onClose:dispose)", null);
		return OK;
	}
}
