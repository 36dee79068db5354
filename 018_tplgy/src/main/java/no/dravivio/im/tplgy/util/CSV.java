package no.dravivio.im.tplgy.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.build.BuildIdWrapper;
import no.dravivio.common.build.Release;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.FastArrayList;

//---------------------------------------------------------------------------
/**
 * A set of methods to perform Comma Separated Values read/write
 * operations.
 *
 */
public class CSV {
    // LOGGER    
    private static Logger log = Logger.getLogger();

    /** return code - channel count from CSV file */
    public static final String RC_CHANNELCOUNT = "channelCount";
    
    /** return code - list from CSV file */
    public static final Object RC_LIST = "list";

	
    /**
     * Reap the endpoint data and create a CSV file which can be loaded 
     * into Excel or otherwise investigated.
     * @param channelCount the number of channels used for this end-to-end run
     * @param sequence the endpoints on the path
     * @param complete the data gathered for each endpoint - 
     * each MOID has an array of SPCBKLM pairs associated with it
     * @return the file produced or null if there was an error
     */
    public static File e2eToCsv(int channelCount, List sequence, Map complete) {
    	// The file goes under ../log, relative to the working directory. The millisecond timestamp
    	// keeps names distinct and shares the prefix that the cleanup filter below matches.
    	File file = new File("../log/E2E-wan-to-wan-"+System.currentTimeMillis()+".csv");
        
        try {
            FileOutputStream fos = new FileOutputStream(file);
            PrintStream ps = new PrintStream(fos, true);
            // These seven header lines plus the port line below are the eight lines csvToE2e skips
            // before the MOID row. Adding or removing one shifts reading.
            ps.println("Time:;"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

            String app = ApplicationRunner.getCurrentProfile().getName();
            ps.println("Profile name:;"+app);
            Release r = Release.getInstance(app);
            ps.println("Release:;"+r.getRelease(app));
            ps.println("ICS:;"+r.getIcs(app));
            ps.println("Build date:;"+BuildIdWrapper.getBuildDate());
            ps.println("Build Id:;"+BuildIdWrapper.getBuildId());
            ps.println("channelCount:;"+channelCount);

            List moids = new ArrayList();
            List arrays = new ArrayList();
            int max = 0;
            
        	for (Iterator it = sequence.iterator();it.hasNext();) {
        		MOID m = (MOID)it.next();
        		moids.add(m);
        		
        		ps.print("TODO: Improve this: "+m.getObjectId());
                ps.print("/");
                ps.print(m.getObjectId());
                // Each endpoint spans two columns, one per pair member. Endpoints are therefore
                // separated by ';;' and the row ends with a single ';'.
                if (!it.hasNext()) {
                	ps.println(";");
                }
                else {
                    ps.print(";;");
                }
                
                // complete needs an array for every MOID in sequence, or pts.length throws
                // NullPointerException. max ends as the longest array, which is the number of data
                // rows.
                SPCBKLM [][] pts = (SPCBKLM[][]) complete.get(m);
                arrays.add(pts);
                
                if (max < pts.length) {
                	max = pts.length;
                }
        	}
        	
        	//put MOIDs
        	for (Iterator iter = moids.iterator();iter.hasNext();) {
        		MOID m = (MOID)iter.next();
        		ps.print(m.toString());
        		
        		if (iter.hasNext()) {
        			ps.print(";;");
        		}
        		else {
        			ps.println(";");
        		}
        	}
        	      	
            //put points, one row per index
        	for (int i = 0;i < max;i++) {
        		for (ListIterator ait = arrays.listIterator();ait.hasNext();) {
        			// Arrays at even positions print [0] then [1]; arrays at odd positions print
        			// [1] then [0].
        			boolean isA = (ait.nextIndex() % 2 == 0);
        			SPCBKLM [][] pts = (SPCBKLM [][])ait.next();
        			
        			if (i < pts.length) {
        				if (isA) {
        					ps.print(pts[i][0]+";");
        					ps.print((null == pts[i][1]?"":pts[i][1].toString())+";");
        				}
        				else {
        					ps.print((null == pts[i][1]?"":pts[i][1].toString())+";");
        					ps.print(pts[i][0]+";");
        				}
        			}
        			else {
        				// An exhausted array gets two empty fields so later columns stay aligned.
        				// csvToE2e reads these as nulls and drops rows where both are empty.
        				ps.print(";;");
        			}
        			if (!ait.hasNext()) {
        				ps.println();
        		}
        		
        	}}
        	
        	ps.flush();
            ps.close();
            fos.close();
            
            File [] csvs = file.getParentFile().listFiles(new FilenameFilter(){
				public boolean accept(File dir, String name) {
					return name.startsWith("E2E-wan-to-wan-") && name.endsWith(".csv");
				}});
            // Sorting newest first happens only with more than ten files. The loop below then
            // deletes every file from index 10 on, the oldest ones, and with ten or fewer it does
            // nothing.
            if (10 < csvs.length) {
            	Arrays.sort(csvs, new Comparator(){
					public int compare(Object o1, Object o2) {
						File f1 = (File)o1;
						File f2 = (File)o2;
						
						int rc = 0;
						if (f1.lastModified() > f2.lastModified()) {
							rc = -1;
						}
						else if (f1.lastModified() < f2.lastModified()) {
							rc = 1;
						}
						
						return rc;
					}});
            }
            for (int i = 10;i < csvs.length;i++) {
            	log.info("Deleting "+csvs[i]+" -- only keeping 10 of end-to-end CSV debug files.");
            	csvs[i].delete();
            }
        }
        catch (IOException e) {
            log.error("Failed to write CSV file: "+file, e);
            // PrintStream does not throw on print, so this catches failures to open or close the
            // file. The caller then gets null.
            file = null;
        }

        return file;
    }

    
    /**
     * Read CSV generated from {@link #e2eToCsv(int,List,Map)} and return 
     * 
     * @param path the path of the CSV file
     * @param portMoids a <code>List<MOID></code> to populate with the ports 
     * that have been read from file
     * @return a Map with the following attributes:
     * <ul>
     * <li>{@link #RC_CHANNELCOUNT}: an Integer value denoting the channelCount
     * <li>{@link #RC_LIST}: a List containing a <code>SPCBKLM[][]</code> record
     * for each pair of columns. Empty field values are interpreted as null
     * values, and rows where both values are null are removed.
     * </ul>
     * @throws IOException
     */
    public static Map csvToE2e(String path, List portMoids) throws IOException {
    	List list = new FastArrayList();
        Map rc = new HashMap();

        BufferedReader br = openFile(path);
        int i = 0;
        String s = null;

        //Read header
        do {
        	// Reads at most eight lines, the header e2eToCsv writes, and stops early at end of
        	// file.
        	s = br.readLine();
        	
        	if (null == s) {
        		break;
        	}
        	
        	//Capture channel count
        	if (s.startsWith(RC_CHANNELCOUNT)) {
            	// Keeps the text between the first and the second ';'. For example,
            	// 'channelCount:;4;' gives 4. A non-numeric value throws NumberFormatException.
            	int channelCount = -1;
            	s = s.substring(s.indexOf(';')+1);
            	if (-1 < s.indexOf(';')) {
            		s = s.substring(0, s.indexOf(';'));
            	}
            	channelCount = Integer.parseInt(s);
            	rc.put(RC_CHANNELCOUNT, new Integer(channelCount));
        	}
        	
        	i++;
        }while (null != s && i < 8);
        
        //Read MOIDS - MOIDs are put in the passed list in the order they are found
        portMoids.addAll(readMoids(br));

        List line = null; //line = points for each column of a row
        List points = new FastArrayList(); //points = list of column point lists
        
        //Read lines and fill in the points; empty strings become null
        do {
        	line = readLine(br);
        	
        	// Field j of each row is appended to column j. A row with more fields opens new
        	// columns, and those lack entries for earlier rows.
        	for (int j = 0;null != line && j < line.size();j++) {
        		String _s = (String)line.get(j);
        		
        		List ptArr = null; //ptArr = points for one column
        		if (j < points.size()) {
        			ptArr = (List)points.get(j);
        		}
        		else {
        			ptArr = new FastArrayList(); 
        			points.add(j, ptArr);
        		}
        		
        		ptArr.add((0 < _s.length()?new SPCBKLM(_s):(SPCBKLM)null)); //Add the point to the column point array
        	}
        }while (null != line);
        br.close();
        
        //Reformat data as arrays
        // even records = A-side
        // odd records = Z-side
        List doubleNulls = null;
        // Finally, prune all AZ-SPCBKLM pairs that are both empty
        for (int k = 0;k+1 < points.size();k+=2) {
        	// Columns k and k+1 become [0] and [1], and an odd last column is ignored. For
        	// example, 5 columns yield two arrays.
        	doubleNulls = new FastArrayList();
        	List l = (List)points.get(k);
        	// r must hold at least as many entries as l, so every row needs the same field count;
        	// otherwise r.get(c) throws IndexOutOfBoundsException.
        	List r = (List)points.get(k+1);
        	SPCBKLM [][] pts = new SPCBKLM[l.size()][2];
        	for (int c = 0;c < l.size();c++) {
        		pts[c][0] = (SPCBKLM)l.get(c);
        		pts[c][1] = (SPCBKLM)r.get(c);
        		if (null == pts[c][0] && null == pts[c][1]) {
        			// Indexes are added in ascending order, and removeDoubleNulls relies on that
        			// order.
        			doubleNulls.add(new Integer(c));
        		}
        	}
        	list.add(removeDoubleNulls(pts, doubleNulls));
        }
        
        rc.put(RC_LIST, list);
        
        return rc;
    }

	
    /**
     * Read the MOIDs in a CSV file and return a <code>List</code> with MOID objects
     * @param br the file to read from
     * @return a <code>List<MOID></code> with the MOIDs found in the file,
     * or an empty list
     * @throws IOException
     */
	private static List readMoids(BufferedReader br) throws IOException {
        ArrayList rc = new ArrayList();
        List ls = readLine(br);
        
        if (ls != null) {
            for (Iterator iter = ls.iterator(); iter.hasNext();) {
                String s = (String)iter.next();
                
                if (0 < s.length()) {
                    MOID m = MOID.createMOID(s);
                    rc.add(m);
                }
            }
        }
        
        return rc;
    }

    
    /**
     * Strip null values in a two dimensional SPCBKLM array at the given indexes.
     * Index is relative to the array - index 0 is the first row etc. 
     * @param pts
     * @param doubleNulls
     * @return a two dim array with null-removal
     */
    private static SPCBKLM[][] removeDoubleNulls(SPCBKLM [][] pts, List doubleNulls) {
		SPCBKLM[][] rc = pts;

		if (!doubleNulls.isEmpty()) {
			// For example, 5 rows with double nulls at 1 and 3 give 3 rows: the former 0, 2 and 4.
			// doubleNulls must be ascending, distinct and in range.
			rc = new SPCBKLM[pts.length - doubleNulls.size()][2];
			
			Iterator it = doubleNulls.iterator();
			Integer nextNull = (Integer)it.next();
			int rcIdx = 0;
			for (int i = 0;i < pts.length;i++) {
				// After the last listed index, nextNull stays on it. Since i only grows, it never
				// matches again.
				if (i == nextNull.intValue()) {
					if (it.hasNext()) {
						nextNull = (Integer)it.next();
					}
				}
				else {
					rc[rcIdx][0] = pts[i][0];
					rc[rcIdx][1] = pts[i][1];
					rcIdx++;
				}
			}
		}
		
		return rc;
    }


	/**
	 * Read one line from a BufferedReader and return the entries found in the 
	 * line
	 * @param br BufferedReader to read a line from 
	 * @return a <code>List<String></code> containing the line entries
	 * @throws IOException
	 */
	private static List readLine(BufferedReader br) throws IOException {
		List rc = null;
		String s = br.readLine();
		
		// An empty line returns null, just like end of file, so csvToE2e stops reading rows at the
		// first blank line.
		if (null != s) {
			char[] chs = s.toCharArray();
			int cur = 0;
			char last = 0;
			
			StringBuffer sb = new StringBuffer();
			while (cur < chs.length) {
				// A field ends at every ';' and at the last character, with no quoting. For
				// example, 'a;b' gives [a, b] and 'a;b;' gives [a, b, ""].
				if (';' == chs[cur] || cur == chs.length-1) {
					
					if (cur == chs.length-1 && ';' != chs[cur]) {
						sb.append(chs[cur]);
					}
					
					if (null == rc) {
						rc = new FastArrayList();
					}
					rc.add(sb.toString());
					sb = new StringBuffer();
				}					
				else {
					sb.append(chs[cur]);
				}
				last = chs[cur++];
			}
			if (';' == last) {
				rc.add("");
			}
		}
		
		return rc;
	}

	
	/**
	 * Open the CSV file for reading.
	 * Closing the file is the responsibility of the calling method.
	 * @param path Path of the file
	 * @return a reader for the file
	 * @throws FileNotFoundException
	 */
	private static BufferedReader openFile(String path) throws FileNotFoundException {
        // FileReader decodes with the platform default charset.
        return new BufferedReader(new FileReader(path));
	}


};
