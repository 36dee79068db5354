/*
 * Appends timestamped debug lines to a file, filtered by a bit mask of named categories.
 * setCategory parses names such as "COM,DB" into the mask, and each print or println checks the
 * mask before writing. The static syslog writes to a file named by the Env "Syslog" setting.
 * Commands added with addCommand are read back through getInfo.
 */
package no.dravivio.common;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class Debug {
    /**
     * Categories are bit flags combined with OR. OFF is 0 and ON is -1, which has every bit set.
     */
    public static final int OFF = 0;
    public static final int COM = 1;
    public static final int DB = 2;
    public static final int FUNC = 4;

    public static final int ON = -1;
    public static final int USER = 8;

    private String debugFile;
    private Vector categories = new Vector();
    private Vector commands = new Vector();
    private int category = OFF;
    private static String syslogFile = Env.getInstance().getString("Syslog");

    public Debug() {
  addCategory("OFF", OFF);
  addCategory("ON", ON);
  addCategory("COM", COM);
  addCategory("DB", DB);
  addCategory("FUNC", FUNC);
    }

    public Debug(String file) {
  this();
  setFile(file);
    }

    public void addCategory(String name, int val) {
  Category cat = new Category(name, val);
  categories.add(cat);
    }
    
    public void addCommand(DebugCommand command) {
	commands.add(command);
    }

    public void addCommands(DebugCommand[] commands) {
	for(int i = 0; i < commands.length; i++) {
	    addCommand(commands[i]);
	}
    }

    public void setCategory(String category) {
  // Names may be separated by commas, bars or spaces, and unknown names are ignored. The mask is
  // rebuilt from OFF on every call, so "COM DB" gives 1|2 = 3.
  StringTokenizer token = new StringTokenizer(category, ",| ");
  setCategory(OFF);
  while(token.hasMoreElements()) {
      String elem = token.nextToken();
      for(int i = 0; i < categories.size(); i++) {
    Category cat = (Category)categories.get(i);
    if(cat.name.equals(elem)) this.category |= cat.id;
      }
  }

    }

    public void setCategory(int category) {
  this.category = category;
    }

    public int getCategory() {
  return category;
    }

    public void println(int category, String msg) {
  // Writes only when the mask shares at least one bit with the given category.
  if((this.category & category) == OFF) return;
  append(debugFile, msg, true);
    }

    public void println(String msg) {
  // ~OFF has all bits set, so this writes whenever the mask is not OFF.
  if((category & ~OFF) == OFF) return;
  append(debugFile, msg, true);
    }
    public void print(int category, String msg) {
  if((this.category & category) == OFF) return;
  append(debugFile, msg, false);
    }

    private static String getDate() {
  DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  return date.format(new Date());
    }
    
    private static void append(String fileName, String msg, boolean newline) {
  try {
      // Opened in append mode and closed after each message, so every call reopens the file.
      FileWriter fp = new FileWriter(fileName, true);
      PrintWriter pw = new PrintWriter(fp);
      pw.write(getDate());
      pw.write(" ");      
      if (newline) 
                pw.println(msg);
            else
                pw.print(msg);
      pw.close();
  } catch(Exception e) {
      e.printStackTrace();
  }
    }

    public String getFile() {
  return debugFile;
    }

    public void setFile(String file) {
  debugFile = file;
    }

    public static void syslog(String msg) {
  // Falls back to a fixed file in the working directory when Env has no Syslog entry.
  if(syslogFile == null)
      syslogFile = "./AXXTMN.syslog";
  append(syslogFile, msg, true);
    }
    
    public Iterator getInfo() {
	return new Iterator() {
	    // Index of the next command to return; remove is not supported.
	    int num = 0;
	    public boolean hasNext() {
		return (num < commands.size());
	    }

	    public Object next() {
		synchronized(Debug.this) {
		    if(num < commands.size()) {
			return commands.get(num++);
		    }
		}
		throw new NoSuchElementException("Debug Command Iterator");
	    }

	    public void remove() {
		throw new UnsupportedOperationException();
	    }
	};
    }

	private class Category {
		String name;
		int id;
		public Category(String name, int id) {
		    this.name = name;
		    this.id = id;
		}
    }
}
