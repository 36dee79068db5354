/*
 * Maps PM measurement sources to compact numeric keys kept in the pm_source table, and supplies
 * the schema and query support that PM storage backends share. postConfigure must run before any
 * key lookup or NE listing, because it prepares the update, insert, source-query and distinct-NE
 * statements from the database configuration container. getSourceKey resolves a source in three
 * steps: a static in-memory cache shared by all plugin instances, then the database, then an
 * insert with a new sequence number. It also rewrites the stored labels when they differ from the
 * current ones. assertSchema decides whether getCreateStatements yields create or alter
 * statements, and PMQueryTransformer rewrites MOID equality tests into column comparisons.
 */
package no.dravivio.bs.pm.monitor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;
import no.dravivio.common.db.xmldb.rdbms.PluginConfigContainer;
import no.dravivio.common.expr.Equal;
import no.dravivio.common.expr.Expression;
import no.dravivio.common.expr.StringVal;
import no.dravivio.common.expr.Variable;
import no.dravivio.il.db.DBTransformer;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.SequenceNumberGenerator;

/**
* The base class for all DBPlugins used by PMRepository. Contains logic for generating 
* sourceKey keys, PM query transformers et. al.
*/
public abstract class PMDBPlugin extends AbstractStorageBackend
{
   public static Logger log = Logger.getLogger();

   /**
    * Serves both as the SQL table name in assertSchema and as the key for looking up statements in
    * the configuration container.
    */
   public static final String PM_SRC_TBL = "pm_source"; 

   /**
    * Supplies the ids for newly inserted pm_source rows.
    */
   private SequenceNumberGenerator numGen = SequenceNumberGenerator.getInstance();

   /**
    * These stay null until postConfigure runs, so key lookups and getNetworkElements depend on it
    * having run first.
    */
   private PreparedStatement updateLabel;
   private PreparedStatement insertSource;
   private PreparedStatement querySource;
   private PreparedStatement queryDistNe;

   /**
    * Set by assertSchema when pm_source exists but lacks the NE_Label column; it makes
    * getCreateStatements return the alter statements instead of the create ones.
    */
   private boolean alterSourceTable = false;
   private IMUtil imUtil = null;
   
   public static final String VALID = "V";
   public static final String INVALID = "I";

   /**
    * Static map from source MOID to SourceEntry, shared by every plugin instance; getSourceKey
    * guards all access to it by synchronizing on the map.
    */
   private static Map cache = new HashMap();
  	
   protected void configure(Properties config) {
   }

   /**
    * Called by the db component after backend is configured/loaded.
    */
   public void postConfigure(Properties config) {
	   
		// Statements are fetched per vendor, so each database dialect can supply its own SQL under
		// the "database"/"DEFAULT" container.
		String vendor = getVendor();
		ConfigManager cm = ConfigManager.Default.lookup();
		PluginConfigContainer cc = (PluginConfigContainer)cm.getContainer("database", "DEFAULT", true);
			
		try {
			Connection con = createConnection();
			updateLabel = cc.getStatement(con, PM_SRC_TBL, vendor,
					"updateLabel");
			querySource = cc.getStatement(con, PM_SRC_TBL, vendor,
					"querySource");
			insertSource = cc.getStatement(con, PM_SRC_TBL, vendor,
					"insertSource");			
			queryDistNe = cc.getStatement(con, PM_SRC_TBL, vendor,
					"queryDistNe");			
		} catch (Exception e) {
			// Any failure is rethrown unchecked, so a backend whose statements could not be
			// prepared fails during configuration.
			throw new RuntimeException("Failed creating preprared statements",
					e);
		}
	}

	/**
	 * Asserts the pm_source table.
	 */
	public boolean assertSchema() throws SQLException {
		// Creation is assumed to be needed until the first probe succeeds.
		boolean createSourceTbl = true;
		Statement stmt = null;
		try {
			stmt = getConnection().createStatement();
			// If counting rows throws SQLException, the table is taken as missing and
			// createSourceTbl stays true.
			stmt.execute("SELECT COUNT(*) FROM " + PM_SRC_TBL);
			createSourceTbl = false;
			if (stmt != null)
				stmt.close();
			try {
				stmt = getConnection().createStatement();
				// A second probe checks for the NE_Label column; failure here marks the table for
				// alteration rather than creation.
				stmt.execute("SELECT COUNT(NE_Label) FROM " + PM_SRC_TBL);
				stmt.close();
			}
			catch (Exception e) {
				alterSourceTable = true;
			}
		} catch (SQLException e) {
			// never mind, this wasn't successful, table must not exist.
		} finally {
			if (stmt != null)
				stmt.close();
		}
		// True only when both the table and the column exist; for example, a table without
		// NE_Label gives createSourceTbl false and alterSourceTable true, so the result is false.
		return !createSourceTbl && !alterSourceTable;
	}

	/**
	 * Get the create statements to be executed to recreate the schema.
	 */
	protected String[] getCreateStatements() {
        String[] stmts = null;
        
		ConfigManager cm = ConfigManager.Default.lookup();
		String vendor = getVendor();
		PluginConfigContainer cc = (PluginConfigContainer)cm
				.getContainer("database", "DEFAULT", true);
		if (alterSourceTable) {
			stmts =  cc.getStatements(PM_SRC_TBL, vendor, "alter");
            log.info("Table pm_source is altered. Two colums added, namly Source_Label and NE_Label");
		}
		else {
			stmts =  cc.getStatements(PM_SRC_TBL, vendor, "create");
		}
		
		return stmts;
	}
    
    public long getSourceKey(MOID ne, MOID source, int slot, int port) throws SQLException
    {
        // Passes a null NE label so the five-argument overload looks the label up itself.
        return getSourceKey(ne, null, source, slot, port);
    }

   /**
    * Get the index for the measured object / source from where the PM data comes from. 
    * Index is stored inside a table and removes the redundancy/big size of the PM rows which would
    * occur from having the full measured object / source strings as keys.
    */
   public long getSourceKey(MOID ne, String curNELabel, MOID source, int slot, int port) throws SQLException
   {
        long srcKey = 0;
		// Both lookups run under one lock, so the cache check, any database insert and any label
		// update for a source happen together.
		synchronized (cache) {
            String curSrcLabel = getLabel(source);
            // When no NE label is given it is looked up. The NE is then registered as its own
            // source, with slot and port -1 and its label as both labels, so a renamed NE has its
            // row updated before the source row.
            if (curNELabel == null) {
                curNELabel = getLabel(ne);
            }
            //Update attached NE entries to dectect label changes early
            getKey(ne, ne, -1, -1, curNELabel, curNELabel);
            srcKey = getKey(ne, source, slot, port, curSrcLabel, curNELabel);
        }
        
       return srcKey;
   }
    
   private long getKey(MOID ne, MOID source, int slot, int port, String curSrcLabel, String curNELabel) throws SQLException
   {
       //First check cache
		SourceEntry ent = (SourceEntry) cache.get(source);
        // Lookup order is cache, then pm_source by class, object id and resource id, then insert.
        // The entry is cached whichever way it was found. The cache key is the source MOID alone,
        // so the same source seen later with another slot or port gets the first key.
        if (ent == null)
        {
            //Then check database
            ent = getSourceEntryFromDatabase(source);
                       
            if (ent == null)
            {
                //Insert entry in database
                ent = createAndInsertSourceEntry(ne, source, slot, port);
            }
            //Add entry to cache
            cache.put(source, ent);
        }
        
        String dbSrcLabel = ent.getSourceLabel();
        String dbNeLabel = ent.getNeLabel(); 
        long srcKey = ent.getKey();
        
        //Update db entry with the labels if they have changed
        if (!dbNeLabel.equals(curNELabel) || !dbSrcLabel.equals(curSrcLabel))
        {
            // For example, a stored NE label "A" against a current label "B" triggers one UPDATE,
            // and the cached entry is refreshed so the next call finds the labels equal.
            updateLabel(srcKey, curSrcLabel, curNELabel);
            ent.setSourceLabel(curSrcLabel);
            ent.setNeLabel(curNELabel);
        }
        
        return srcKey;
   }
    
   private void updateLabel(long srcKey, String srcLabel, String neLabel) throws SQLException
   {
        // Parameter order must match the configured updateLabel statement: source label, NE label,
        // then key.
        updateLabel.setString(1, srcLabel);
        updateLabel.setString(2, neLabel);
        updateLabel.setLong(3, srcKey);
        updateLabel.executeUpdate();
   }
   
   private SourceEntry createAndInsertSourceEntry(MOID ne, MOID source, int slot, int port) throws SQLException
   {
        // The new key comes from the sequence generator, not from the database, and the returned
        // entry carries the same labels that were written.
        long id = numGen.getSequnceNumber();
        String srcLabel = getLabel(source);
        String neLabel = getLabel(ne);
        
        insertSource.setLong(1, id);
        insertSource.setString(2, source.getClassname());
        insertSource.setString(3, source.getObjectId().getId());
        insertSource.setString(4, source.getResourceId().getId());
        // Slot and port are stored as short; the NE's own row gets -1 for both.
        insertSource.setShort(5, (short) slot);
        insertSource.setShort(6, (short) port);         
        // The NE class is stored so that queries on an NE MOID can match the NE_Class column.
        insertSource.setString(7, ne.getClassname());                        
        insertSource.setString(8, srcLabel); 
        insertSource.setString(9, neLabel);         
        insertSource.executeUpdate();
        
        return new SourceEntry(id, neLabel, srcLabel);
   }
    
   private SourceEntry getSourceEntryFromDatabase(MOID source) throws SQLException
   {
		SourceEntry ent = null;
		ResultSet rs = null;
        
        try {
            querySource.setString(1, source.getClassname());
			querySource.setString(2, source.getObjectId().getId());
            querySource.setString(3, source.getResourceId().getId());

			rs = querySource.executeQuery();
			if (rs.next())
			{
				long id = rs.getLong(1);
                // Interning lets entries with equal labels share one String instance in the
                // long-lived cache.
                String srcLabel = rs.getString(2).intern();
                String neLabel = rs.getString(3).intern();
                ent = new SourceEntry(id, neLabel, srcLabel);
			}    
        }
        finally
        {
            if (rs != null)
                rs.close();
        }
        
        return ent;
   }
     
   private class SourceEntry 
   {
	    private long key = 0;
        private String neLabel = null;        
        private String sourceLabel = null;
        
        public SourceEntry(long key, String neLabel, String sourceLabel)
        {
            this.key = key;
            this.neLabel = neLabel;
            this.sourceLabel = sourceLabel;
        }
        
        public void setNeLabel(String neLabel)
        {
            this.neLabel = neLabel;
        }
        
        public void setSourceLabel(String sourceLabel)
        {
            this.sourceLabel = sourceLabel;
        }
        
        public long getKey()
        {
            return key;
        }
        
        public String getNeLabel()
        {
            return neLabel;
        }
        
        public String getSourceLabel()
        {
            return sourceLabel;
        }        
    } 

    /**
     * Get label for NE and source
     */
    protected String getLabel(MOID moid)
    {
        String label = "NA";
        try
        {
            if (imUtil == null)
                imUtil = IMUtil.getInstance();
            // If the inventory lookup throws, the object id string is used instead, so a label is
            // still available for storing.
            label = imUtil.getLabel(moid);
        }
        catch (Exception e)
        {
            label = moid.getObjectId().toString();
        }
        return label;
    }

    /**
    * Get all distinct network elements
    */
    protected MOIDList getNetworkElements() throws SQLException {
        MOIDList moidList = new MOIDList();
        ResultSet rs = null;
        try {
            // Synchronizes on the shared prepared statement so that concurrent callers do not
            // interleave executions and result sets.
            synchronized (queryDistNe) {
                rs = queryDistNe.executeQuery();
                while (rs.next()) {
                    // Each row becomes an NE MOID built from its class in column 1 and its
                    // resource id in column 2, with the object id fixed to eqroot.
                    MOID ne = new MOID(rs.getString(1), "eqroot", new RID(rs.getString(2)));
                    moidList.add(ne);
                }
                rs.close();
            }
        }
        finally {
            if (rs != null)
                rs.close();
        }
        return moidList;
    }
    
    /**
     * Transformation which turns MOID equality expressions into their database representation
     */
    protected class PMQueryTransformer extends DBTransformer {

        public PMQueryTransformer(String expStr) {
            super(expStr);
        }
        
        /**
         * Catches EQUAL expressions with MOID to database representation
         */
        public void visit(no.dravivio.common.expr.Equal elt) {
            Expression left = elt.getLeft();
            Expression right = elt.getRight();
            // Only a MOID variable compared with a string literal is rewritten; every other
            // equality is emitted unchanged as left=right.
            if (left instanceof Variable && right instanceof StringVal && isMoidVarName((Variable)left)) {
                try {
                    String varName = ((Variable)left).getName();
                    StringVal stringVal = (StringVal)right;
                    MOID moid = MOID.createMOID((String)stringVal.evaluate());
                    String cls = moid.getClassname();
                    String oid = moid.getObjectId().getId();
                    String rid = moid.getResourceId().getId();
                    
                    // An eqroot object id denotes a whole NE, matched by NE_Class and Source_Rid;
                    // any other MOID is matched on the variable's _Class, _Oid and _Rid columns.
                    // For example, variable Source with class X, object p1 and resource r1 becomes
                    // Source_Class='X' AND Source_Oid='p1' AND Source_Rid='r1'.
                    if (oid.equals("eqroot")){
                        //NE Class
                        right = Expression.create("NE_Class='" + cls + "' AND Source_Rid='" + rid + "'");
                    }          
                    else {
                        // Source class
                        right = Expression.create(varName +"_Class='" + cls + "' AND " + varName + "_Oid='" + oid + "' AND " + varName + "_Rid='" + rid + "'");
                    }                                     
                    // The replacement expression is visited by this same transformer, so its text
                    // lands in the same output buffer.
                    right.accept(this);
                }
                catch (Exception e) {
                    // Any failure while parsing or rewriting the MOID string surfaces as an
                    // unchecked IllegalArgumentException.
                    throw new IllegalArgumentException("Invalid MOID value in query expression", e);
                }
                
            }
            else {
                left.accept(this);
                sb.append("=");
                right.accept(this);
            }
        }
    }
    
}
