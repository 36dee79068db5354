package no.dravivio.common.lm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import no.dravivio.common.Globals;
import no.dravivio.common.build.BuildIdWrapper;

import org.apache.log4j.PropertyConfigurator;

/**
 * Commandline tool that offers basic License Management functionality like listing 
 * installed licenses and removing - & installing - licenses, as well as 'verifying' 
 * a .lic - file by reading its contents and attempting to decrypt it.
 */
public class LMTool {

    // arguments
    Properties props;
    // operation types
    private static final int INSTALL = 0;
    /**
     * Operation codes returned by determineOperation, which returns -1 when none applies.
     */
    private static final int EXPORT = 1;
    private static final int REMOVE = 2;
    private static final int PRINT = 3;
    private static final int EXAMINE = 4;

    /**
     * Prints the installed licenses to the given stream.
     */
    public void printLicenses(PrintStream ps) throws LicenseManagementException {
        ILM lm = getLm();
        List licList = lm.listLicenses();
        // The empty-list message always goes to System.err, not to the given stream.
        if (licList.isEmpty()) {
            System.err.println("No licenses installed!");
        } else {
            ps.println("Installed license(s):\n---");
            // print licens(es)
            Iterator iter = licList.iterator();
            while (iter.hasNext()) {
                License lic = (License) iter.next();
                ps.println(" - " + lic.toString());
                ps.println("   " + lic.getSignature());
            }
            if (1 == licList.size()) {
                ps.println("---\nOne license installed.");
            } else {
                ps.println("---\nA total of " + licList.size() + " licenses is installed.");
            }
        }
    }

    /**
     * Installs the licenses contained in the given file.
     * @throws LicenseManagementException if the file does not exist or cannot be installed
     */
    public boolean installLicenseFile(File licFile) throws LicenseManagementException {
        boolean rc = false;
        // A missing file throws; a false return means the manager declined the file.
        if (licFile.exists()) {
            ILM lm = getLm();
            rc = lm.addLicenses(licFile);
        } else {
            throw new LicenseManagementException("No such file: " + licFile);
        }
        
        return rc;
    }

    /**
     * @return the license manager in use
     * @throws LicenseManagementException if it cannot be obtained
     */
    private ILM getLm() throws LicenseManagementException {
        // Every operation goes through the SimpleLM singleton.
        return SimpleLM.getInstance();
    }

    /**
     * Not implemented.
     */
    public void exportLicenses(File destination) throws LicenseManagementException {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Removes the license(s) for the given feature.
     * @throws LicenseManagementException if the removal fails
     */
    public void removeLicense(String feature) throws LicenseManagementException {
        ILM lm = getLm();
        System.out.println("Attempting to remove license for " + feature);
        lm.removeLicense(feature);
        System.out.println("Complete");
    }

    /**
     * -i, -r and -s take one value and -e takes two; -p takes none. Unknown tokens are warned
     * about and skipped, and a repeated option keeps its last value. Option tokens are trimmed,
     * their values are not.
     */
    private static Properties processArgs(String[] args) throws IllegalArgumentException {
        Properties rc = new Properties();
        for (int i = 0; i < args.length; i++) {
            String string = args[i].trim();
            if ("-i".equals(string)
                    || "-e".equals(string)
                    || "-r".equals(string)
                    || "-s".equals(string)) {
                
                // fetch the arg for this option
                i++;
                // Also guards the bounds, so an option as the last token fails here instead of
                // indexing past the array.
                if (i >= args.length || null == args[i]) {
                    throw new IllegalArgumentException("Option '" + string 
                            + "' takes an argument!");
                } else {
                    rc.setProperty(string, args[i]);
                    
                    // these options take _two_ arguments
                    if ("-e".equals(string)) {
                        i++;
                        if (i >= args.length || null == args[i]) {
                            throw new IllegalArgumentException("Option '" + string 
                                    + "' takes two arguments!");
                        } else {
                            // The second -e value is stored under the key "-e-fn".
                            rc.setProperty(string + "-fn", args[i]);
                        }
                    }
                }
            } else if ("-p".equals(string)) {
                // Only the key's presence matters, since determineOperation uses containsKey; the
                // value is never read.
                rc.setProperty(string, "gabba");
            } else {
                System.err.println("WARNING: Unrecognised argument: " + string);
            }
        }
        
        return rc;
    }

    /**
     * Configures log4j properties. 
     * Tries to read from the Globals.defaultLoggingPropsFile; if not successful,
     * falls back to a console appender at INFO level.
     */
    private static void configureLog4J() {
        String fn = Globals.defaultLoggingPropsFile;
        File f = new File(fn);
        // The file must exist, be readable and be a regular file; otherwise console logging at
        // INFO is used.
        if (f.exists() && f.canRead() && f.isFile()) {
            PropertyConfigurator.configure(fn);
        } else {
            Properties props = new Properties();
            props.setProperty("log4j.rootCategory", "INFO, axx");
            props.setProperty("log4j.appender.axx", "org.apache.log4j.ConsoleAppender");
            props.setProperty("log4j.appender.axx.layout", "org.apache.log4j.PatternLayout");
            // Output is date, level padded to 7, category, NDC, then message.
            props.setProperty("log4j.appender.axx.layout.ConversionPattern", "%d %-7p %c %x - %m%n" );
        
            PropertyConfigurator.configure(props);      
        }
    }
        
    /**
     * @param args the command line options, see {@link #usage()}
     */
    public static void main(String[] args) {
        configureLog4J();
        System.out.println("LMTool AXXTMN build " 
                + BuildIdWrapper.getBuildId() 
                + " at " + BuildIdWrapper.getBuildDate());

        // With no arguments only usage is printed; an IllegalArgumentException from processArgs
        // leaves main uncaught.
        if (0 < args.length) {
            Properties pargs = processArgs(args);
            LMTool tool = new LMTool(pargs);
            try {
                tool.action();
            } catch (LicenseManagementException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println(usage());
        }

    }

    /**
     * @param pargs the parsed command line options
     */
    public LMTool(Properties pargs) {
        props = pargs;
    }

    /**
     * Performs the operation selected by the command line options.
     */
    public void action() throws LicenseManagementException {
        // When several options are given, determineOperation decides which single one runs.
        switch (determineOperation()) {
            case INSTALL:
                // install license - -i
                installLicense();
                break;
            case EXPORT:
                // export license - -e
                exportLicense();
                break;
            case REMOVE:
                // remove license - -r
                removeLicense();
                break;
            case PRINT:
                // print license(s) - -p
                printLicenses(System.out);
                break;
            case EXAMINE:
                examineLicense();
                break;
            // Reached when no recognised option was parsed, for example only unknown tokens.
            default:
                System.err.println("Un-recognized args: " + props);
                break;
        }
    }

    /**
     * Of great aid to those which do not have direct access to the ILM. <br/>
     * This method accepts a licenseFile and will attempt to decrypt it, then
     * creating descriptions of each license in the file.
     * @param licenseFile the name of the licensefile to analyze.
     * @return a list describing each individual license in the file
     */
    public static LicenseInfoList describeLicenseFile(String licenseFile) throws LicenseManagementException {
        LicenseInfoList rc = null;

        // Existence and readability are checked up front so these failures get specific messages.
        File f = new File(licenseFile);
        if (!f.exists()) {
            throw new LicenseManagementException("No such license file: " + licenseFile);
        } else if (!f.canRead()) {
            throw new LicenseManagementException("Cannot read file: " + licenseFile);
        }
        // have a temporary LMTool instance - license examination-context
        Properties p = new Properties();
        p.setProperty("-s", licenseFile);
        // This temporary instance exists only to call readKey.
        LMTool tool = new LMTool(p);
        
        byte[] encrypted = tool.readKey(f);
        try {
            byte[] decrypted = encrypted;
            decrypted = LicensingEngine.decrypt(encrypted);
            LicenseInfoList _inf = LicensingEngine.describeLicenses(decrypted);
            // Each entry is wrapped in a LicenseInfoHolder.
            rc = new LicenseInfoListHolder(_inf);
        } catch (Exception e) {
            // any failure while decrypting or describing is reported
            // as a LicenseManagementException
            if (e instanceof LicenseManagementException) {
                // Rethrown as is to avoid wrapping a LicenseManagementException inside another.
                throw (LicenseManagementException) e;
            } else {
                throw new LicenseManagementException(e);
            }
        }
        
        return rc;
    }
    
    /**
     * Prints information on the license located in a file on the filesystem.
     * @throws LicenseManagementException
     */
    private void examineLicense() 
        throws LicenseManagementException {

        // processArgs stored this value when -s was given, and EXAMINE is only chosen when -s is
        // present.
        String licFile = props.getProperty("-s");
        
        try {
            LicenseInfoList ll = describeLicenseFile(licFile);
            // if test succeeded, print info.

            System.out.println("File     : " + licFile
                    + " (" + ll.size() + " licenses)");

            Iterator it = ll.iterator();
            int n = 1;
            while (it.hasNext()) {
                LicenseInfo l = (LicenseInfo) it.next();

                System.out.println("## " + n);
                System.out.println(" | " + l.toString());
                System.out.println(" | " + l.getSignature());
                n++;
            }


        } catch (Exception e) {
            // any failure is reported as a LicenseManagementException
            if (e instanceof LicenseManagementException) {
                throw (LicenseManagementException) e;
            } else {
                throw new LicenseManagementException(e);
            }
        }
    }

    /**
     * Reads encrypted key contents.
     * @param f the file from which to read the contents.
     * @return the key contents
     * @throws LicenseManagementException for a variety of IO-related reasons.
     */
    private byte[] readKey(File f)
    throws LicenseManagementException {
        // The buffer is sized to the file length at the time of the call.
        byte[] rc = new byte[(int) f.length()];
        FileInputStream fis;
        try {
            fis = new FileInputStream(f);
            fis.read(rc);
            fis.close();
        } catch (Exception e) {
            throw new LicenseManagementException(e);
        }
        return rc;
    }

    private void removeLicense() throws LicenseManagementException {

        String licNo = props.getProperty("-r");
        // processArgs always stores a value with -r, so null means the tool was built from other
        // Properties.
        if (null != licNo) {
            removeLicense(licNo);
        } else {
            // shouldn't happen
            throw new RuntimeException("Argument was missing for '-r' option.");
        }
    }

    private void exportLicense() throws LicenseManagementException {
        String licNo = props.getProperty("-e");
        if (null != licNo) {
            File file = new File(licNo);
            // Export refuses an existing path, so an existing file is never overwritten.
            if (!file.exists()) {
                exportLicenses(file);
            } else {
                throw new LicenseManagementException("Failed to export license(s).", 
                        new FileNotFoundException(licNo));
            }
        } else {
            // shouldn't happen
            throw new RuntimeException("Argument to '-e' was  null in " 
                    + "LMTool.exportLicense()");
        }
    }

    private void installLicense() throws LicenseManagementException {
        // Present because determineOperation only picks INSTALL when -i is set.
        String licFile = props.getProperty("-i");
        File f = new File(licFile);
        if (!installLicenseFile(f)) {
            throw new LicenseManagementException("Failed to install license.");
        }
    }

    private int determineOperation() {
        // Checked in the order -i, -e, -r, -p, -s, and the first present wins; for example "-p -i
        // x" installs.
        int rc = -1;
        if (props.containsKey("-i")) {
            rc = INSTALL;
        } else if (props.containsKey("-e")) {
            rc = EXPORT;
        } else if (props.containsKey("-r")) {
            rc = REMOVE;
        } else if (props.containsKey("-p")) {
            rc = PRINT;
        } else if (props.containsKey("-s")) {
            rc = EXAMINE;
        } 
        return rc;
    }
    
    public static String usage() {
        String rc = "usage: java -jar lmtool.jar " 
            + "<-i [fn] | -e [id] [fn] | -r [id] | -p | -s [fn]>\n" 
            + "Where: \"-i [fn]\"      installs a license stored in the file named [fn]\n"
            + "       \"-e [id] [fn]\" exports the license for the feature [id] to the file [fn]\n"
            + "       \"-r [id]\"      removes the license for the feauter [id]\n"
            + "       \"-p\"           prints out the installed licenses\n"
            + "       \"-s [fn]\"      prints the information regarding the license in the file [fn]";
        return rc;
    }
}
