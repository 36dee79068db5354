package no.dravivio.im.common.notifgw;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.util.AlarmTransformer;
import no.dravivio.im.util.EventTransformer;
import no.dravivio.im.util.NotifTransformer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 * This module encapsulates a notification gateway command to be executed. The notification
 * value is passed to the command in one of these ways :
 * 1) inline. In this case the command line must contain %VALUE%.
 * 2) output to a file "somefile.txt".In this case the command line must contain %FILE:somefile.txt%.
 * 3) output to a temporarly file. In this case the command must contain %FILE% in order to
 *    insert the name of dynamically generated temp file into the command execution string before
 *    it is executed.
 */
public class Command implements NotificationFilter
{
    private MOID                configID               = null;
    private boolean             enabled                = false;
    private NotificationFilter  alarmFilter            = null;
    private NotificationFilter  eventFilter            = null;
    private String              executeableCommand     = "";
    private File                workingDirectory       = null;
    private AxxEnum             parameterFormat        = null;
    private boolean             blockAlarms            = false;
    private boolean             blockEvents            = false;
    /**
     * Static, so these transformers are shared by every Command instance.
     */
    private final static NotifTransformer alarmTrans      = new AlarmTransformer(1);
    private final static NotifTransformer eventTrans      = new EventTransformer(1);
    private final static String File_Output             = "%FILE:";
    private final static String Temp_File_Output        = "%FILE%";
    private final static String ParameterValue          = "%VALUE%";
    private final static String Param_Escape            = "%";
    /**
     * Counts executions since creation or the last configuration update. Zero triggers logging of
     * the expanded command.
     */
    private int                 numberOfTimesExecuted  = 0;
    
   
    /**
     * Initializes the command object by associating the command with notification gateway configuration
     * This is done by specifying the MOID of the NotificationGW config object.
     * @param configID this is the config which configures the notification gateway
     */
    public Command(MOID configID)
    {
        this.configID = configID;
    }
    
    
    /**
     * @return Returns the numberOfTimesExecuted.
     */
    public int getNumberOfTimesExecuted()
    {
        return this.numberOfTimesExecuted;
    }

    /**
     * @param numberOfTimesExecuted The numberOfTimesExecuted to set.
     */
    public void setNumberOfTimesExecuted(int numberOfTimesExecuted)
    {
        this.numberOfTimesExecuted = numberOfTimesExecuted;
    }

    /**
     * @return Returns the blockAlarms.
     */
    public boolean isBlockAlarms()
    {
        return blockAlarms;
    }

    /**
     * @param blockAlarms The blockAlarms to set.
     */
    public void setBlockAlarms(boolean blockAlarms)
    {
        this.blockAlarms = blockAlarms;
    }

    /**
     * @return Returns the blockEvents.
     */
    public boolean isBlockEvents()
    {
        return blockEvents;
    }

    /**
     * @param blockEvents The blockEvents to set.
     */
    public void setBlockEvents(boolean blockEvents)
    {
        this.blockEvents = blockEvents;
    }

    public void execute(Notification notif) throws Exception
    {
        // The message is written at info level but only when debug is enabled.
        if ( NotificationGw.log.isDebugEnabled() )
            NotificationGw.log.info(toString() + " is going to be executed...");
                            
        String paramVal = null;
        // parameter format 0 is CSV, 1 is XML; type id 7 is an alarm
        if ( parameterFormat.value() == 0 )
        {
          paramVal = (notif.getTypeId()==AlarmNotification.TYPE_ID) ? alarmTrans.toCsvString(notif)
                      : eventTrans.toCsvString(notif);
        }
        else if ( parameterFormat.value() == 1 )
        {
          paramVal = (notif.getTypeId()==AlarmNotification.TYPE_ID) ? alarmTrans.toXMLString(notif, false)
                      : eventTrans.toXMLString(notif, false);
        }
        
        // Tokens are split on whitespace, so each placeholder must sit inside one token. A
        // substituted value stays a single argument even if it contains spaces. For example,
        // "notify %VALUE%" yields two arguments, the second being the whole CSV line.
        StringTokenizer st = new StringTokenizer(executeableCommand);
        String[] cmdArray = new String[st.countTokens()];
        StringBuffer cmd = new StringBuffer();
        for (int i = 0; i < cmdArray.length; i++)
        {
            String arg = st.nextToken();
            // generate file output if necessary. File is passed in as a parameter % FILE:/tmp/log.txt%
            arg = generateFile(arg, paramVal, workingDirectory);
            // generate a temp file output if necessary. File is passed in as a parameter % FILE%
            arg = generateTempFile(arg, paramVal, workingDirectory);
            // generate parameter value if necessary
            arg = generateParamValue(arg, paramVal, workingDirectory);
            cmdArray[i] = arg;
            if (i > 0)
                cmd.append(' ');
            cmd.append(arg);
        }
        
        // only print the command if it is the first time it is executed
        if (getNumberOfTimesExecuted() == 0)
          NotificationGw.log.info("Executing command : " + cmd);
       
        long start = System.currentTimeMillis();
        // A command line starting with "%" is expanded (any %FILE% files are still written and the
        // count still rises) but no process is started.
        if ( !executeableCommand.startsWith(Param_Escape))
        {
            // exec does not wait for the process, so the time logged below covers only launching
            // it.
            Runtime.getRuntime().exec(cmdArray, null, workingDirectory);
        }
        if ( NotificationGw.log.isDebugEnabled() )
            NotificationGw.log.info(toString() + " executed in " + (System.currentTimeMillis()-start) + " ms");
        // Reached only when nothing above threw, so a failed run leaves the count unchanged.
        setNumberOfTimesExecuted(getNumberOfTimesExecuted() + 1);
    }
    
    /**
     * Substitutes all instances of %VALUE% in cmd by paramValue
     * @param paramValue the value which will substitute %VALUE%
     */
    private static String generateParamValue(String cmd, String paramValue, File workingDir)
    {
        // Each pass replaces the next %VALUE%, searching only after the inserted value.
        int startIdx = cmd.indexOf(ParameterValue);
        while (startIdx != -1) 
        {
           StringBuffer sb = new StringBuffer(cmd);
           sb.replace(startIdx, startIdx + ParameterValue.length(), paramValue);
           cmd = sb.toString();
           startIdx = cmd.indexOf(ParameterValue, startIdx + paramValue.length());
        }
        return cmd;
    }
    
    /**
     * Replaces all instances of %FILE:xyz.txt% by a file where content will be the value
     * @param paramValue the value which will substitute the file content
     */
    private String generateFile(String cmd, String paramValue, File workingDir) throws IOException
    {
        int fileStartIdx = cmd.indexOf(File_Output);
        while (fileStartIdx != -1)
        {
            StringBuffer sb = new StringBuffer(cmd);
            // The name must be closed by a "%". Without it fileEndIdx is -1 and substring throws.
            int fileEndIdx   = sb.indexOf("%", fileStartIdx + File_Output.length());
            String fileName = sb.substring(fileStartIdx + File_Output.length(), fileEndIdx);
            // A relative name resolves against the JVM's current directory, not workingDirectory.
            File file = new File(fileName);
            file.deleteOnExit();
            
            fileName = file.getCanonicalPath();
            // Replaces the whole "%FILE:name%" token, closing "%" included, with the canonical
            // path.
            sb.replace(fileStartIdx, fileEndIdx + 1, fileName );
            cmd = sb.toString();

            // Opened in append mode, so every execution adds another line to the same file until
            // the JVM exits.
            PrintWriter writer = new PrintWriter(new FileWriter(file, true));
            writer.println(paramValue);
            writer.close();
            fileStartIdx = cmd.indexOf(File_Output);
        }
        return cmd;        
    }
    
    private String generateTempFile(String cmd, String paramValue, File workingDir) throws IOException {
        int startIdx = cmd.indexOf(Temp_File_Output);
        while (startIdx != -1) {
            // Creates a new file for every %FILE% occurrence. It goes in workingDirectory, or the
            // system temp directory when that is null. The default ".tmp" suffix applies.
            File tmpFile = File.createTempFile("ngw", null, workingDirectory);
            PrintWriter writer = new PrintWriter(
                                                 new FileWriter(tmpFile, false));
            writer.println(paramValue);
            writer.close();
            // Files are only removed at JVM exit, so one accumulates per execution until then.
            tmpFile.deleteOnExit(); // deletes the temp file after JVM shutdown            
            String path = tmpFile.getCanonicalPath();
            cmd = replace(cmd, Temp_File_Output, path);
            startIdx = cmd.indexOf(Temp_File_Output);
        }
        return cmd;
    }


    /**
     * Replaces subStr with newSubStr in str. The first occurrence of subStr is replaced
     * @param str    The original string
     * @param subStr This substring will be replaced in str
     * @param newSubStr This string replaces subStr within str
     */
    private static String replace(String str, String subStr, String newSubStr)
    {
        String res      = str;
        
        int startIdx = str.indexOf(subStr);
        // When subStr is absent, str is returned unchanged.
        if ( startIdx != -1 )
        {
            StringBuffer sb = new StringBuffer(str);
            sb.replace(startIdx, startIdx + subStr.length(), newSubStr );
            res = sb.toString();
        }
        return res;
    }
    
    public String toString()
    {
        return "Command[executeableCommand=" + executeableCommand + "]";
    }

    /**
     * Implements the 'NotificationFilter' interface
     */
    public boolean match(Notification notification)
    {
        boolean res = false;
        
        // type id 7 is an alarm, 9 is an event
        if (notification.getTypeId() == AlarmNotification.TYPE_ID)
        {
        	// A blocked type returns false without consulting its filter. Otherwise the matching
        	// filter must already be set.
        	if (! isBlockAlarms())
        		res = alarmFilter.match(notification);
        }
        else if (notification.getTypeId() == EventNotification.TYPE_ID)
        {
        	if (! isBlockEvents())
        		res = eventFilter.match(notification);
        }
            
        return res;
    }
    
    /**
     * @param alarmFilter   The alarmFilter to set.
     */
    public void setAlarmFilter(NotificationFilter alarmFilter)
    {
        this.alarmFilter = alarmFilter;
    }
    
    /**
     * @return  Returns the enabled.
     */
    public boolean isEnabled()
    {
        return enabled;
    }
    /**
     * @param   enabled The enabled to set.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    /**
     * @param eventFilter   The eventFilter to set.
     */
    public void setEventFilter(NotificationFilter eventFilter)
    {
        this.eventFilter = eventFilter;
    }
    /**
     * @param executeableCommand    The executeableCommand to set.
     */
    public void setExecuteableCommand(String executeableCommand)
    {
        this.executeableCommand = executeableCommand;
    }
    /**
     * @param parameterFormat   The parameterFormat to set.
     */
    public void setParameterFormat(AxxEnum parameterFormat)
    {
        this.parameterFormat = parameterFormat;
    }
    /**
     * 
     * @param workingDirectory  The workingDirectory to set.
     */
    public void setWorkingDirectory(File workingDirectory)
    {
        this.workingDirectory = workingDirectory;
    }
}
