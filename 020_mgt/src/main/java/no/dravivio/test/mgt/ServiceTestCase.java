package no.dravivio.test.mgt;

import junit.log4j.LoggedTestCase;

import no.dravivio.common.as.ServiceLocator;

/**
 * Application services live in JVM.
 * A ServiceFixture is used to start the application's services in the JVM
 * when the test case is constructed.
 */
public abstract class ServiceTestCase extends LoggedTestCase { 

  /**
   * These statics are shared by every test case in the JVM.
   */
  protected static ServiceLocator locator = null;
  protected static ServiceFixture fixture = null;
  protected static String applicationName = null;
  

  /**
   * Name of the system property for cleaning the datastore.
   */
  public static final String PROP_CLEAN_DATASTORE = "axx.test.clean.datastore";

  public ServiceTestCase(String name) {
    super(name,"logging.properties");
    // Services are started from the constructor, so this happens before setUp for every test
    // instance.
    startServices();
  }
 
  /**
   * This sets the static field shared by every test case. Services still start only once per JVM, because
   * ServiceFixture keeps a single instance.
   */
  protected void startServices() {
    locator = getServiceLocator();
    if (null == locator) {
        info("Starting services.");
        // This is called during construction, so overrides must not depend on subclass fields; a
        // constant such as "JUnitCraft" works.
        String name = getApplicationName();
        if(null == name) {
            throw new RuntimeException(
                "Cannot start with application name 'null'. " +
                "Please use setApplicationName(String) or overload " +
                "getApplicationName():String");
        }
        fixture = ServiceFixture.createInstance(name);
        assertNotNull(fixture);
        locator = ServiceLocator.getInstance();
    }
    assertNotNull(locator);
  }
  
  public ServiceLocator getServiceLocator() {
    return locator;
  }
  
  protected ServiceLocator resolveServiceLocator() {
    return ServiceLocator.getInstance();
  }
  
  /**
   * By default, no application name is given, so construction fails
   * unless a sub-class overrides this method.
   * @return the application name used when bootstrapping.
   */
  public String getApplicationName() {
    return this.applicationName;
  }
}
