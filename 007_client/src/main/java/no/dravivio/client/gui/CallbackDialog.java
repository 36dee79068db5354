/*
 * Asks the user to answer a management server request, showing the request message with a question
 * icon and one button per offered action. Buttons for ClientAction entries run their command
 * string through a CommandAction. Other buttons go through ActionWrapper, which looks up a handler
 * in actionMap by the action id, runs it with busy progress shown, and closes the dialog. initUI
 * fills actionMap before building the buttons.
 */
package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.common.msg.Msg;
import no.dravivio.mgt.cb.MgtAction;
import no.dravivio.mgt.cb.MgtActions;

public class CallbackDialog extends DesktopWindow {

		JLabel icon = new JLabel();
		AxxMultilineLabel qLabel = new AxxMultilineLabel();
		JPanel buttonPanel = new JPanel();
		
		MgtActions mgtActions;
		/**
		 * Keys are action ids, matched against the action command that initButtons gives each
		 * button.
		 */
		HashMap actionMap = new HashMap();
		
		/**
		 * Static reference to the most recently built dialog; each initUI overwrites it.
		 */
		public static CallbackDialog lastInstance;

		public CallbackDialog(MgtActions mgtActions) {
			this.mgtActions = mgtActions;
		}

		public void initUI() {
			
			setTitle("Management server request");
			setLayout(new BorderLayout());
			
			icon.setPreferredSize(new Dimension(60, 60));
			icon.setHorizontalAlignment(SwingConstants.CENTER);
			icon.setIcon((Icon) UIManager.get("OptionPane.questionIcon"));

			add(icon, BorderLayout.WEST);
			add(qLabel, BorderLayout.CENTER);
			add(buttonPanel, BorderLayout.SOUTH);
			
			Statusbar sb = new Statusbar(getId());			
			sb.addProgressBar();
			
			setStatusText("Please select action");
			addStatusbar(sb);

			setIgnoreSizeConfig(true);
			setResizable(false);
			// Fixed 350x150 size, not resizable.
			setSize(350, 150);	
			
			CallbackDialog.lastInstance = this;
			
			initCommands();
			initQuestion();
			initButtons();
		}

		private void initQuestion() {
			Msg msg = mgtActions.getMsg();
			String userQuestion = msg.getMsg();
			
			qLabel.setText(userQuestion);
		}

		private void initButtons() {
			
			List l = mgtActions.getActions();
			if (l != null) {
			
				Iterator i = l.iterator();
				while (i.hasNext()) {
					
					JButton actionButton = null;
					
					MgtAction a = (MgtAction) i.next();
					Msg msg = a.getMsg();
					
					// ClientAction buttons take their label and command from the CommandAction and
					// bypass actionMap. Other buttons carry the action id as their action command.
					if (a instanceof ClientAction) {
						ClientAction ca = (ClientAction) a;
						CommandAction cmd = new CommandAction(msg.getMsg(), null, ca.getActionString());
						actionButton = new JButton(cmd);
					} else {				
						actionButton = new JButton(msg.getMsg());
						actionButton.setActionCommand(a.getId());
						actionButton.addActionListener(new ActionWrapper(a));
					}
						
					buttonPanel.add(actionButton);
				}			
			}
		}
		
		private void initCommands() {
			actionMap.put("SetAttributes", new SetAttributesCommand());	
			actionMap.put("No", new NoCommand());
		}
		
		class ActionWrapper implements ActionListener {
			
			MgtAction action;
			
			public ActionWrapper(MgtAction action) {
				this.action = action;
			}

			public void actionPerformed(ActionEvent e) {
				String actionCmd = e.getActionCommand();
				
				// Unknown ids show an error and leave the dialog open.
				MgtActionCommand cmd = (MgtActionCommand) actionMap.get(actionCmd);
				
				if (cmd != null) {
					// -2 shows indeterminate progress, 0 turns it off
					setStatusProgress(-2);
					// The handler runs on the calling thread, and the dialog is disposed only
					// after it returns.
					cmd.execute(this.action, CallbackDialog.this);
					setStatusProgress(0);
					setStatusText("Ok");
					dispose();
				} else {
					showErrorDialog("Command has no handler: " + actionCmd);
				}
			}
		}
		
		/**
		 * A client-side action carrying a command string; its buttons never go through
		 * ActionWrapper.
		 */
		public static class ClientAction extends MgtAction {
			
			private String actionString;
			
			public ClientAction(Msg msg, String actionString) {
				this.msg = msg;
				this.actionString = actionString;
			}

			public String getActionString() {
				return actionString;
			}

			public String getId() {
				return "Client";
			}
		}

}
