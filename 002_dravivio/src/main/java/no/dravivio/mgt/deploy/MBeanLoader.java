/*
 * Reads an MBean deployment XML document and turns each mbean element into an MBeanInfo,
 * registered through addConfig under the element's class name. Handlers pass state through the
 * shared XmlContext. Start tags push values and empty collections, nested tags add to the
 * collection on top of the stack through peek, and end tags pop everything and build the result.
 * Operation parameters use a separate set/get slot, which each operation start tag resets.
 * Includes are handled only after the container's entity resolver has been replaced by an
 * MBeanInheritanceResolver.
 */
package no.dravivio.mgt.deploy;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import no.dravivio.common.config.ConfigEntityResolver;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.feature.FeatureEntity;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxUnit;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanMetaEntity;
import no.dravivio.mgt.MBeanOperationInfo;
import no.dravivio.mgt.MBeanParameterInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.customatt.CustomAttributeGetter;
import no.dravivio.mgt.customatt.CustomAttributeSetter;
import no.dravivio.mgt.customatt.CustomImplementation;
import no.dravivio.mgt.customatt.CustomOperation;
import no.dravivio.mgt.rule.BusinessRuleDefinition;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class MBeanLoader extends XmlConfigLoader {
  /**
   * Only used to log failures when building custom attribute and operation implementations.
   */
  static Category cat = Category.getInstance("MBeanLoader");
  /**
   * One mapper per nesting level, giving the tree MBeanDeployment > mbean >
   * attribute/operation/businessrule > param/parameter, wired in the instance initializer.
   */
  private XmlTagMapper deployMap = new XmlTagMapper();
  private XmlTagMapper mbeanMap = new XmlTagMapper();
  private XmlTagMapper attMap = new XmlTagMapper();
  private XmlTagMapper ruleMap = new XmlTagMapper();
  private XmlTagMapper operationMap = new XmlTagMapper();

  private boolean use_common_classes = true;

  /* common classes */
  private static final String STRING_CLASS = String.class.getName();
  private static final String INTEGER_CLASS = Integer.class.getName();
  private static final String LONG_CLASS = Long.class.getName();
  private static final String DATE_CLASS = Date.class.getName();
  private static final String BOOL_CLASS = Boolean.class.getName();
  private static final String MOID_CLASS = MOID.class.getName();
  private static final String AXXENUM_CLASS = "no.dravivio.common.val.AxxEnum";
  private static final String STRENUM_CLASS = "no.dravivio.common.val.AxxStringEnum";
  private static final String BYTEARR_CLASS = "no.dravivio.im.common.ByteArray";
  private static final String IPADDR_CLASS = "no.dravivio.im.common.IPAddress";
  private static final String MACADDR_CLASS = "no.dravivio.im.common.MacAddress";
  private static final String PATHTR_CLASS = "no.dravivio.im.common.PathTracePattern";
  private static final String ELAPSED_CLASS = "no.dravivio.im.common.ElapsedTime";
  private static final String PORTLIST_CLASS = "no.dravivio.im.common.PortListPattern";
  private static final String CBKLM_CLASS = "no.dravivio.im.common.CBKLM";
  private static final String SPCBKLM_CLASS = "no.dravivio.im.common.SPCBKLM";
  private static final String SPDCBKLM_CLASS = "no.dravivio.im.common.SPDCBKLM";
  private static final String STRLONG_CLASS = "no.dravivio.common.val.AxxStringLong";

  /**
   * Maps each known class name to itself, so an attribute whose class matches gets the shared
   * constant String instance held here, not its own parsed copy.
   */
  private static HashMap<String, String> COMMON_CLASSES = new HashMap<String, String>();

  static {
    COMMON_CLASSES.put(STRING_CLASS, STRING_CLASS);
    COMMON_CLASSES.put(INTEGER_CLASS, INTEGER_CLASS);
    COMMON_CLASSES.put(LONG_CLASS, LONG_CLASS);
    COMMON_CLASSES.put(DATE_CLASS, DATE_CLASS);
    COMMON_CLASSES.put(BOOL_CLASS, BOOL_CLASS);
    COMMON_CLASSES.put(MOID_CLASS, MOID_CLASS);
    COMMON_CLASSES.put(AXXENUM_CLASS, AXXENUM_CLASS);
    COMMON_CLASSES.put(STRENUM_CLASS, STRENUM_CLASS);
    COMMON_CLASSES.put(BYTEARR_CLASS, BYTEARR_CLASS);
    COMMON_CLASSES.put(IPADDR_CLASS, IPADDR_CLASS);
    COMMON_CLASSES.put(MACADDR_CLASS, MACADDR_CLASS);
    COMMON_CLASSES.put(PATHTR_CLASS, PATHTR_CLASS);
    COMMON_CLASSES.put(ELAPSED_CLASS, ELAPSED_CLASS);
    COMMON_CLASSES.put(PORTLIST_CLASS, PORTLIST_CLASS);
    COMMON_CLASSES.put(CBKLM_CLASS, CBKLM_CLASS);
    COMMON_CLASSES.put(SPCBKLM_CLASS, SPCBKLM_CLASS);
    COMMON_CLASSES.put(SPDCBKLM_CLASS, SPDCBKLM_CLASS);
    COMMON_CLASSES.put(STRLONG_CLASS, STRLONG_CLASS);
  }

  /**
   * The ordering of an mbean's attributes is fixed here. A missing order or "alpha" gives a
   * TreeSet sorted by MBeanAttributeInfo's natural ordering, and any other value gives an
   * ArrayList that keeps document order.
   */
  XmlTagHandler mbeanTag = new XmlTagHandler("mbean", mbeanMap) {
    public void startElement(Attributes atts, XmlContext context) {
      try {
        String order = atts.getValue("order");
        if (order == null)
          order = "alpha";
        context.push("class", atts.getValue("class"));
        context.push("description", atts.getValue("description"));
        context.push("features", atts.getValue("features"));
        context.push("hidden", atts.getValue("hidden"));
        context.push("extends", atts.getValue("extends"));
        if (order.equals("alpha")) {
          context.push("atts", new TreeSet());
        } else
          context.push("atts", new ArrayList());
        context.push("ops", new ArrayList());
        context.push("businessrule", new ArrayList());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void endElement(XmlContext context) {
      try {
        // Pops the collections that the nested attribute, operation and businessrule handlers
        // filled through peek while this element was open.
        AbstractCollection<MBeanAttributeInfo> atts = (AbstractCollection<MBeanAttributeInfo>)context.pop("atts");
        Collection<MBeanOperationInfo> ops = (Collection<MBeanOperationInfo>)context.pop("ops");
        Collection<BusinessRuleDefinition> rules = (Collection<BusinessRuleDefinition>)context.pop("businessrule");
  
        // Every MBean gets a read-only Id attribute of class MOID, added after the parsed ones. In
        // the alpha order it is sorted in with the others, and otherwise it comes last.
        MBeanAttributeInfo idatt = new MBeanAttributeInfo("Id", MOID.class.getName(), null,
          "Object Id", true, false, false);
        atts.add(idatt);
  
        MBeanAttributeInfo attInfos[] = atts.toArray(new MBeanAttributeInfo[atts.size()]);
        MBeanOperationInfo opInfos[] = ops.toArray(new MBeanOperationInfo[ops.size()]);
        MBeanInfo beanInfo = null;
        String classname = context.popString("class");
        // Because the Id attribute was just added, attInfos is never empty, so this branch runs
        // whenever endElement gets this far. "description" and "extends" are popped only inside
        // it.
        if (attInfos.length > 0 || opInfos.length > 0) {
          beanInfo = new MBeanInfo(classname, context.popString("description"));
          beanInfo.setAttributes(attInfos);
          beanInfo.setOperations(opInfos);
          
          String extClass = context.popString("extends");
          if(extClass!=null) {
            // A comma- or space-separated list such as "A, B" becomes the parent set {A, B}.
            beanInfo.setParentClasses(parseList(extClass));
          } 
        }
        if (rules.size() > 0) {
          BusinessRuleDefinition ruleCollection[] =
            rules.toArray(new BusinessRuleDefinition[0]);
  
          for (int i=0; i<ruleCollection.length; i++) {
            // Null rule entries are skipped, and rules are attached only when a bean was built.
            if (ruleCollection[i]!=null && beanInfo!=null)
              beanInfo.addBusinessRule(ruleCollection[i]);
          }
        }
        
        // Features and the hidden flag must be applied before makeImmutable below.
        addFeatures(beanInfo, context.popString("features"));
        parseHidden(beanInfo, context.popString("hidden"));
        
        if (beanInfo!=null)
          beanInfo.makeImmutable();
          
        // Registers the finished info under the mbean's class attribute.
        addConfig(classname, beanInfo);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  XmlTagHandler attTag = new XmlTagHandler("attribute", attMap) {
    public void startElement(Attributes atts, XmlContext context) {
      try {
        context.push("name",atts.getValue("name"));
        context.push("class", atts.getValue("class"));
        context.push("impl", atts.getValue("impl"));
        context.push("constraint", atts.getValue("constraint"));
        // access, operations, description and type carry a fallback value. access and operations
        // are later searched with indexOf, so they must be non-null when popped.
        context.push("access", atts.getValue("access"), "read-only");
        context.push("maxrows", atts.getValue("maxrows"));
        context.push("description", atts.getValue("description"), "Default descr.");
        context.push("type", atts.getValue("type"), "simple");
        context.push("operations", atts.getValue("operations"), "none");
        context.push("features",atts.getValue("features"));
        context.push("hidden", atts.getValue("hidden"));
        context.push("unit", atts.getValue("unit"));
        context.push("default", atts.getValue("default"));
        // A fresh list that nested param elements fill through paramTag.
        context.push("tag_params", new AttributeList());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void endElement(XmlContext context) {
      try {
        String name = context.popString("name");
        String cl = context.popString("class");
        String type = context.popString("type");
        String impls = context.popString("impl");
        String cons = context.popString("constraint");
        String acc = context.popString("access");
        String maxr = context.popString("maxrows");
        String desc = context.popString("description");
        String tacc = context.popString("operations");
        String feat = context.popString("features");
        String hid = context.popString("hidden");
        String unit = context.popString("unit");
        String def = context.popString("default");
        AttributeList impl_params = (AttributeList)context.pop("tag_params");
        
        // attribute kind: 0 = simple, 1 = sequence, 2 = table
        int kind = 0;
        if ("table".equalsIgnoreCase(type)) {
          kind = 2;
        } else
          if ("sequence".equalsIgnoreCase(type)) {
            kind = 1;
          }
  
        String classname = null;
        // The lookup uses the exact class string. An unknown name, or a disabled flag, falls back
        // to the name as written.
        if(use_common_classes) {
          classname = COMMON_CLASSES.get(cl);
        }
        if(classname==null) {
          classname = cl;
        }
        
        // Access flags test for single letters anywhere in the string. "read-only" yields readable
        // only, while "read-write" yields readable and writable, because it has an r and a w but
        // no c. The last flag is true when the declared class equals java.lang.Boolean, ignoring
        // case.
        MBeanAttributeInfo attInfo =
         new MBeanAttributeInfo(name, classname, kind, cons,
          desc, 
          acc.indexOf("r") != -1,
          acc.indexOf("w") != -1,
          acc.indexOf("c") != -1,
          BOOL_CLASS.equalsIgnoreCase(cl));
  
        addFeatures(attInfo, feat);
        parseHidden(attInfo, hid);
        
        if (unit != null)
          attInfo.setUnit(AxxUnit.createUnit(unit));

        if (def != null)
          attInfo.setDefaultValue(def);
        
        // Table access is a bit set. An operations value containing "add" gives 1, one containing
        // "del" gives 2, and one containing both gives 3. The default "none" gives 0.
        int tableAccess = 0;
        if (tacc.indexOf("add") != -1)
          tableAccess++;
  
        if (tacc.indexOf("del") != -1)
          tableAccess += 2;
  
        attInfo.setTableAccess(tableAccess);
  
        // A negative maxrows is ignored silently, and a non-numeric one logs a warning. In both
        // cases no row limit is set.
        if (maxr != null && maxr.length() > 0) {
          try {
            int v = Integer.parseInt(maxr);
            if (v > -1) {
              attInfo.setTableMaximumRows(v);
            }
          } catch(NumberFormatException nfe) {
            log.warn("Unable to resolve max rows limit from string:'"+ maxr + "'. No limit set.");
          }
        }
  
        if (impls != null) {
          /* One or more custom implementation classes */
          StringTokenizer st = new StringTokenizer(impls,";, ");
          while(st.hasMoreTokens()) {
            String impl = st.nextToken();
            try {
              Class implClass = Class.forName(impl);
              Object customImpl = implClass.newInstance();
              
              // An instance that implements neither accessor interface is logged and skipped. The
              // remaining names are still processed.
              if (!(customImpl instanceof CustomAttributeGetter ||
              		  customImpl instanceof CustomAttributeSetter)) {
                cat.error("Custom attribute implementation class does not implement CustomAttributeGetter " +
                  "or CustomAttributeSetter");
                continue;
              } 
              
              // Nested param values reach the instance only when at least one param was given and
              // it implements CustomImplementation.
              if(impl_params.size() > 0 && customImpl instanceof CustomImplementation) {
                ((CustomImplementation)customImpl).handleAttributesHook(impl_params);
              }
              
              attInfo.addCustomImpl(customImpl);
              
            } catch (Exception e) {
              // A failure loading or initialising one class is logged, and the loop moves on to
              // the next name.
              cat.error("Failed handling custom impl " + impl, e);
            }
          }
        }
  
        ((Collection<MBeanAttributeInfo>)(context.peek("atts"))).add(attInfo);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Valid only inside an operation element. It appends to the list that opTag stored under
   * "operationParams" and has no stack entries of its own.
   */
  XmlTagHandler opParamTag = new XmlTagHandler("parameter") {

    public void startElement(Attributes atts, XmlContext context) {
      context.push("name",atts.getValue("name"));
      context.push("class", atts.getValue("class"));
      context.push("constraintId", atts.getValue("constraintId"));
    }

    public void endElement(XmlContext context) {
      String name = context.popString("name");
      String cls = context.popString("class");
      String constrId = context.popString("constraintId");
      // The parameter's description is always empty here.
      MBeanParameterInfo pInfo = new MBeanParameterInfo(name,cls,"",constrId);
      ArrayList<MBeanParameterInfo> params = (ArrayList)context.get("operationParams");
      params.add(pInfo);

    }
  };

  /**
   * Unlike the attribute handler, this one builds its MBeanOperationInfo at the start tag and adds
   * it to "ops" straight away.
   */
  XmlTagHandler opTag = new XmlTagHandler("operation", operationMap) {

    public void startElement(Attributes atts, XmlContext context) {
      try {
        String name = atts.getValue("name");
        String impl = atts.getValue("impl");
        String feat = atts.getValue("features");
        String desc = atts.getValue("description");
        if(desc == null) {
          desc = "Default descr.";
        }

        MBeanOperationInfo info = new MBeanOperationInfo(name,desc);
        addFeatures(info, feat);
        // A class that fails to load or does not implement CustomOperation is logged. The
        // operation is still registered, without a custom implementation.
        if (impl != null) {
          try {
            Class implClass = Class.forName(impl);
            Object customImpl = implClass.newInstance();
            if (customImpl instanceof CustomOperation) {
              info.setCustomImpl((CustomOperation) customImpl);
            } else {
              cat.error("Custom operation implementation class does not implement CustomOperation");
            }
          } catch (Throwable t) {
            cat.error("Failed handling custom impl " + impl, t);
          }
        }
        ((Collection<MBeanOperationInfo>)(context.peek("ops"))).add(info);
        // These slots are overwritten at every operation start, so each operation collects only
        // its own parameters.
        context.set("operationParams",new ArrayList<MBeanParameterInfo>());
        context.set("operationInfo",info);

      } catch (Exception e) {
        e.printStackTrace();
      }
   }

   public void endElement(XmlContext context)
   {
     ArrayList<MBeanParameterInfo> params = (ArrayList<MBeanParameterInfo>)context.get("operationParams");
     // With no parameter elements, setParameters is never called for the operation.
     if(!params.isEmpty()) {
       MBeanOperationInfo opInfo = (MBeanOperationInfo)context.get("operationInfo");
       MBeanParameterInfo[] pA = params.toArray(new MBeanParameterInfo[params.size()]);
       opInfo.setParameters(pA);
     }
   }
 };

  XmlTagHandler ruleTag = new XmlTagHandler("businessrule", ruleMap) {
    public void startElement(Attributes atts, XmlContext context) {
      try {
        context.push("classname", atts.getValue("classname"));
        context.push("tag_params", new AttributeList());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void endElement(XmlContext context) {
      try {
        BusinessRuleDefinition brd = null;

        String name = context.popString("classname");
        AttributeList l = (AttributeList)context.pop("tag_params");

        // A rule without param children gets a null parameter list rather than an empty one.
        if (l != null && l.size() > 0) {
          brd= new BusinessRuleDefinition(name,l);
        }
        else {
          brd= new BusinessRuleDefinition(name,null);
        }
        ((Collection<BusinessRuleDefinition>)(context.peek("businessrule"))).add(brd);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Shared by attribute and businessrule elements. It adds the name/value pair to whichever
   * "tag_params" list is on top of the stack.
   */
  XmlTagHandler paramTag = new XmlTagHandler("param") {

    public void startElement(Attributes atts, XmlContext context) {
      try {
        String name = atts.getValue("name");
        String val = atts.getValue("value");

        ((AttributeList)context.peek("tag_params")).add(name,val);

      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  {
    // This block must stay after the handler and mapper fields, because instance initializers run
    // in textual order and the fields would otherwise still be null.
    deployMap.addHandlers(new XmlTagHandler[]{mbeanTag});
    mbeanMap.addHandlers(new XmlTagHandler[]{attTag,opTag,ruleTag});
    attMap.addHandlers(new XmlTagHandler[]{paramTag});
    ruleMap.addHandlers(new XmlTagHandler[]{paramTag});
    operationMap.addHandlers(new XmlTagHandler[]{opParamTag});
    XmlTagHandler deployTag = new XmlTagHandler("MBeanDeployment", deployMap);

    super.initParser(deployTag);
  }

	@Override
	protected void handleInclude(String include) {
		ConfigEntityResolver res = getCurrentContainer().getEntityResolver();
		if(res==null || !(res instanceof MBeanInheritanceResolver)) {
			getCurrentContainer().setEntityResolver(new MBeanInheritanceResolver());
		}
		super.handleInclude(include);
	}

    /**
     * Feature keys are lowercased and interned. Duplicates are removed only before lowercasing, so
     * "A, b,a" still calls addFeatureKey with "a" twice.
     */
    private final static void addFeatures(final FeatureEntity entity, final String features) {
      if (features!=null) {
        Set<String> set = parseList(features);
        Iterator<String> iter = set.iterator();
        while(iter.hasNext()) {
          String feature = iter.next();
          entity.addFeatureKey(feature.toLowerCase().intern());
        }
      }
    }

	/**
	 * Splits on commas and spaces, drops duplicates and keeps first-seen order. A null input gives
	 * an empty set.
	 */
	private static final Set<String> parseList(String str) {
		Set<String> result = new LinkedHashSet<String>();
		if (str != null) {
			StringTokenizer tok = new StringTokenizer(str, ", ");
			while (tok.hasMoreTokens()) {
				result.add(tok.nextToken().trim());
			}
		}
		return result;
	}

    /**
     * Boolean.valueOf treats only "true", in any case, as true. "yes" means not hidden, and a null
     * string leaves the entity's current setting unchanged.
     */
    private void parseHidden(MBeanMetaEntity metaEntity, String hiddenStr) {
        if(hiddenStr != null) {
            boolean hidden = Boolean.valueOf(hiddenStr).booleanValue();
            metaEntity.setHidden(hidden);
        }    
    }
}
