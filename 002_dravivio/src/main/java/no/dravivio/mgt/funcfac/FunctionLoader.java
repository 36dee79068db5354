package no.dravivio.mgt.funcfac;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The FunctionLoader is responsible of reading function configuration
 * and store them in a map.
 * 
 * Example of function configuration:
 * <example>
 * <functions>
 *     <function    name="Times to Ten" 
 *                  group="Example Functions" 
 *                  type="Map">
 *             <map in="1" out="10"/>
 *             <map in="2" out="20"/>
 *             <map in="3" out="30"/>
 * 			<default out="0"/>  
 *     </function>
 *     <function    name="Can Reboot Function" 
 *                  group="Example Functions" 
 *                  type="Range">
 *             <rangemap out="can.reboot"/>
 * 			<default out="cannot.reboot"/>  
 *     </function>
 * </functions>
 * </example>
 */
public class FunctionLoader extends XmlConfigLoader {
	
	/**
	 * The key for the name-to-Function map, both in the parse context and in the config container.
	 * FunctionFactory reads it by this key.
	 */
	public final static String FUNCTIONMAP = "functionMap";
    /**
     * A type without a dot is resolved in this package. For example, "Map" becomes
     * "no.dravivio.mgt.funcfac.type.Map".
     */
    private final static String DEFAULT_FUNC_TYPE_PKG = "no.dravivio.mgt.funcfac.type";
  
    private static Logger cat = Logger.getLogger();

    /**
     * Given a existing functions Map store the in-out map for
     * each function.  
     */
    private XmlTagMapper functionsMap = new XmlTagMapper();

	private XmlTagMapper functionMap = new XmlTagMapper();

    /**
     * Create a new Function Loader.
     * Set up the sax parsing rules
     */
    public FunctionLoader() {
        //Setup the parsing rules
        XmlTagHandler functionsTag = new XmlTagHandler(FunctionFactoryMBean.TAG_FUNCTIONS, functionsMap);
        // functionTag, mapTag and defaultTag are field initializers, which Java runs before the
        // constructor body, so they are already set here.
        functionsMap.addHandler(functionTag);
        functionMap.addHandlers(new XmlTagHandler[]{mapTag, defaultTag});
        super.initParser(functionsTag);
    }

    XmlTagHandler functionTag = new XmlTagHandler(FunctionFactoryMBean.TAG_FUNCTION, functionMap) {
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            try {
                context.set(FunctionFactoryMBean.TAG_FUNCTION, null);
                String name = atts.getValue(FunctionFactoryMBean.ATTR_FUNCTION_NAME);
                String group = atts.getValue(FunctionFactoryMBean.ATTR_FUNCTION_GROUP);
                String type = atts.getValue(FunctionFactoryMBean.ATTR_FUNCTION_TYPE);
                
                // A missing attribute gives null and a NullPointerException. An empty one throws
                // here. Either way the catch below logs it and the function is dropped.
                if(name.equals("") || group.equals("") || type.equals("")){
                	throw new IllegalArgumentException("Either name, group or type is specified");
                }
                if (type.indexOf('.') == -1) {
                    type = DEFAULT_FUNC_TYPE_PKG + "." + type;
                }
                FunctionType funcType = null;
                try {
                    // The class needs a public no-argument constructor and must implement
                    // FunctionType. On failure funcType stays null, and the next line fails into
                    // the outer catch.
                    funcType = (FunctionType) Class.forName(type).newInstance();
                } catch (Exception e) {
                    cat.error("Function type " + type + " not found", e);
                }
                Function func = funcType.createFunction(name, group);
                // One map per document, created with the first function and registered in the
                // current container at the same time.
                Map funcMap = (Map) context.get(FUNCTIONMAP);
                if (funcMap == null) {
                    funcMap = new HashMap();
                    context.set(FUNCTIONMAP, funcMap);
                    ConfigContainerImpl cc = getCurrentContainer();
                    cc.add(FUNCTIONMAP, funcMap);
                }
                // The last function with a given name overrides any previous.
                Object prevVal = funcMap.put(func.getFunctionName(), func);
                
                if (prevVal != null){
                	cat.warn("Duplicate function '"+func.getFunctionName()+"'");
                }
                
                // The map and default handlers read the current function from here.
                context.set(FunctionFactoryMBean.TAG_FUNCTION, func);
            } catch (Exception e) {
            	cat.error("FunctionLoader loader error", e);
            }
        }
    };
    
    
    XmlTagHandler mapTag = new XmlTagHandler(FunctionFactoryMBean.TAG_MAP) {
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            try {
                String in = atts.getValue(FunctionFactoryMBean.ATTR_VALUE_IN);
                String out = atts.getValue(FunctionFactoryMBean.ATTR_VALUE_OUT);
                
                AbstractMapperFunction func = 
                    (AbstractMapperFunction)context.get(FunctionFactoryMBean.TAG_FUNCTION);
                // A function that is not a mapper fails the cast, and the entry is logged and
                // dropped.
                func.addFunctionMap(in, out);
            } catch (Exception e) {
            	cat.error("FunctionLoader loader error", e);
            }
        }
    };

    XmlTagHandler defaultTag = new XmlTagHandler(FunctionFactoryMBean.TAG_DEAFULT) {
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            try {
                String out = atts.getValue(FunctionFactoryMBean.ATTR_VALUE_OUT);
                
                AbstractFunction func = 
                    (AbstractFunction)context.get(FunctionFactoryMBean.TAG_FUNCTION);
                func.setDefaultValue(out);
            } catch (Exception e) {
            	cat.error("FunctionLoader loader error", e);
            }
        }
    };

}
