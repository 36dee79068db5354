/*
 * A lazily built singleton registry that maps each class name returned by forClasses to an
 * instance of one of the listed value factories. getFactory looks up a factory by class name and
 * returns null for names it does not know.
 */
package no.dravivio.mgt.confhelp.xml.val;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.msg.EnvironmentException;

public class ValueFactoryFactory {
  private static ValueFactoryFactory instance;
  private Map classmap = new HashMap(); 
  
  private ValueFactoryFactory() {
    Class[] factories = {
      AxxEnumFactory.class,
      IntegerFactory.class,
      MoidFactory.class,
      SpcbklmFactory.class,
      CharacterFactory.class,
      BooleanFactory.class,
      AxxIntegerFactory.class
    };
    for (int i = 0; i < factories.length; i++) {
      Class cls = factories[i];
      try {
        IValueFactory factory = (IValueFactory)cls.newInstance();
        // Factories are keyed by forClasses, so two factories naming the same class would leave
        // only the later one. One failed instantiation stops construction with
        // EnvironmentException.
        classmap.put(factory.forClasses(), factory);
      } catch (Exception e) {
        throw new EnvironmentException("Unable to instantiate value factory: " + cls.getName(), e);
      }
    }
  }
  
  public static ValueFactoryFactory getInstance() {
    if (null == instance) {
      instance = new ValueFactoryFactory();
    }
    return instance;
  }
  
  public IValueFactory getFactory(String classname) {
    return (IValueFactory)classmap.get(classname);
  }
}
