/*
 * Parses business rule XML with SAX tag handlers that share state through the named stack of an
 * XmlContext. The result goes into the loader's current config container as arrays of
 * BusinessRuleDefinition keyed by mbean class name. An mbean element opens a list that nested rule
 * and businessrule elements append to, and at its end that list is stored under its class
 * attribute. A rule carrying its own mbean attribute bypasses that list and is stored at once as a
 * one-element entry. Action and param elements attach to the innermost rule or businessrule by
 * peeking at the context.
 */
package no.dravivio.mgt.deploy;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.rule.ActionDefinition;
import no.dravivio.mgt.rule.BusinessRuleDefinition;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Configuration loader for business rules on the form.
 * 
 * <pre>
 *  &lt;BusinessRules&gt;
 *   &lt;mbean class=&quot;AXXIMMBean&quot;&gt;
 *   	&lt;rule expr=&quot;send&quot;&gt;
 *   		&lt;action when=&quot;?m&quot;
 *   		        value=&quot;com.abc.testmod&quot;
 *   		        access=&quot;disable&quot;/&gt;
 *   	&lt;/rule&gt;
 *   	...
 *   &lt;/mbean&gt;
 *  &lt;/BusinessRules&gt;	
 * 
 * </pre>
 */

public class BusinessRulesLoader extends XmlConfigLoader {
	public static final String ACCESS = "access";
	public static final String VALUE = "value";
	public static final String WHEN = "when";
	public static final String VISIBLE = "visible";
	public static final String ENABLED = "enabled";
	public static final String EXPR = "expr";
	public static final String DESTINATION = "destination";
	public static final String SOURCES = "sources";
	public static final String MBEAN = "mbean";
	public static final String CLASSNAME = "classname";
	
	static Logger log = Logger.getLogger("BusinessRulesLoader");  
	
	/**
	 * These maps must stay declared above the handler fields, because each handler captures its
	 * map reference when its field initializer runs, and initializers run in textual order.
	 */
	private XmlTagMapper businessRulesMap = new XmlTagMapper();
	private XmlTagMapper mbeanMap = new XmlTagMapper();
	private XmlTagMapper businessRuleMap = new XmlTagMapper();
	private XmlTagMapper rulesMap = new XmlTagMapper();

	/**
	 * The handler fields are field initializers, so they are already built when this body runs,
	 * even those declared below it. The root BusinessRules accepts mbean and rule, mbean accepts
	 * businessrule and rule, businessrule accepts param, and rule accepts action.
	 */
	public BusinessRulesLoader() {
		businessRulesMap.addHandlers(new XmlTagHandler[] {mbeanTag});
		businessRulesMap.addHandlers(new XmlTagHandler[] {ruleTag});
		mbeanMap.addHandlers(new XmlTagHandler[] {businessRuleTag});
		mbeanMap.addHandlers(new XmlTagHandler[] {ruleTag});
		businessRuleMap.addHandlers(new XmlTagHandler[] { paramTag });
		rulesMap.addHandlers(new XmlTagHandler[] { actionTag });

		XmlTagHandler businessRulesTag = new XmlTagHandler(
				"BusinessRules", businessRulesMap);

		super.initParser(businessRulesTag);
	}
	// Handles the mbean-element
	XmlTagHandler mbeanTag = new XmlTagHandler("mbean", mbeanMap) {
		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {
			// Nested rule and businessrule handlers reach the pushed list through peek("rules").
			// endElement pops the class name and the list by name to build the container entry.
			context.push("class", atts.getValue("class"));
			context.push("rules", new ArrayList());
		}

		public void endElement(XmlContext context) throws SAXException {
			String className = context.popString("class");
			List<BusinessRuleDefinition> rules = (List<BusinessRuleDefinition>) context.pop("rules");
			addClassRulesContainer(className, rules);
		}
	};

	// Handles the rule-element
	XmlTagHandler ruleTag = new XmlTagHandler("rule", rulesMap) {

		// A null is pushed when creation fails, so endElement still has a value to pop. Actions
		// nested in such a rule then fail on the null and are only printed.
		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {
			try {
				BusinessRuleDefinition rule = createRule(atts.getValue("classname"),
				atts.getValue("mbean"),
				atts.getValue("sources"),
				atts.getValue("destination"),
				atts.getValue("expr"),
				null,
				atts.getValue("enabled"),
				atts.getValue("visible"));
				context.push("rule", rule);
			} catch (Exception e) {
				log.warn("Failed creating rule from " + getCurrentSource() + " (" + atts + ")", e);
				context.push("rule", null);
			}
		}
		
		// checkExpressionVars runs before the rule is stored. If it or the storing throws, the
		// exception is printed and the rule is dropped.
		public void endElement(XmlContext context) throws SAXException {
			try {
				
			BusinessRuleDefinition rule = (BusinessRuleDefinition) context.pop("rule");
			if (rule != null) {
				rule.checkExpressionVars();
				// Shorthand form: the rule is stored alone under its own mbean name, which also
				// triggers the duplicate warning if that name is already in the container.
				if (rule.getMBean() != null) {
					List<BusinessRuleDefinition> shortHandRule = new ArrayList<BusinessRuleDefinition>();
					shortHandRule.add(rule);
					addClassRulesContainer(rule.getMBean(), shortHandRule);
				} else {
					((List<BusinessRuleDefinition>) context.peek("rules")).add(rule);
				}
			}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};

	/** Handles the action-element inside a rule-element */
	XmlTagHandler actionTag = new XmlTagHandler("action") {
		// Adds one action to the rule pushed by the enclosing rule element. It reads the same
		// visible and enabled attributes that createRule turns into separate one-field actions.
		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {
			try {
				BusinessRuleDefinition rule = (BusinessRuleDefinition) context.peek("rule");
				ActionDefinition action = createAction(
						atts.getValue("when"),
						atts.getValue("value"),
						atts.getValue("access"),
						atts.getValue("visible"),
						atts.getValue("enabled")
						);
				rule.setAction(action);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * After setActions stores the given list, a non-null enabled expression becomes an action with
	 * only enabled set, and then a non-null visible expression becomes an action with only visible
	 * set. Each is passed to setAction in that order. With both null, no extra action is made.
	 */
	public static BusinessRuleDefinition createRule(String clname,
			String mbean, String srcs, String dest, String expr,
			List<ActionDefinition> actions, String enableActionExpr, String visibleActionExpr) throws ParseException {
		BusinessRuleDefinition rule = new BusinessRuleDefinition(clname);
		rule.setMBean(mbean);
		rule.setDestination(dest);
		rule.setExpr(expr);
		rule.setActions(actions);
		rule.setSources(srcs);
		if (enableActionExpr != null) {
			ActionDefinition action = createAction(null,
										null,			
										null,
										null,
										enableActionExpr);
			rule.setAction(action);
		}
		if (visibleActionExpr != null) {
			ActionDefinition action = createAction(null,
					null,			
					null,
					visibleActionExpr,
					null);
			rule.setAction(action);
		}
			
		return rule;		
	}
	
	/**
	 * Copies each expression unchanged, nulls included, into a new ActionDefinition.
	 */
	public static ActionDefinition createAction(String whenExpr,
			String valueExpr, String accessExpr, String visibleExpr, String enabledExpr) throws ParseException {
		ActionDefinition action = new ActionDefinition();
		action.setWhen(whenExpr);
		action.setAccess(accessExpr);
		action.setValue(valueExpr);
		action.setVisible(visibleExpr);
		action.setEnabled(enabledExpr);
				
		return action;
	}

	/*
	 * Handles the businessrule-element inside mbean-element
	 */
	XmlTagHandler businessRuleTag = new XmlTagHandler(
			"businessrule", businessRuleMap) {
		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {
			try {
				// The fresh AttributeList collects the name/value pairs that paramTag adds through
				// peek.
				context.push("classname", atts.getValue("classname"));
				context.push("tag_params", new AttributeList());
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void endElement(XmlContext context) throws SAXException {
			try {
				BusinessRuleDefinition brd = null;
				String name = context.popString("classname");
				AttributeList l = (AttributeList) context.pop("tag_params");
				// A businessrule with no param children is built with null instead of an empty
				// list. Either way the definition is appended to the enclosing mbean's rules list.
				if (l!= null && l.size() > 0)
					brd = new BusinessRuleDefinition(name, l);
				else
					brd = new BusinessRuleDefinition(name, null);
				((List<BusinessRuleDefinition>) context.peek("rules")).add(brd);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/* Handles the param-element */
	XmlTagHandler paramTag = new XmlTagHandler("param") {
		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {
			try {
				// Only reached inside a businessrule element. It appends name and value to that
				// element's list, and a missing attribute is added as null.
				String name = atts.getValue("name");
				String val = atts.getValue("value");
				AttributeList l = (AttributeList) context.peek("tag_params");
				l.add(name, val);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	
	/**
	 * The typed toArray makes any list element that is not a BusinessRuleDefinition fail here with
	 * ArrayStoreException. An existing entry under the same name only causes a warning, and the
	 * new array is still passed to add.
	 */
	public void addClassRulesContainer(String mBeanName, List rules) {
		BusinessRuleDefinition[] rulesDefinitions = (BusinessRuleDefinition[]) rules.toArray(new BusinessRuleDefinition[rules.size()]); 
		ConfigContainerImpl cont = getCurrentContainer();
		if (cont.get(mBeanName) != null) {
			log.warn("There are duplicate mbeans defintions in the business rule definition. Please check your business rule configuration file");
		}
		cont.add(mBeanName, rulesDefinitions);
	}
}
