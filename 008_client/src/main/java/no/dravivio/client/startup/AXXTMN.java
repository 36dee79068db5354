/*
 * Startup for the AXXTMN client. It shows a logon dialog, then runs the logon sequence: save the
 * logon settings, acquire the license, start services, create the management utility, find the
 * system root and open the desktop. When the configuration has no "user", the dialog gets editable
 * user and password fields prefilled from the saved logon file, and the dialog drives logon
 * through the ILogonCallback methods. When a user is given, the dialog only shows the name, and
 * startup itself retries logon until it succeeds or the user closes the application.
 */
package no.dravivio.client.startup;

import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.ILogonCallback;
import no.dravivio.client.gui.IStatus;
import no.dravivio.client.gui.LogonDialog;
import no.dravivio.client.gui.SplashScreen;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.lm.LicenseManagementException;
import no.dravivio.common.lm.LicensingException;
import no.dravivio.common.lm.SimpleLM;
import no.dravivio.common.msg.AxxException;
import no.dravivio.common.msg.AxxRuntimeException;

/**
 * Start the AXXTMN application.
 */
public class AXXTMN extends BaseStartup implements ILogonCallback
{
  /**
   * Shared state: startup prefills these fields, and the callback methods logon, canLogon read
   * them.
   */
  private JTextField     userField     = new JTextField();
  private JPasswordField passwordField = new JPasswordField();

  // IStartup
  public void startup(Env config)
  {
  	// Must run first, because it sets desktopId, which the logon file name and initSystemName use.
  	super.startup(config);
    initSystemName("AXXTMN", "1.0");

    OrderedMap comps = new OrderedMap();

    Env c = new Env(desktopId + ".logon.xml", true);
    String user     = config.getString("user", "");
    String password = config.getString("password", "");

    if (user.length() == 0)
    {
	    // Prepare configuration dialog
	    if (c != null)
	    {
	      // Values saved by logon(String, String, IStatus) on an earlier run.
	      user = c.getString("user");
	      password = c.getString("password");
	      // A "!#" prefix marks a password saved in scrambled form. This loop undoes it the same
	      // way transmute(password, true) does.
	      if ((password != null) && (password.startsWith("!#")))
	      {
	        password = password.substring(2);
	        StringBuffer dec = new StringBuffer();
	        int len = password.length();
	        for (int i = len - 1; i >= 0; i--) dec.append((char) (password.charAt(i) - (len - i)));
	        password = dec.toString();
	      }
	    }
	    userField.setText(user);
	    passwordField.setText(password);
	    comps.put("user",     userField);
	    comps.put("password", passwordField);
	
	    // Start configuration dialog
	    logonDialog = new LogonDialog(comps, this, false);
	    logonDialog.setFrameType("frame");
      logonDialog.setDefaultCloseOperation(DesktopWindow.EXIT_ON_CLOSE);
	    logonDialog.initUI();
	    logonDialog.initConfig();
	    logonDialog.setVisible(true);

      // Hide splash screen
      SplashScreen.setComponent(logonDialog);
    
      // Pre-load classes in the background
      ClassPreLoader.start();
    }
    else
    {
      comps.put("     User", new JLabel(user));
      logonDialog = new LogonDialog(comps, this, true);
      logonDialog.setFrameType("frame");
      logonDialog.setDefaultCloseOperation(DesktopWindow.EXIT_ON_CLOSE);
      logonDialog.initUI();
      logonDialog.initConfig();
      logonDialog.setVisible(true);

      // Hide splash screen
      SplashScreen.setComponent(logonDialog);

      boolean trying = true;
      // Retries until logon succeeds, with no limit on the number of attempts.
      while (trying)
      {
        try
        {
          logon(user, password, logonDialog);
          trying = false;
        }
        catch (Exception e)
        {
          logonDialog.setStatusText("Logon failed");
          logonDialog.setStatusProgress(0);

          String error = "Connection to equipment failed!";
          // License and service errors carry their own message, which replaces the generic text.
          // Any other exception shows the generic text.
          if (e instanceof AxxException)
            error = ((AxxException) e).getMsg().getMsg();
          else if (e instanceof AxxRuntimeException)
            error = ((AxxRuntimeException) e).getMsg().getMsg();

          log.error("Logon failed", e);

          // TODO localization
          Object[] options = { "Show log", "Retry", "Close" };
          boolean showError = true;
          // Show log opens the log viewer and shows this dialog again. Retry leaves this loop for
          // a new logon attempt, and Close exits. Closing the dialog window returns -1, which
          // matches no branch, so the dialog reappears.
          while (showError)
          {
            int result = JOptionPane.showOptionDialog(logonDialog.getContentPane(),
                                                      error,
                                                      "Logon failed",
                                                      JOptionPane.YES_NO_OPTION,
                                                      JOptionPane.ERROR_MESSAGE,
                                                      null,
                                                      options,
                                                      "Retry");
            if (result == 0)
            {
              CommandManager.getInstance().execute("LogViewer.Run(views:single,onClose:hide)", null);
            }
            else if (result == 1)
            {
              showError = false;
            }
            else if (result == 2)
            {
              System.exit(0);
            }
          }
        }
      }

      // Reached only after a successful logon.
      logonDialog.dispose();
    }
	}

  /**
   * props is not read. User and password come from the dialog fields, and the user name is
   * published as user.name before logging on.
   */
  public void logon(Map props, IStatus status) throws Exception
  {
	  String user     = userField.getText();
    String password = new String(passwordField.getPassword());

    // Put user name to environment
    Env.getInstance().set("user.name", user);

    logon(user, password, status);
  }

  public void cancelLogon()
  {
    // Terminate
    shutdown();
  }

  private void getLicense()
  {
    try
    {
      // Both licensing exceptions become the same AxxRuntimeException, and the logon error dialog
      // then shows its message.
      SimpleLM.getInstance().acquireLicense("AXXTMN_1.1");
    }
    catch (LicensingException e)
    {
      // TODO separate LogonDialog run(Exception) from getLicense()
      throw new AxxRuntimeException("You must have a license.\n" +
                                    "Start License Manager to import a license.");
    }
    catch (LicenseManagementException e)
    {
      throw new AxxRuntimeException("You must have a license.\n" +
                                    "Start License Manager to import a license.");
    }
  }

	public void logon(String user, String password, IStatus status) throws Exception
	{
		// An empty or null user stops the sequence before anything is saved.
		if ((user == null) || (user.length() == 0)) throw new Exception("User field required!");

		// Set LogonDialog config
    Env c = new Env();
		c.set("user",     user);

    // The passwordstore argument picks what is saved. 0 or absent saves no password, 1 saves it as
    // typed, and 2 saves it in the scrambled "!#" form that startup reads back. Any other value
    // also saves none.
    int storePassword = ClientUtil.getArguments().getInt("passwordstore", 0);
		if (storePassword == 1)
      c.set("password", password);
    else if (storePassword == 2) 
    {
      password = transmute(password, false);
      c.set("password", password);
    }
    // Saved before the license check, so the entered user is kept even if a later step fails.
    c.saveLocal(desktopId + ".logon.xml");

		// Update status
	  status.setStatusProgress(25);

    // Acquire license
    getLicense();

    // Initialize services
    initServices(user, password);

    // Create management utility
    MgtUtil.create();

    // Update status
    status.setStatusProgress(50);

    // Initialize root system moid
    initSystemRoot("no.dravivio.im.AXXTMN");
    MgtUtil.getInstance().setCurrentNe(null);

    // Update status
    status.setStatusProgress(75);

    // Start main application
    startDesktop(desktopId);

    // Update status
    status.setStatusProgress(100);
	}

	public boolean canLogon(Map props)
	{
    // Logon is allowed only once the user field has text; the password may be empty.
    return userField.getText().length() > 0;
  }
}
