/*
 * A wizard page that decides whether the license goes to the local license manager or to a remote
 * one reached through a login. Local is the default and allows Next at once. Choosing Remote
 * enables the LoginPanel; each login event from it starts a thread that logs in with the JAAS
 * context "NMClient", whose callback handler takes the server, user and password from the panel.
 * That thread then looks up the "LicenseManager" service, and Next is allowed only if the lookup
 * returns a manager. When the page is left, the manager for the selected option is handed to
 * LicenseWizard.
 */
package no.dravivio.client.appl.lic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.Globals;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.lm.ILM;
import no.dravivio.common.lm.LicenseManagementException;
import no.dravivio.common.lm.SimpleLM;
import no.dravivio.mgt.security.NameChoiceCallback;

public class LoginPage extends WizardPage {
	private JRadioButton localButton = new JRadioButton("Local");
	private JRadioButton remoteButton = new JRadioButton("Remote");
	private JLabel loginInfo = new JLabel();
	private JProgressBar progressBar = new JProgressBar();

	private boolean isLoggedIn = false;
	private LoginContext lc = null;
	private LoginPanel loginPanel = null;
	
	private ILM remoteLm = null;
	private ILM localLm = null;
	
	static {
		Globals.setLoginConfigKey();
	}

    public LoginPage() {
    	super("Destination", 
    		  "Select server where the license will be installed. Select Remote if you want to connect to a server that is currently running.");
    	setUp();
    }

	public LoginPage(String title, String description) {
		super(title, description);
		setUp();
	}
	
	private void setUp() {
		// A failure leaves localLm null; pageWillBecomeInvisible then passes null, and
		// LicenseWizard.getCurrentLm tries SimpleLM again.
		try {
			localLm = SimpleLM.getInstance();
		} catch (LicenseManagementException e) {}

		setLayout(new GridBagLayout());

        // The radio buttons share no ButtonGroup, so localSelected and remoteSelected keep them
        // exclusive by hand.
        add(localButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(remoteButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));

        localButton.addActionListener(localAction);
        localButton.setSelected(true);
        remoteButton.addActionListener(remoteAction);
        remoteButton.setSelected(false);
        
        loginPanel = new LoginPanel();
    	// The login fields stay disabled until Remote is chosen.
    	loginPanel.setEnabled(false);
		loginPanel.addLoginListener(loginListener);
		add(loginPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
	    
        Dimension dimension = new Dimension(200, 18);
		loginInfo.setPreferredSize(dimension);
		add(loginInfo, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		progressBar.setBorderPainted(false);
		// The bar moves through 10 at the start, 50 after login and 100 once the lookup succeeds,
		// then goes back to 0.
		progressBar.setMaximum(100);
		add(progressBar, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));	    
	}

	private void localSelected() {
		localButton.setSelected(true);
		remoteButton.setSelected(false);
    	getNextButton().setEnabled(isNextEnabled());
    	loginPanel.setEnabled(false);
	}
	
	private void remoteSelected() {
		remoteButton.setSelected(true);
		localButton.setSelected(false);
    	loginPanel.setEnabled(true);
    	getNextButton().setEnabled(isNextEnabled());
	}
	
	public void logOff() {
		if (lc != null) {
			try {
				// Logout errors are ignored and lc is kept, so a later logOff calls logout again.
				lc.logout();
			} catch (LoginException e) {
			}
		}
	}
	
	/**
	 * Runs on the "Logon thread" started by loginListener.
	 */
	private void login() {
		try {			
			// Next stays disabled while the login is in progress.
			getNextButton().setEnabled(false);

			progressBar.setBorderPainted(true);
			progressBar.setValue(10);
			loginInfo.setText("");
			loginInfo.setForeground(Color.BLACK);

			// Closes any earlier session before a new one is opened.
			logOff();
			lc = new LoginContext("NMClient", cbh);
			lc.login();

			progressBar.setValue(50);
			
			// A null result shows an error and leaves isLoggedIn false, so Next stays disabled.
			remoteLm = (ILM) ServiceLocator.getInstance().lookup("LicenseManager", false);
			if (remoteLm != null) {
				progressBar.setValue(100);
				loginInfo.setText("Logged on to " + loginPanel.getServer());
			} else {
				DesktopWindow.getDesktopWindow(this).showErrorDialog("Could not find License Manager");
			}
			
			isLoggedIn = remoteLm != null;
			getNextButton().setEnabled(isNextEnabled());
			progressBar.setBorderPainted(false);
			progressBar.setValue(0);
		} catch (LoginException e) {
			DesktopWindow.getDesktopWindow(this).showErrorDialog(e.getMessage());
			loginInfo.setForeground(Color.RED);
			progressBar.setBorderPainted(false);
			progressBar.setValue(0);
			isLoggedIn = false;
			getNextButton().setEnabled(isNextEnabled());
		}
	}

	ActionListener localAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			localSelected();
		}
	};

	ActionListener remoteAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			remoteSelected();
		}
	};

    public boolean isNextEnabled() {
    	// For example, with Remote selected and a failed lookup this returns false.
    	return localButton.isSelected() || isLoggedIn;
    }

	private LoginListener loginListener = new LoginListener() {
		// The loggedIn argument is ignored; every event starts a new login thread.
		public void loggedIn(boolean loggedIn) {
			Thread thread = new Thread("Logon thread") {
				@Override
				public void run() {
					login();
				}
			};
			thread.start();
		}
	};

	private CallbackHandler cbh = new CallbackHandler() {
		public void handle(Callback[] callbacks) throws java.io.IOException, UnsupportedCallbackException {
			for (int i = 0; i < callbacks.length; i++) {
				// Text output is accepted but not shown.
				if (callbacks[i] instanceof TextOutputCallback) {
					TextOutputCallback toc = (TextOutputCallback) callbacks[i];
				} else if (callbacks[i] instanceof NameChoiceCallback) {
					NameChoiceCallback ncc = (NameChoiceCallback) callbacks[i];
					// Only the prompts "server" and "user id" are filled; any other name prompt is
					// left unset.
					if (ncc.getPrompt().equals("server")) {
						String host = loginPanel.getServer();                        
						ncc.setName(host);
					} else if (ncc.getPrompt().equals("user id")) {
						String name = loginPanel.getUser();
						ncc.setName(name);
					}
				} else if (callbacks[i] instanceof PasswordCallback) {
					PasswordCallback pwc = (PasswordCallback) callbacks[i];
					char[] passwd = loginPanel.getPasswd();
					pwc.setPassword(passwd);
				}
			}
		}
	};

	/* (non-Javadoc)
	 * @see no.dravivio.client.gui.wizard.WizardPage#pageWillBecomeInvisible(int)
	 */
	@Override
    protected void pageWillBecomeInvisible(int step) {
		super.pageWillBecomeInvisible(step);
		LicenseWizard wizard = (LicenseWizard) getWizard();
		// Remote wins if it is selected; remoteLm is null when no lookup has succeeded. If neither
		// button is selected, nothing is set.
		if (remoteButton.isSelected()) {
			wizard.setCurrentLm(remoteLm);
		} else if (localButton.isSelected()) {
			wizard.setCurrentLm(localLm);
		}
	}
}
