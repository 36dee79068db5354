/*
 * Installer action that appends an AxxCraft_Home entry, holding the escaped user install
 * directory, to the file named by the CRAFT_CONFIG_FILE environment variable. Quotes are stripped
 * from that name first, and nothing is written when the variable is empty.
 */
package no.dravivio.common.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class IAWriteInstallDir extends CustomCodeAction {
	public void install(InstallerProxy ip) throws InstallException {
		String name = ip.substitute("$USER_INSTALL_DIR$");
		// Escape ':' and backslashes in the path
		StringBuffer buffer= new StringBuffer();
		// Each ':' and backslash gets a backslash in front, so C:\app becomes C\:\\app.
		for (int i= 0; i < name.length(); i++) {
			char c= name.charAt(i);
			if ((c == ':') || (c == '\\'))
				buffer.append('\\');
			buffer.append(c);
		}
		System.out.println(buffer);
		
		String writeDest = ip.substitute("$lax.nl.env.CRAFT_CONFIG_FILE$");
		if ((writeDest != null) && (writeDest.length() > 0)) {
			writeDest = IASetCECInstallDir.removeQuotes(writeDest);
			System.out.println("IAWriteInstallDir: write to->" + writeDest);
			File f = new File(writeDest);
			try {
				boolean exist = f.exists();
				// The file is opened in append mode. When it already existed, a newline is printed
				// first so the entry starts on its own line.
				FileOutputStream os = new FileOutputStream(writeDest,true);
				PrintStream ps = new PrintStream(os);
				if (exist) ps.println();
				ps.print("AxxCraft_Home=" + buffer);
				ps.close();
			}
			catch (Exception e) {
				e.printStackTrace(System.out);
				// Any failure while opening or writing is printed to standard output and rethrown
				// as NonfatalInstallException naming the target file.
				throw new NonfatalInstallException("File not found:" + writeDest);
			}
		}
		
	}
	
	public void uninstall(UninstallerProxy uip)throws InstallException {
	}
    
	public String getInstallStatusMessage(){
		return null;
	}
    
	public String getUninstallStatusMessage(){
		return null;
	}
}
