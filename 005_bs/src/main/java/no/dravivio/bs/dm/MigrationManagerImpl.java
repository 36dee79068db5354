/*
 * Moves an installed application's data and configuration from an older release directory to the
 * release found one level above the working directory. createUpgradeInfo pairs the source release,
 * read from the old directory, with the target release, read from the current installation.
 * getApplicationTransitionPath chains the ApplicationUpgrade steps taken from the plugins until
 * the target is reached. upgrade prepares a temporary directory, checks that both installations
 * use the same database driver, copies the Derby store and writes upgrade.properties, then runs
 * each step so that one step's output directory is the next step's input. executeDatabaseMigration
 * exports MBeans and relations to XML files, rewrites rdbms.properties, re-creates the storage
 * instance and imports the files again. All paths are relative to the working directory.
 */
package no.dravivio.bs.dm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import no.dravivio.bs.dm.plugins.TMN22_23;
import no.dravivio.bs.dm.plugins.TMN23_24;
import no.dravivio.bs.dm.plugins.TMN24_25;
import no.dravivio.bs.dm.plugins.TMN25_31;
import no.dravivio.bs.dm.plugins.TMN31_32;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.FileUtil;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.build.AppRelease;
import no.dravivio.common.build.Release;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.PrioritizedCollection;
import no.dravivio.common.db.Storage;
import no.dravivio.common.db.xmldb.rdbms.CollectionImpl;
import no.dravivio.common.db.xmldb.rdbms.DriverAdapter;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.xml.XmlUtil;
import no.dravivio.il.db.MBeansDbMap;
import no.dravivio.il.db.RelationDbMap;
import no.dravivio.il.db.XmlHelper;
import no.dravivio.il.db.impl.RdbmsMBeansPlugin;
import no.dravivio.il.db.impl.XmlFileReader;
import no.dravivio.il.db.impl.XmlFileRelReader;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.relation.Relation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 * Implements MigrationManager. Every upgrade step gets this instance, so steps can call back into
 * the database, driver and property methods below.
 */
public class MigrationManagerImpl implements MigrationManager {
  /**
   * These paths are relative to the working directory. RDBMS_PROP_FILE is both read and
   * overwritten by executeDatabaseMigration, which first copies it to RDBMS_PROP_BACK_FILE.
   */
  public static final File RDBMS_PROP_FILE       = new File("../res/config/rdbms.properties");
  public static final File UPGRADE_PROP_FILE     = new File("../res/migration/upgrade.properties");
  public static final File RDBMS_PROP_BACK_FILE  = new File("../res/config/rdbms_backup.properties");
  
  /**
   * getProductTransitions flattens these plugins in array order. That order is the candidate order
   * findNextProductTransitions returns, and decide keeps the earliest candidate when two target
   * releases are equal.
   */
  private final UpgradePlugin[] plugins = new UpgradePlugin[] {
      new TMN22_23(),
      new TMN23_24(),
      new TMN24_25(),
      new TMN25_31(), 
      new TMN31_32()
  };

  /**
   * Flattened upgrade steps of all plugins, filled once by the constructor and only read
   * afterwards.
   */
  private ApplicationUpgrade[] appTrans = null;
  private static Logger log = Logger.getLogger();
  /**
   * Cached by getTargetRelease. exportDB reads this field directly, so its value there is whatever
   * an earlier getTargetRelease call stored.
   */
  private AppRelease target = null;
  /**
   * Resource name passed to the XML file readers; the readers' path property is keyed with the
   * same "DBResource" prefix.
   */
  private final RID DBRESOURCE  = new RID("DBResource");
  // Driver class name to the adapter registered for it by registerDriver().
  private static final Map registeredDrivers = new HashMap();
  
  
  public MigrationManagerImpl() {
    appTrans = getProductTransitions();
  }


  /**
   * Reads the current installation's build file once and caches the result, including the
   * fallback. If the file cannot be read and ../res_test exists, EMServer defaults from Release
   * are used; otherwise every field becomes "NA". The method never returns null.
   */
  public AppRelease getTargetRelease() {
    if (target == null) {
      File f = new File("../res/config/BuildId.build.xml");
      try {
        target = readBuildInfo(f);
      } catch (IOException e) {
        File ft = new File("../res_test");
        if (ft.exists()) {
          log.info("No build information file available. Using default build information");
          Release ri = Release.getInstance("EMServer");
          target = new AppRelease("EMServer", ri.getProductName("EMServer"), ri.getRelease("EMServer"), ri.getIcs("EMServer"));
        } else {
          log.error("Could not read build information file BuildId.build.xml", e);
          target = new AppRelease("NA", "NA", "NA", "NA", "NA", "NA");
        }
      }
    }
    return target;
  }

  
  /**
   * Joins all lines without separators and pulls each quoted value by name. For
   * application="EMServer", getValue finds "application", then the next quote, then the closing
   * quote, and returns EMServer.
   */
  private AppRelease readBuildInfo(File file) throws IOException {
    BufferedReader in = new BufferedReader(new FileReader(file));
    StringBuffer sb = new StringBuffer();
    String str = null;
    while ((str = in.readLine()) != null) {
      sb.append(str);
    }

    in.close();

    AppRelease appRel = new AppRelease(getValue(sb, "application"), getValue(sb, "productname"),
                                       getValue(sb, "release"), getValue(sb, "ics"),
                                       getValue(sb, "id"), getValue(sb, "date"));

    return appRel;
  }


  // Returns the quoted value following the first occurrence of the name, or "NA".
  private String getValue(StringBuffer sb, String name) {
    String val           = "NA";
    int    idx           = sb.indexOf(name);

    if (idx != -1) {
      int start = sb.indexOf("\"", idx);

      if (start != -1) {
        int end   = sb.indexOf("\"", start + 1);
        val       = sb.substring(start + 1, end);
      }
    }

    return val;
  }
  

  /**
   * Merges the upgrade steps of every plugin into one array, keeping plugin order and then each
   * plugin's own order.
   */
  private ApplicationUpgrade[] getProductTransitions() {
    List l = new ArrayList();

    for (int i = 0; i < plugins.length; i++) {
      UpgradePlugin plug = plugins[i];
      ApplicationUpgrade[] pts = plug.getApplicationUpgrades();

      for (int j = 0; j < pts.length; j++) {
        l.add(pts[j]);
      }
    }

    return (ApplicationUpgrade[]) l.toArray(new ApplicationUpgrade[l.size()]);
  }
    
    
  /**
   * Returns null only when the source release is unknown, because getTargetRelease always yields a
   * value.
   */
  public UpgradeInfo createUpgradeInfo(File srcRootDir) {
    UpgradeInfo info = null;
    AppRelease source        = getSourceRelease(srcRootDir);
    AppRelease target         = getTargetRelease();

    if ((source != null) && (target != null)) {
      info = new UpgradeInfo();
      info.setSource(source);
      info.setTarget(target);
      info.setSourceDirectory(srcRootDir);
    }

    return info;
  }

  
  /**
   * A File child path with a leading slash still resolves beneath rootDir. Without a build file,
   * the presence of an old install log identifies a 1.4 EMServer or a 2.2 NMServer with ICS "*".
   * Without either log, null is returned and createUpgradeInfo then returns null as well.
   */
  private AppRelease getSourceRelease(File rootDir) {
    AppRelease appRel = null;
    File f = new File(rootDir, "/res/config/BuildId.build.xml");
    
    try {
      appRel = readBuildInfo(f);
    } catch (IOException e) {
      if (new File(rootDir, "/AXXINSITE_1.4_InstallLog.log").exists()) {
        appRel = new AppRelease("EMServer", "EMServer", "1.4", "*");
      } else if (new File(rootDir, "/AXXOMNI_2.2_InstallLog.log").exists()) {
        appRel =
          new AppRelease("NMServer", "NMServer", "2.2", "*");
      } else {
        log.error("Could not read build information file BuildId.build.xml", e);
      }
    }

    return appRel;
  }
  
  

  /**
   * The steps run in this order: reset the temporary directory, delete the old upgrade.properties,
   * check the database type, copy Derby, write the new upgrade.properties, then run the transition
   * chain. A database type mismatch throws before anything is copied or written.
   */
  public void upgrade(UpgradeInfo info, IStatusFeedback fb) throws Exception {
    
    // ***************************
    // Prepare for the upgrade...
    // ***************************

    // Prepare a temporary directory.The directory is used for intermediate storage
    // during the upgrade. 
    File tmpDir = new File("../res/migration/tmp");
    // Output from an earlier run is removed so that intermediate step directories start empty.
    if (tmpDir.exists()) {
      fb.setStatusText("Deletes old temporay directory" + tmpDir.toString());
      FileUtil.deleteRecursive(tmpDir);
    }
    
    // mkdir creates only the last level, so ../res/migration must already exist.
    if (!tmpDir.exists()) {
      tmpDir.mkdir();
      fb.setStatusText("Created temporary directory," + tmpDir.toString());
    }
      
    // Remove old upgrade property file. A new is generated
    if (UPGRADE_PROP_FILE.exists())
      UPGRADE_PROP_FILE.delete(); 
    
    // Check database types
    verifyDatabaseType(info, fb);
    
    // Copy derby database
    copyDerbyDatabase(info, fb);
    
    // Create a new upgrade.properties file
    Properties upgradeProps = new Properties();
    // Records the source and target release strings. signalDeletionOfUserSettings later reloads
    // this file and adds a key to it.
    fb.setStatusText("Generates /res/migration/upgrade.properties file");
    upgradeProps.setProperty("source", info.getSource().toString());
    upgradeProps.setProperty("target", info.getTarget().toString());
    FileOutputStream upgradeOut = new FileOutputStream(UPGRADE_PROP_FILE);
    try {
      upgradeProps.store(upgradeOut, "Generated by Data Migration Wizard");
    } finally {
      upgradeOut.close();
    }
    
    // *******************************************************************
    // The upgrade itself.
    // *******************************************************************
    ApplicationUpgrade[] aus = getApplicationTransitionPath(info);    
    // Starts as the old installation and is replaced by each step's output directory.
    File sourceDir = info.getSourceDirectory();
    
    for (int i = 0; i < aus.length; i++) {
      ApplicationUpgrade au = aus[i];      
      File targetDir = null;
      // Find the target directory. If the current product transition is the last one,
      // the target directory is the application root (../). Otherwise a directory
      // [application name]_[application release]_[ICS] is created in the temporary directory.
      if ((aus.length == 1) || (i+1 == aus.length)) {
        targetDir = new File("../");
      } else {
        AppRelease apRel  = au.getTargetRelease();
        StringBuffer targetDirName = new StringBuffer();
        targetDirName.append(apRel.getApplication());
        targetDirName.append("_");
        targetDirName.append(apRel.getRelease());
        targetDirName.append("_");
        String ics = apRel.getIcs();
        // The wildcard ICS is written as "all" so that the directory name contains no "*".
        if (ics.equals("*")) {
          ics = "all";
        }
        targetDirName.append(ics);
        targetDir = new File(tmpDir, targetDirName.toString());
        targetDir.mkdir();
      }
      
      // Execute the current product transition
      try {
        log.info( au.toString());
        // sourceDir is advanced only after the step succeeds.
        au.execute(sourceDir, targetDir, this, fb);
        // The target directory from this iteration becomes the source directory
        // during the next iteration.
        sourceDir = targetDir;
      } catch (Exception e) {
        // If migration fails, the upgrade is aborted.
        log.error( au.toString() + " failed", e);
        // Rethrowing aborts the remaining steps. Directories written by earlier steps stay in the
        // temporary directory.
        throw e;
      }
    }    
  }
  
  
  /**
   * Reads the RDBMS properties of the source and target. If they differ, an 
   * exception is thrown.
   * 
   * @param info
   */
  private void verifyDatabaseType(UpgradeInfo info, IStatusFeedback fb) {
    // Compares only connection.class. Other connection settings may differ between source and
    // target without failing the check.
    fb.setStatusText("Verfying database type...");
    File sourceRdbms = new File(info.getSourceDirectory() + "/res/config/rdbms.properties");
    File targetRdbms = new File("../res/config/rdbms.properties");
    Properties sourceProps = getDBProperties(sourceRdbms);
    Properties targetProps = getDBProperties(targetRdbms);
    String sourceCls = (String)sourceProps.get("connection.class");
    String targetCls = (String)targetProps.get("connection.class");      
    if (!sourceCls.equals(targetCls)) {
      String s  = "Source RDBMS properties : " + sourceProps.toString() + " " +
      		"Target RDBMS properties : " + targetProps.toString();
      fb.setStatusText("Database conflict : " + s);
      throw new ApplicationException(
          "\nSource- and target database is not the same." +
          "\nData migration between different databases are not supported and must be handled case by case." +
          "\nDetails : " + s);
    } 
    fb.setStatusText("Database type OK");
  }
  
  
  /**
   * Reads RDBMS connection properties from the given file.
   * 
   * @param f The properties file.
   * @return Returns the RDBMS connection properties.
   */
  protected Properties getDBProperties(File f) {
    // Wraps any read failure, including a missing file, in an ApplicationException, so
    // verifyDatabaseType fails when either installation lacks the file.
    Properties p = new Properties();
    try {
      FileInputStream in = new FileInputStream(f);
      try {
        p.load(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      String msg = "Could not find RDBMS connection properties";
      throw new ApplicationException(msg, e);
    }
    return p;
  }
  
  
  /**
   * Copies the Apache Derby databases from the source to the target.
   * 
   * @param info Migrations information.
   */
  private void copyDerbyDatabase(UpgradeInfo info, IStatusFeedback fb) {
    // Errors here are logged and not thrown, so upgrade continues even when the copy fails. An
    // existing target store is renamed to Derby_old first. If that rename fails, the IOException
    // skips the copy and is only logged.
    File targetDir = new File("../");
    
    try {
      File derbySrcDir = new File(info.getSourceDirectory(), "/datastore/Derby");
      if (derbySrcDir.exists()) {
        fb.setStatusText("Copying Derby database...");
        File derbyTargetDir = new File(targetDir, "/datastore/Derby");
        if (derbyTargetDir.exists()) {
          fb.setStatusText("Derby database already exists. Renames /Derby directory to /Derby_old...");
          File oldDerbyTargetDir = new File(targetDir, "/datastore/Derby_old");
          if (!derbyTargetDir.renameTo(oldDerbyTargetDir)) {
            throw new IOException("Could not rename " + derbyTargetDir + " to " + oldDerbyTargetDir);
          }
        }
        derbyTargetDir.mkdir();
        FileUtil.copyDirectory(derbySrcDir, derbyTargetDir, true);
      }
    } catch (Exception e) {
      log.error("Failed moving Derby database", e);
    }
  }
  
  
  /**
   * Executes the database migration. 
   * 
   * @throws Throwable
   */
  public void executeDatabaseMigration(Properties templateVariables, IStatusFeedback fb) throws Throwable {
    // Export must run before rdbms.properties is rewritten so that it reads through the current
    // storage. This directory is the same one that upgrade uses as its temporary directory, and it
    // is deleted at the end.
    File dataDir = new File("../res/migration/tmp");
    fb.setStatusText("Creates a temporary data directory," + dataDir.toString());
    dataDir.mkdir();
    
    exportDB(dataDir, fb);
    fb.setStatusText("Reads RDBMS property file," + RDBMS_PROP_FILE.toString());
    Properties rdbmsProps = new Properties();
    FileInputStream propIn = new FileInputStream(RDBMS_PROP_FILE);
    try {
      rdbmsProps.load(propIn);
    } finally {
      propIn.close();
    }
    // Template values override keys of the same name from the file. appendXmldbName is then forced
    // to "false" whatever either source said.
    rdbmsProps.putAll(templateVariables);
    rdbmsProps.setProperty("connection.appendXmldbName", "false");
    fb.setStatusText("Executes a backup of RDBMS property file," + RDBMS_PROP_BACK_FILE.toString());
    FileUtil.copyFile(RDBMS_PROP_FILE, RDBMS_PROP_BACK_FILE);
    fb.setStatusText("Writes a new RDMS property file," + RDBMS_PROP_FILE.toString());
    // The new file is written before the storage instance is cleaned up and fetched again.
    // importDB runs only after that, so export and import go through different storage instances.
    setCurrentDatabaseProperties(rdbmsProps);
    fb.setStatusText("Switches database connection");
    IXmlPersistency storage = Storage.getInstance();
    ((Storage)storage).cleanUp();
    Storage.getInstance();

    importDB(dataDir, fb);
    fb.setStatusText("Deletes temporary data directory," + dataDir.toString());
    FileUtil.deleteRecursive(dataDir);
  }
  
  
  /**
   * Registers a new Driver
   *
   * @param jdbcJar
   * @param driverClass
   */
  public void registerDriver(File jdbcJar, String driverClass) throws Exception {
    // Loads the driver class from the jar through its own class loader. DriverManager skips
    // drivers whose class the caller's loader cannot see, so the registered and remembered object
    // is the DriverAdapter wrapping the driver.
    URL url = jdbcJar.toURL();
    URL[] urls = new URL[]{url};
    URLClassLoader ucl = new URLClassLoader(urls);
    Driver driver = (Driver) Class.forName(driverClass, true, ucl).newInstance();
    Driver adapter = new DriverAdapter(driver);
    DriverManager.registerDriver(adapter);
    registeredDrivers.put(driverClass, adapter);
  }


  /**
   * Deregister the driver
   *
   * @throws Exception
   */
  public void deRegisterDriver(String driverClass) throws Exception {
    // Deregisters the adapter that registerDriver stored. Without one, a fresh instance is created
    // through the default class loader and passed to DriverManager instead.
    Driver driver = (Driver) registeredDrivers.remove(driverClass);
    if (driver == null) {
      driver = (Driver) Class.forName(driverClass).newInstance();
    }
    DriverManager.deregisterDriver(driver);
  }
  
  
  
  /**
   * MBeans are inserted before relations. Both readers receive the absolute path of the directory
   * that exportDB wrote.
   */
  public void importDB(File dir, IStatusFeedback fb) throws Throwable {
    fb.setStatusText("Uploads MBeans from directory,"+dir.toString()+",into database. Please wait.");
    readAndInsertMBeanData(dir.getAbsolutePath());
    
    fb.setStatusText("Uploads MBean Relations from directory,"+dir.toString()+",into database. Please wait.");
    readAndInsertRelationData(dir.getAbsolutePath());
  }
  

  /**
   * Exports the MBeans from the database and write them on file
   * 
   * @param dir Directory the data files are written to.
   * @throws Throwable
   */
  public void exportDB(File dir, IStatusFeedback fb) throws Throwable {
    // Reads all resource ids and all relations from storage first, then writes the MBean file and
    // then the relation file. writeMBeanData creates missing directories, so writing it first
    // means the directory exists when the relation file is saved.
    RdbmsMBeansPlugin pl = getMBeanPlugin();

    fb.setStatusText("Reading all MBeans from database");
    String[] resList = pl.getResourceList();

    fb.setStatusText("Reading all MBean Relations from database");
    List relations = getAllRelations();
    
    // Stamps both files with the cached target release.
    AppRelease dbRel = target;
    
    fb.setStatusText("Writing all MBeans into directory," + dir.toString());
    writeMBeanData(dbRel, resList, pl, dir);
    
    fb.setStatusText("Writing all MBean Relations into directory," + dir.toString());
    writeRelationData(dbRel, relations, dir);
  }
  

  /**
   * Stores each relation as its own binary resource, keyed by the relation id, inside a one-entry
   * RelationDbMap.
   */
  public void readAndInsertRelationData(String filePath) throws Exception {
    Properties prop = new Properties();
    prop.setProperty("DBResource.db.path", filePath);
    XmlFileRelReader relReader = new XmlFileRelReader(DBRESOURCE, prop);

    Collection relCol = relReader.read();
    Iterator iter = relCol.iterator(); 
    
    while(iter.hasNext()) {
      Relation relation = (Relation) iter.next();
      RelationDbMap rdm = new RelationDbMap();
      rdm.put(relation.getId(), relation);
      Storage.getInstance().setBinaryResource("mbeans", relation.getId(), (Object) rdm);
    }
  }
  
  
  /**
   * Converts each MOID's name-to-value map into an AttributeList. Each MBean is stored with a
   * separate setBinaryResource call, with an empty id, inside a one-entry MBeansDbMap.
   */
  public void readAndInsertMBeanData(String filePath) throws Exception {
    Properties prop = new Properties();
    prop.setProperty("DBResource.db.path", filePath);
    XmlFileReader mBeanReader = new XmlFileReader(DBRESOURCE, prop);

    Map beansMap = mBeanReader.read();
    
    Iterator iter = beansMap.keySet().iterator();
    while (iter.hasNext()) {
      AttributeList attrList = new AttributeList();
      MOID moid = (MOID) iter.next();      
      Map attrMap = (Map) beansMap.get(moid);

      Iterator  attrIter = attrMap.keySet().iterator();
      while (attrIter.hasNext()) {
        String attrName = (String) attrIter.next();
        Object value = attrMap.get(attrName);
        attrList.add(attrName, value);
      }
      
      MBeansDbMap beanMap = new MBeansDbMap();
      beanMap.put(moid, attrList);

      Storage.getInstance().setBinaryResource("mbeans", "", (Object) beanMap);
    }
  }
  
  

  /**
   * Repeatedly selects the next step from the release reached so far. The loop ends when decide
   * finds no step or when a step's target equals the requested target. If no step fits midway, the
   * steps found so far are returned; if none fits at the start, the array is empty.
   */
  public ApplicationUpgrade[] getApplicationTransitionPath(UpgradeInfo info) {
    List result = new ArrayList();
    
    AppRelease srcRel         = info.getSource();
    
    ApplicationUpgrade nextPt = null;

    do {
      List pts = findNextProductTransitions(srcRel);

      // If more than one candidate is found, one must be selected
      nextPt = decide(pts, info);

      // Make the product transition found ready for execution
      if (nextPt != null) {
        result.add(nextPt);
        srcRel = nextPt.getTargetRelease();
        
        if (srcRel.equals(info.getTarget())) {
          nextPt = null;
        }
      }
    } while (nextPt != null);    

    return (ApplicationUpgrade[]) result.toArray(new ApplicationUpgrade[result.size()]);
  }

  
  // Prefers transitions to the target application; among several, the highest target release wins.
  private ApplicationUpgrade decide(List pts, UpgradeInfo info) {
    // A single candidate is taken even if it targets another application. Among several
    // candidates, only those targeting the target's application count. With none of those, the
    // result is null and the path ends. With several, the highest release wins: "2.5" against
    // "3.1" gives 3.1. Release strings must parse as floats.
    AppRelease trgRel = info.getTarget();
    String targetAppl = trgRel.getApplication();
    ApplicationUpgrade pt = null;
    
    if (pts.size() == 1) {
      pt = (ApplicationUpgrade) pts.get(0);
    } else {
      List sameAppList = new ArrayList();
      Iterator iter = pts.iterator();
      
      while(iter.hasNext())
      {
        ApplicationUpgrade p = (ApplicationUpgrade) iter.next();
        AppRelease tmpTrgRel = p.getTargetRelease();
        
        if (tmpTrgRel.getApplication().equals(targetAppl)) {
          sameAppList.add(p);
        }
      }
      
      if (sameAppList.size() == 1) {
        pt = (ApplicationUpgrade) sameAppList.get(0);
      } else {
        iter = sameAppList.iterator();
        
        while(iter.hasNext()) {
          ApplicationUpgrade p = (ApplicationUpgrade) iter.next();
          if (pt == null) {
            pt = p;
            continue;
          }
          
          String currentRelease = pt.getTargetRelease().getRelease();
          String tmpRelease = p.getTargetRelease().getRelease();
          Float currentReleaseVal = new Float(currentRelease);
          Float tmpReleaseVal = new Float(tmpRelease);
          
          // The strict comparison keeps the earlier candidate when releases are equal.
          if (tmpReleaseVal > currentReleaseVal) {
            pt = p;
          }
        }
      }
    }
    
    return pt;
  }

  
  /**
   * Returns, in appTrans order, every step that accepts the release as its source. An empty list
   * makes decide return null.
   */
  private List findNextProductTransitions(AppRelease srcRel) {
    List tmpResult = new ArrayList();
    
    for (int i = 0; i < appTrans.length; i++) {
      ApplicationUpgrade au = appTrans[i];
      if (au.acceptAsSource(srcRel)) {
        tmpResult.add(au);
      }
    }

    return tmpResult;
  }
  
  
  public void transform(String xmlInputPath, String xmlOutputPath, String styleSheetPath)
      throws Exception {
    // Applies the stylesheet to the input file and writes the output file, all through XmlUtil.
    XmlUtil.transform (xmlInputPath, xmlOutputPath, styleSheetPath);
  }

  
  private List getAllRelations() throws Exception {
    // The query is read in batches of three rows. Each row is a map whose values are relations;
    // its keys are dropped.
    AxxIterator it = Storage.getInstance().query("mbeans", "sql:ALL_RELATIONS");

    List allRels = new ArrayList();

    while (it.hasNext()) {
      Object[] rels = it.next_n(3);

      if (rels != null) {

        for (int i = 0; i < rels.length; i++) {
          Object o = rels[i];
          Map m =  (Map) o;
          Iterator  iter = m.entrySet().iterator();

          while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            allRels.add(entry.getValue());
          }
        }
      }
    }

    return allRels;
  }
  
  
  /**
   * The root element carries the release that the data belongs to. The collection is added beneath
   * it, and the file is handed to FileUtil.renameToNextNumberedName before it is saved.
   */
  private void writeRelationData(AppRelease appRel, List allRels, File dir)  throws Throwable {

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.newDocument();

    Element root = doc.createElement("XmlRelations");
    root.setAttribute("application", appRel.getApplication());
    root.setAttribute("productname", appRel.getProductName());
    root.setAttribute("release", appRel.getRelease());
    root.setAttribute("ics", appRel.getIcs());

    doc.appendChild(root);
    XmlHelper.relationCollectionToDOM(allRels, doc);

    File path = new File(dir, "/DBResource.reldata.xml");
    FileUtil.renameToNextNumberedName(path);
    XmlUtil.saveXml(path.getCanonicalPath(), doc);
  }
  
  
  /**
   * Merges the content maps of all resources into one map keyed by MOID. A MOID found in more than
   * one resource keeps the attributes of the last one read.
   */
  private void writeMBeanData(AppRelease appRel, String[] resList, RdbmsMBeansPlugin pl, File dir) throws Throwable {

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.newDocument();

    Element root = doc.createElement("XmlMBeans");
    root.setAttribute("application", appRel.getApplication());
    root.setAttribute("productname", appRel.getProductName());
    root.setAttribute("release", appRel.getRelease());
    root.setAttribute("ics", appRel.getIcs());

    doc.appendChild(root);

    Map mBeansMap = new HashMap();
  
    for (int i = 0; i < resList.length; i++) {
      String id = resList[i];
      Resource res = pl.getResource(id);
      Map mBeanMap = (Map) res.getContent();

      Iterator  iter = mBeanMap.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        MOID moid = (MOID) entry.getKey();
        AttributeList attrList = (AttributeList) entry.getValue();
        Map attrMap = createAttributeMap(attrList);

        mBeansMap.put(moid, attrMap);
      }
    }

    XmlHelper.mbeanMapToDOM(mBeansMap, doc);

    // Create the missing directories, skipping the top-most path element
    if (!dir.exists()) {
      LinkedList dirList = new LinkedList();
      File parent = dir;

      while (parent != null) {
        dirList.addFirst(parent);
        parent = parent.getParentFile();
      }

      File newDstDir = null;
      dirList.remove(0);

      Iterator iter = dirList.iterator();

      while (iter.hasNext()) {
        newDstDir = (File) iter.next();

        if (!newDstDir.exists()) {
          newDstDir.mkdir();
        }
      }
    }

    // Saved under a fixed name, which the readers in importDB load from the same directory.
    File path = new File(dir, "/DBResource.beandata.xml");
    FileUtil.renameToNextNumberedName(path);
    XmlUtil.saveXml(path.getCanonicalPath(), doc);
  }
  
  
  /**
   * Converts an AttributeList into a name-to-value map. If a name appears twice, the later value
   * is kept.
   */
  private Map createAttributeMap(AttributeList attrList){
    Map m = new HashMap();
    
    Iterator iter = attrList.iterator();
    while (iter.hasNext()) {
      Attribute attr = (Attribute) iter.next();
      m.put(attr.getName(), attr.getValue());
    }
    
    return m;
  }
  
  
  /**
   * Uses only the first prioritized collection registered for "mbeans". It throws when that
   * collection is not a CollectionImpl or has no plugin named "mbeans".
   */
  private RdbmsMBeansPlugin getMBeanPlugin() throws XMLDBException, InitializeException {
    RdbmsMBeansPlugin plugin = null;
        
    List l = Storage.getInstance().getCollectionsForStorage("mbeans");
    PrioritizedCollection pc = (PrioritizedCollection) l.get(0);      

    pc.getResourceCount();
    org.xmldb.api.base.Collection coll = pc.getCollection();

    if (coll instanceof CollectionImpl) {
      CollectionImpl collImpl = (CollectionImpl) coll;
      plugin = (RdbmsMBeansPlugin) collImpl.getPluginByName("mbeans");
    }
    if (plugin == null) {
      throw new RuntimeException("MBean plugin not found.");
    }

    return plugin;
  }  
  
  /**
   * Signals in the upgrade properties that user settings are to be restored.
   * 
   * @param fb Status feedback.
   */
  public void signalDeletionOfUserSettings(IStatusFeedback fb) throws FileNotFoundException, IOException {
    // Requires the upgrade.properties written by upgrade, or FileNotFoundException is thrown. It
    // keeps the existing keys, sets usersettings.restore to true and rewrites the whole file.
    Properties rdbmsProps = new Properties();
    FileInputStream upgradeIn = new FileInputStream(UPGRADE_PROP_FILE);
    try {
      rdbmsProps.load(upgradeIn);
    } finally {
      upgradeIn.close();
    }
    rdbmsProps.setProperty("usersettings.restore", "true");
    FileOutputStream upgradeOut = new FileOutputStream( UPGRADE_PROP_FILE);
    try {
      rdbmsProps.store(upgradeOut, "Generated by Data Migration Wizard");
    } finally {
      upgradeOut.close();
    }
  }

  
  /**
   * Returns the current database properties.
   * 
   * @return Returns the current database properties.
   */
  public Properties getCurrentDatabaseProperties() {
    // Any failure, including a missing file, yields empty properties instead of an exception.
    Properties rdbmsProps = new Properties();
    
    try {
      FileInputStream propIn = new FileInputStream(RDBMS_PROP_FILE);
      try {
        rdbmsProps.load(propIn);
      } finally {
        propIn.close();
      }
    } catch (Exception e) {}
    
    return rdbmsProps;
  }

  /**
   * Sets the current database properties.
   * 
   * @param rdbmsProps The new database properties.
   * @throws IOException
   * @throws FileNotFoundException
   */
  public void setCurrentDatabaseProperties(Properties rdbmsProps) throws FileNotFoundException, IOException {
    // Replaces the whole file with the given properties. Properties.store keeps neither the
    // earlier comments nor the key order.
    FileOutputStream propOut = new FileOutputStream(RDBMS_PROP_FILE);
    try {
      rdbmsProps.store(propOut,
          "Database configuration generated by Data Migration Wizard");
    } finally {
      propOut.close();
    }
  }
  
}
