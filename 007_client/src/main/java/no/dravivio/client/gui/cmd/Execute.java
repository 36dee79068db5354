package no.dravivio.client.gui.cmd;

import java.io.File;
import java.util.StringTokenizer;

import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.gui.DefaultContextStore;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.ContextStore;
import no.dravivio.common.Env;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.val.AxxString;

/**
 * Execute options see {@link Execute#execute}
 */
public class Execute extends AxxAction{
    /**
     * Lookup order: the user config by this name, then the file under the startup id's folder,
     * then the file directly under the config root.
     */
    private static String   configFile = "ExternalApplications.xml";
    private static String   startupConfigFile = ClientUtil.configRoot+ClientUtil.startupId+"/"+configFile;
    private static String   rootConfigFile = ClientUtil.configRoot+configFile;
    private Env             config;

    /**
     * Default constructor.
     */
    public Execute() {
        super( "Execute", "Execute", "Note.gif", "Execute an external application", "", 'X' );
    }

    /**
     * Open a file just as it was double-clicked.
     * Several possibilities:
     * 1) By direct filename
     * 2) By name of the application (in the environment)
     *
     * @param params ExecuteParam with command information
     * @return Standard result object
     * @see    AxxParam, AxxResult
     */
    public AxxResult execute(AxxParam params) {
        // If the params are missing or not an ExecuteParam, nothing is run and OK is returned.
        Exception   exception = null;
        Process     process  = null;
        String      errorString = null;

        if ( params != null && params instanceof ExecuteParam ) {

            ExecuteParam p        = (ExecuteParam)params;
            String filename       = p.fileName.value();
            String id             = p.id.value();
            String dir            = p.dir.value();
            String pStr           = p.params.value();

            // look up the application by id in the configuration
            if(id!=null){
                // The loaded config is kept in this instance, so the files are read at most once,
                // after the first successful load.
                if(config==null){
                    // get the config
                    config = UserMgtUtil.getInstance().getUserConfig(configFile,null);
                    if(config==null){
                        // no user config try to see if there is a vendor config
                        File f = new File(startupConfigFile);
                        ResourceRepository rr = ResourceRepository.getInstance();
                        if(rr.exists(f)){
                            config=new Env(startupConfigFile,false);
                        }else{
                            f=new File(rootConfigFile);
                            if(rr.exists(f)){
                                config=new Env(rootConfigFile,false);
                            }
                        }
                    }
                }

                if(config==null){
                    errorString="Unable to run application.\nConfiguration for external applications was not found.";
                }

                // make sure there is a config env if there is no errors
                if(config!=null){
                    // config exists
                    Env cf = config.getEnv("ExternalApplications."+id);
                    if(cf!=null){
                        // found
                        filename=cf.getString("file");
                        // see if the params are set in the config
                        String pa = cf.getString("params");
                        // if it was set, replace the local variable
                        if(pa!=null) pStr=pa;

                    }else{
                        // config did not contain the id
                        errorString="Unknown external application id: "+id;
                    }
                }
            }else{
                // this is should be a 'normal' execute call as it was before
                // use the file name as id
                id=filename;
            }

            String[] args = null;
            if (pStr != null) {
                args = new String[1];
                args[0] = pStr;
                // Params are appended to the command line as one string, and every branch below
                // uses the combined string.
                filename = filename + " " + pStr;
            }

            if ( errorString == null && filename != null ) {
                // With a directory, the whole line goes to exec unchanged, so context references
                // are not resolved on this path.
                if ( dir != null ) {
                    File directory = new File( dir );
                    if ( directory.exists() ) {
                        try{
                            process = Runtime.getRuntime().exec(filename, null, new File(dir));
                        }catch(Exception ex){
                            exception = ex;
                        }
                    } else {
                        errorString = "Directory does not exist: "+dir;
                    }
                } else {
                    ContextStore context = new DefaultContextStore();
                    // Each whitespace-separated token is resolved on its own. For example,
                    // "app.exe a b" gives three entries, and the resolved line is only rebuilt for
                    // the debug output.
                    String[] cmdarray = tokenize(filename);
                    StringBuffer resolved = new StringBuffer();
                    for (int i = 0; i < cmdarray.length; i++) {
                        cmdarray[i] = CommandManager.resolveContext(cmdarray[i],context);
                        if (i > 0) resolved.append(' ');
                        resolved.append(cmdarray[i]);
                    }
                    filename = resolved.toString();
                    appContext.debug("Executing: " + filename);
                    try{
                        process = Runtime.getRuntime().exec(cmdarray);
                    }catch(Exception ex){
                        exception=ex;
                    }
                }
                // Any exec failure leaves process null, which becomes the message the user sees.
                if(process==null && errorString==null){
                    errorString="Unable to run external application\n"+id;
                }
            }

        }
        // Every error is logged, shown in a dialog and returned. The exception is attached to the
        // log entry only when there is one.
        if (errorString != null || exception != null) {
            if(exception!=null){
                appContext.error(errorString,exception);
            }else{
                appContext.error(errorString);
            }
            appContext.showErrorDialog(errorString);
            return AxxResult.error(errorString);
        }
        return OK;
    }

    /**
     * Splits on whitespace only. An argument containing spaces ends up as several tokens.
     */
    private static String[] tokenize(String command) {
        StringTokenizer st = new StringTokenizer(command);
        String[] tokens = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++) {
            tokens[i] = st.nextToken();
        }
        return tokens;
    }

    /**
     * The execute object parameter definition.
     * @see AxxParam
     */
    public static class ExecuteParam extends AxxParam {
        public AxxString fileName    = AxxString.create(null,null,"File to execute");
        public AxxString id          = AxxString.create(null,null,"Id from ExternalApplications to execute");
        public AxxString dir         = AxxString.create(null,null,"Root directory to use");
        public AxxString params      = AxxString.create(null,null,"Parameters to pass to executable");
    }
}
