/*
 * Starts the named application's services on the first call and returns that same fixture on later
 * calls.
 */
package no.dravivio.test.mgt;

import no.dravivio.common.PluginManager;
import no.dravivio.common.as.ServiceStarter;

/**
 * Starts the application's services once and keeps the single instance.
 */
public class ServiceFixture {
  private static ServiceFixture instance;
  private String application = null;


  private ServiceFixture(String application) {
      this.application = application;
  }

  public String getApplication() {
    return application;
  }

  /**
   * Synchronized so that concurrent first calls start services only once. Later calls ignore their
   * argument and return the first application's fixture.
   */
  public static synchronized ServiceFixture createInstance(String application) {
      if(instance == null) {
          ServiceStarter starter = ServiceStarter.create(null,application);
          starter.init(null);
          starter.startup();
          starter.waitUntilReady();
          instance = new ServiceFixture(application);
          // Runs only after waitUntilReady returns, so plugins are created once services are up.
          PluginManager.create();
      }
      return instance;
  }

}
