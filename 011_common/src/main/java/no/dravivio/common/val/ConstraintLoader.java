package no.dravivio.common.val;

import java.lang.reflect.Constructor;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import no.dravivio.common.config.ConfigEntityResolver;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;

/**
 * parses constraints.xml files and initialises a ConstraintRepositoryImpl with new constraints.
 * Note: available constraint types are int, double, string, bytearray, enum, stringenum, bitint and factory.
 */
public class ConstraintLoader extends XmlConfigLoader {
    /** xml tag. */
    private static final String TAG_ITEM = "item";
    /** xml attribute. */
    private static final String ATT_VAL = "val";

    /**
     * Handler fields are initialised after super() returns and before this body runs, so none of
     * them is null here. Each mapper field is declared above the handler that takes it, so the
     * handler receives a non-null mapper; moving a mapper below its handler would pass null.
     */
    public ConstraintLoader() {
        super();

        constraintsMapper.addHandlers(new XmlTagHandler[] {
            xmlEnum, xmlInt, xmlByteArray, xmlDouble, xmlString, xmlStringEnum,
            xmlFactory, xmlBitInt
        });

        // Three handlers share the tag name "item", and each is registered under a different
        // parent mapper. An item is then read as an enum, stringenum or bitint value according to
        // its enclosing tag.
        enumMapper.addHandlers(new XmlTagHandler[] {
           xmlEnumItem, xmlFormat
        });

        // xmlFormat is shared by enum, stringenum, int, bytearray, string and double, but not by
        // bitint or factory, so a format tag inside those two has no handler here.
        stringEnumMapper.addHandlers(new XmlTagHandler[] {
           xmlStringEnumItem, xmlFormat
        });

        factoryMapper.addHandlers(new XmlTagHandler[] {
           xmlFactoryParamItem
        });

        intMapper.addHandlers(new XmlTagHandler[] {
           xmlFormat
        });

        byteArrayMapper.addHandlers(new XmlTagHandler[] {
           xmlFormat
        });

        stringMapper.addHandlers(new XmlTagHandler[] {
           xmlFormat
        });

        doubleMapper.addHandlers(new XmlTagHandler[] {
           xmlFormat
        });

        bitIntMapper.addHandlers(new XmlTagHandler[] {
           xmlBitIntItem
        });

        // The root tag must be "constraints". All child mappers are filled before the parser is
        // set up.
        XmlTagHandler xmlConstraints = new XmlTagHandler("constraints", constraintsMapper);
        super.initParser(xmlConstraints);
    }

    /**
     * {@inheritDoc}
     */
    protected void handleInclude(final String include) {
        // Before any include is followed, the current container gets a ConstraintOverrideResolver.
        // A resolver of that type is kept as it is; a null resolver or one of any other type is
        // replaced.
        ConfigEntityResolver res = getCurrentContainer().getEntityResolver();
        if (res == null || !(res instanceof ConstraintOverrideResolver)) {
            getCurrentContainer().setEntityResolver(new ConstraintOverrideResolver());
        }
        super.handleInclude(include);

    }

    /** Variable <code>constraintsMapper</code> is the mapper for the constraints tag. */
    private XmlTagMapper constraintsMapper = new XmlTagMapper();

    /** Variable <code>enumMapper</code> is the mapper for the enum tag. */
    private XmlTagMapper enumMapper = new XmlTagMapper();

    /** Variable <code>stringEnumMapper</code> is the mapper for the stringenum tag. */
    private XmlTagMapper stringEnumMapper = new XmlTagMapper();

    /** Variable <code>factoryMapper</code> is the mapper for the factory tag. */
    private XmlTagMapper factoryMapper = new XmlTagMapper();

    /** Variable <code>stringMapper</code> is the mapper for the string tag. */
    private XmlTagMapper stringMapper = new XmlTagMapper();

    /** Variable <code>intMapper</code> is the mapper for the int tag. */
    private XmlTagMapper intMapper = new XmlTagMapper();

    /** Variable <code>doubleMapper</code> is the mapper for the double tag. */
    private XmlTagMapper doubleMapper = new XmlTagMapper();

    /** Variable <code>bitIntMapper</code> is the mapper for the bitint tag. */
    private XmlTagMapper bitIntMapper = new XmlTagMapper();

    /** Variable <code>byteArrayMapper</code> is the mapper for the byteArray tag. */
    private XmlTagMapper byteArrayMapper = new XmlTagMapper();

    /** Handler for the enum tag. */
    public XmlTagHandler xmlEnum = new XmlTagHandler("enum", enumMapper) {
        /**
         * Handle enum tag defining a new enum constraint.
         * @param atts Attributes containing the<br>
         *        id attribute specifying the unique constraint id<br>
         *        extends specifying parent constraints, separated by comma/semicolon<br>
         *        default attribute specifying the default value (decimal or 0x-prefixed hex)
         * @param context
         */
        public void startElement(Attributes atts, XmlContext context) {
            // The enum is only stored in the context here. It is added to the repository in
            // endElement, after its item and format children have been applied to it.
            try {
                String id = atts.getValue("id");

                // constraint ids this new constraint names as its parents
                String extendsStr = atts.getValue("extends");

                Set<String> parentIds = new HashSet<String>();
                if (extendsStr != null) {
                  // separate id's by comma and semicolons
                  StringTokenizer st = new StringTokenizer(extendsStr, ",;");
                  // For example "a;b,,c" gives {a, b, c}: repeated delimiters give no empty
                  // tokens, and the set drops duplicate ids. Spaces are not delimiters, so "a, b"
                  // gives " b".
                  while (st.hasMoreTokens()) {
                    parentIds.add(st.nextToken());
                  }
                }

            	AxxEnumConstraint econ = new AxxEnumConstraint(id);
                // the items of the parents first; an item of this enum replaces one of the same value
                for (String parentId : parentIds) {
                    AxxValueConstraint parent = ((ConstraintRepositoryImpl) getCurrentContainer()).getConstraint(parentId);
                    if (parent instanceof AxxEnumConstraint) {
                        AxxEnumConstraint pcon = (AxxEnumConstraint) parent;
                        for (AxxEnum item : pcon.getAxxValueSet()) {
                            int v = item.value();
                            econ.addValue(v, pcon.getLabel(v), pcon.getDescription(v), pcon.getId(v));
                        }
                    }
                }

                String defStr = atts.getValue("default");
                if (defStr != null) {
                	int val = 0;
                	// Only a lowercase "0x" prefix selects hex: "0x1F" and "31" both give 31,
                	// while "0X1F" goes to the decimal parse and throws. "0xFFFFFFFF" exceeds int
                	// and throws too; the outer catch then clears "con", so the enum is not added.
                	if (defStr.startsWith("0x")) {
                		val = Integer.parseInt(defStr.substring(2), 16);
                	}
                	else {
                		val = Integer.parseInt(defStr);
                	}
                	econ.setDefaultValue(new AxxEnum(val, id));
                }

                // The item, format and end handlers all find the constraint under the key "con".
                context.set("con", econ);
            }
            catch (Exception e) {
                context.set("con", null);
                e.printStackTrace();
            }
        }

        /**
         * add the read enum constraint to the repository.
         * @param context
         */
        public void endElement(XmlContext context) {
            ConstraintRepositoryImpl rep = (ConstraintRepositoryImpl) getCurrentContainer();
            AxxValueConstraint con = (AxxValueConstraint) context.get("con");
            if (con != null) {
                rep.addConstraint(con);
            }
        }
    };

    /** Handler for the item tag. */
    public XmlTagHandler xmlEnumItem = new XmlTagHandler("item") {
        /**
         * add the value item to the enum constraint.
         * @param atts Attributes containing the<br>
         *        val attribute specifying the numeric value (decimal or 0x-prefixed hex)<br>
         *        label, desc and id attributes of the value
         * @param context
         */
        public void startElement(Attributes atts, XmlContext context) {
            try {
                // This relies on the enclosing enum having put "con" in the context. A missing val
                // attribute throws on startsWith and is logged with the source id; only that item
                // is skipped.
                AxxEnumConstraint econ = (AxxEnumConstraint) context.get("con");
                int val = 0;
                String valStr = atts.getValue("val");
                // The same hex rule as the enum default applies: "0x10" gives 16 and "10" gives
                // 10.
                if (valStr.startsWith("0x")) {
                    val = Integer.parseInt(valStr.substring(2), 16);
                }
                else {
                    val = Integer.parseInt(valStr);
                }
                econ.addValue(val, atts.getValue("label"), atts.getValue("desc"), atts.getValue("id"));
            }
            catch (Exception e) {
                log.error("Exception caught in startElement of 'item' handler, parsing " + getCurrentSource().getId(), e);
            }
        }
    };

    /** Handler for the byteArray tag. */
    public XmlTagHandler xmlByteArray = new XmlTagHandler("bytearray", byteArrayMapper) {
        /**
         * Handle byteArray tag defining a new byte array constraint.
         * @param atts Attributes containing the<br>
         *        id attribute specifying the unique constraint id<br>
         *        length attribute specifying "min..max" number of bytes,
         *             or a single value used as both min and max
         * @param context
         */
        public void startElement(Attributes atts, XmlContext context) {
            // Unlike enum, the bytearray constraint is added to the repository as soon as its
            // start tag is read.
            try {
                ConstraintRepositoryImpl rep = (ConstraintRepositoryImpl) getCurrentContainer();
                String id = atts.getValue("id");
                String length = atts.getValue("length");

                // either a single length or ".." between min and max length
                String minMax[] = length.split("\\.\\.");
                ByteArrayConstraint byteArrayConst = new ByteArrayConstraint();
                // With three or more parts, such as "1..2..3", nothing is added and "con" is not
                // set, so any format child has no constraint from this tag.
                if (minMax.length != 1 && minMax.length != 2) {
                    log.error("Problem processing constraint for ByteArray");
                } else {

                    byteArrayConst.setConstraintId(id);
                    byteArrayConst.setMinBytes(new Integer(minMax[0]));
                    if (minMax.length == 2) {

                        byteArrayConst.setMaxBytes(new Integer(minMax[1]));
                    } else {
                        byteArrayConst.setMaxBytes(new Integer(minMax[0]));
                    }
                    rep.addConstraint(byteArrayConst);
                    context.set("con", byteArrayConst);
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    /** Handler for the int tag. */
    public XmlTagHandler xmlInt = new XmlTagHandler("int", intMapper) {
        /**
         * Handle int tag defining a new int constraint.
         * @param atts Attributes containing the<br>
         *        id attribute specifying the unique constraint id<br>
         * @param context
         */
        public void startElement(Attributes atts, XmlContext context) {
            // The constraint is added in this start handler, so format children act on the same
            // object that was added.
            try {
                ConstraintRepositoryImpl rep = (ConstraintRepositoryImpl) getCurrentContainer();
                String id = atts.getValue("id");
                String defStr = atts.getValue("default");
                String val = atts.getValue(ATT_VAL);
                String step = atts.getValue("step");
                String mantadoryStep = atts.getValue("mantadorystep");
                Boolean mantadory = Boolean.TRUE;
                // Only "false", compared without regard to case, turns off the mandatory step. A
                // missing attribute or any other value leaves it TRUE.
                if (mantadoryStep != null && mantadoryStep.equalsIgnoreCase("false")) {
                    mantadory = Boolean.FALSE;
                }
                AxxValueConstraint con = null;
                // The presence of a step attribute alone picks the step class and, below, the step
                // parser.
                if (step != null) {
                    con = new AxxIntStepConstraint(id, mantadory);
                } else {
                    con = new AxxIntConstraint(id);
                }
                // The default is parsed as decimal only, with no 0x form. A bad default throws to
                // the outer catch, and then the constraint is neither added nor stored in the
                // context.
                if (defStr != null) {
                    if (con instanceof AxxIntStepConstraint) {
                        con.setDefaultValue(new AxxStepInteger(Integer.parseInt(defStr), id));
                    } else {
                        con.setDefaultValue(new AxxInteger(Integer.parseInt(defStr), id));
                    }
                }

                // A val or step that fails to parse is only logged. The constraint is still added,
                // without the range.
                if (step != null && (val != null || "".equals(val))) {
                    try {
                        ((AxxIntStepConstraint) con).parseIntegerConstraint((AxxIntStepConstraint) con, val, step);
                    } catch (NumberFormatException nfe) {
                        log.warn("Failed parsing integer step constraint '" + val + " step=" + step + "'");
                    } catch (ClassCastException cce) {
                        String msg = "The class type for tag <int> must be of type no.dravivio.common.val.AxxStepInteger";
                        log.warn(msg, new EnvironmentException(msg, cce));
                    }
                } else if (val != null || "".equals(val)) {
                    try {
                        AxxIntConstraint.parseIntegerConstraint((AxxIntConstraint) con, val);
                    } catch (NumberFormatException nfe) {
                        log.warn("Failed parsing integer constraint '" + val + "'");
                    }
                }

                rep.addConstraint(con);
                context.set("con", con);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** Handler for the double tag. */
    public XmlTagHandler xmlDouble = new XmlTagHandler("double", doubleMapper) {
        /**
         * Handle double tag defining a new double constraint.
         * @param atts Attributes containing the<br>
         *        id attribute specifying the unique constraint id<br>
         *        default attribute specifying the default value
         * @param context
         */
        public void startElement(Attributes atts, XmlContext context) {
            // This follows the int handler: the step attribute picks the class, and only "false"
            // turns off the mandatory step.
            try {
                ConstraintRepositoryImpl rep = (ConstraintRepositoryImpl) getCurrentContainer();
                String id = atts.getValue("id");
                String defStr = atts.getValue("default");
                String val = atts.getValue(ATT_VAL);
                String step = atts.getValue("step");
                String mantadoryStep = atts.getValue("mantadorystep");
                Boolean mantadory = Boolean.TRUE;
                if (mantadoryStep != null && mantadoryStep.equalsIgnoreCase("false")) {
                    mantadory = Boolean.FALSE;
                }
                AxxValueConstraint con = null;
                if (step != null) {
                    con = new AxxDoubleStepConstraint(id, mantadory);
                } else {
                    con = new AxxDoubleConstraint(id);
                }

                // The default goes through Double.parseDouble. A bad value reaches the outer
                // catch, and the constraint is not added.
                if (defStr != null) {
                    if (con instanceof AxxDoubleStepConstraint) {
                        con.setDefaultValue(new AxxStepDouble(Double.parseDouble(defStr), id));
                    } else {
                        con.setDefaultValue(new AxxDouble(Double.parseDouble(defStr), id));
                    }
                }

                // Parse failures only warn, and the constraint is added either way.
                if (step != null && (val != null || "".equals(val))) {
                    try {
                        ((AxxDoubleStepConstraint) con).parseDoubleConstraint((AxxDoubleStepConstraint) con, val, step);
                    } catch (NumberFormatException nfe) {
                        log.warn("Failed parsing integer step constraint '" + val + " step=" + step + "'");
                    } catch (ClassCastException cce) {
                        String msg = "The class type for tag <double> must be of type no.dravivio.common.val.AxxStepDouble";
                        log.warn(msg, new EnvironmentException(msg, cce));
                    }
                } else if (val != null || "".equals(val)) {
                    try {
                         AxxDoubleConstraint.parseDoubleConstraint((AxxDoubleConstraint) con, val);
                    } catch (NumberFormatException nfe) {
                        log.warn("Failed parsing double constraint '" + val + "'");
                    }
                }

                rep.addConstraint(con);
                context.set("con", con);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** Handler for the string tag. */
    public XmlTagHandler xmlString = new XmlTagHandler("string", stringMapper) {
        /**
         * Handle string tag defining a new string constraint.
         * @param atts Attributes containing the<br>
         *        id attribute specifying the unique constraint id<br>
         *        default attribute specifying the default value
         * @param context
         */
        public void startElement(Attributes atts, XmlContext context) {
            try {
                ConstraintRepositoryImpl rep = (ConstraintRepositoryImpl) getCurrentContainer();
                String id = atts.getValue("id");
                String defStr = atts.getValue("default");
                String pattern = atts.getValue("pattern");
                String display = atts.getValue("display");

                // pattern and display are passed on as read, so they may be null.
                AxxStringConstraint con = new AxxStringConstraint(id);
                con.setPattern(pattern);
                con.setDisplayHints(display);
                if (defStr != null) {
                    con.setDefaultValue(new AxxString(defStr, id));
                }
                rep.addConstraint(con);
                context.set("con", con);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** Handler for the factory tag. */
    public XmlTagHandler xmlFactory = new XmlTagHandler("factory", factoryMapper) {
        /**
         * Handle factory tag defining a new factory constraint.
         * @param atts Attributes containing the<br>
         *        id attribute specifying the unique constraint id<br>
         *        classname attribute specifying the name of the class
         *        to be used to create an instance of the constraint.<br>
         *        ttl optional parameter passed to the factory as its time to live.
         * @param context
         */
        public void startElement(Attributes atts, XmlContext context) {
            // These attributes are read outside the try so the catch blocks can name the class.
            String id = atts.getValue("id");
            String classname = atts.getValue("classname");
            String ttl = atts.getValue("ttl");
            try {
                // The class needs an accessible no-arg constructor and must implement
                // ConstraintFactory. If it does not, or if classname is null, the exception is
                // caught and "factory" is not set.
                Class clazz = Class.forName(classname);
                ConstraintFactory factory = (ConstraintFactory) clazz.newInstance();
                factory.setConstraintId(id);
                if (ttl != null) {
                    try {
                        // A ttl that is not a number is only logged, and the factory is still
                        // registered.
                        factory.setTimeToLive(Integer.parseInt(ttl));
                    }
                    catch (NumberFormatException nfe) {
                        log.warn("Failed reading ttl attribute for " + classname);
                    }
                }
                // Each factory gets a fresh list, so attribute children are not carried over from
                // an earlier factory.
                context.set("factory", factory);
                // list to hold values in child elements.
                context.set("attributes", new ArrayList<String[]>());
            }
            catch (ClassNotFoundException cnfe) {
                log.error("Failed loading class " + classname + " in " + getCurrentSource(), cnfe);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Parameters are applied here, not at start, because the attribute children are read
        // between the start and end tags. They are passed in document order, and then the factory
        // is registered.
        public void endElement (XmlContext context) {
            try {
              ConstraintFactory factory = (ConstraintFactory) context.get("factory");
              if ( factory == null ) {
          // factory == null if failed to load class.
		          return;
		      }
              List<String[]> params = (List<String[]>) context.get("attributes");
              Iterator<String[]> iter = params.iterator();
              while (iter.hasNext()) {
                String[] next_param = iter.next();
                factory.addParameterValue(next_param[0],next_param[1]);
              }
              ConstraintRepositoryImpl rep = (ConstraintRepositoryImpl) getCurrentContainer();
              rep.addConstraintFactory(factory);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    /** Handler for child values in factory. */
    public XmlTagHandler xmlFactoryParamItem = new XmlTagHandler("attribute") {
        public void startElement (Attributes atts, XmlContext context) {
          try {
              // The list comes from the enclosing factory's start handler. A missing name or value
              // attribute is stored as null.
              List<String[]> paramList = (List<String[]>) context.get("attributes");
              String pname = atts.getValue("name");
              String pvalue = atts.getValue("value");
              paramList.add(new String[] {pname,pvalue});
              context.set("attributes", paramList);
          }
          catch (Exception e) {
              e.printStackTrace();
          }
        }
    };

    /** Handler for the stringenum tag. */
    public XmlTagHandler xmlStringEnum = new XmlTagHandler("stringenum", stringEnumMapper) {
        /**
         * Handle stringenum tag defining a new stringenum constraint.
         * @param atts Attributes containing the<br>
         *        id attribute specifying the unique constraint id<br>
         * @param context
         */
        public void startElement(Attributes atts, XmlContext context) {
            // The default is not checked against the items that follow. The constraint is added
            // only in endElement.
            try {
                String id = atts.getValue("id");
                AxxStringEnumConstraint econ = new AxxStringEnumConstraint(id);
                String defStr = atts.getValue("default");
                if (defStr != null) {
                    econ.setDefaultValue(new AxxStringEnum(defStr, id));
                }
                context.set("con", econ);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * add the read stringenum constraint to the repository.
         * @param context
         */
        public void endElement(XmlContext context) {
            ConstraintRepositoryImpl rep = (ConstraintRepositoryImpl) getCurrentContainer();
            rep.addConstraint((AxxValueConstraint) context.get("con"));
        }
    };

    /** Handler for the item tag. */
    public XmlTagHandler xmlStringEnumItem = new XmlTagHandler("item") {
        /**
         * add the value item to the stringenum constraint.
         * @param atts Attributes containing the<br>
         *        val attribute specifying the string value<br>
         *        label attribute specifying the label corresponding to the value<br>
         *        desc attribute specifying the description
         * @param context
         */
        public void startElement(Attributes atts, XmlContext context) {
            try {
                // The string value, label and desc are passed as read, each possibly null.
                AxxStringEnumConstraint econ = (AxxStringEnumConstraint) context.get("con");
                String val = atts.getValue("val");
                String label = atts.getValue("label");
                String desc = atts.getValue("desc");
                econ.addValue(val, label, desc);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** Handler for the format tag. */
    public XmlTagHandler xmlFormat = new XmlTagHandler("format") {
        /**
         * Sets java.text.Format on a constraint
         * @param atts Attributes containing the<br>
         *        class attribute specifying the java.text.Format, default is java.text.MessageFormat<br>
         *        pattern attribute specifying the format pattern
         * @param context
         */
        public void startElement(Attributes atts, XmlContext context) {
            try {
                String classname = atts.getValue("class");
                String pattern = atts.getValue("pattern");
                AxxValueConstraint con = (AxxValueConstraint) context.get("con");
                Format format = null;
                // With no class and a pattern, a MessageFormat is used. With a class and a
                // pattern, the class's String constructor is called; with a class only, its no-arg
                // constructor. With neither, Class.forName(null) throws, a warning is logged and
                // no format is set.
                if (classname == null && pattern != null) {
                    format = new MessageFormat(pattern);
                } else {
                    try {
                        if (pattern != null) {
                            Constructor c = Class.forName(classname).getConstructor(new Class[]{String.class});
                            format = (Format) c.newInstance(new Object[]{pattern});
                        } else {
                            format = (Format) Class.forName(classname).newInstance();
                        }
                    } catch (Exception ex) {
                        String err_msg = "Failed to create Format from '" + classname + "'";
                        if (pattern != null) err_msg += " (pattern:'" + pattern + "')";
                        log.warn(err_msg, ex);
                    }
                }
                // A format that could not be built leaves the constraint's existing format
                // unchanged.
                if (format != null) con.setFormat(format);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** Handler for the bitint tag. */
    public XmlTagHandler xmlBitInt = new XmlTagHandler("bitint", bitIntMapper) {
        /**
         * Handle bitint tag defining a new bitint constraint.
         * @param atts Attributes containing the<br>
         *        id attribute specifying the unique constraint id<br>
         * @param context
         */
        public void startElement(Attributes atts, XmlContext context) {
            try {
                String id = atts.getValue("id");
                AxxBitIntegerConstraint abicon = new AxxBitIntegerConstraint(id);

                String defStr = atts.getValue("default");
                if (defStr != null) {
                    // The default is decimal only and is wrapped as an AxxEnum.
                    abicon.setDefaultValue(new AxxEnum(Integer.parseInt(defStr), id));
                }
                context.set("con", abicon);
            }
            catch (Exception e) {
                context.set("con", null);
                e.printStackTrace();
            }
        }

        // Like enum, the bitint is added only after all its items have been applied.
        public void endElement(XmlContext context) {
            ConstraintRepositoryImpl rep = (ConstraintRepositoryImpl) getCurrentContainer();
            AxxValueConstraint con = (AxxValueConstraint) context.get("con");
            if (con != null) {
                rep.addConstraint(con);
            }
        }
    };

    /** Handler for the bitint item tag. */
    public XmlTagHandler xmlBitIntItem = new XmlTagHandler("item") {
        /**
         * add the read bitInt constraint item to the bitint constraint.
         * @param atts Attributes containing the<br>
         *        bitpos attribute specifying the bit position.
         *        label attribute specifying the label.
         *        excludes attribute specifying what bits to exclude.
         *        includes attribute specifying what bits to include.
         *
         * @param context
         */
        public void startElement(Attributes atts, XmlContext context) {
            try {
                AxxBitIntegerConstraint abicon = (AxxBitIntegerConstraint) context.get("con");
                String bitposStr = atts.getValue("bitpos");
                String label = atts.getValue("label");
                String excludes = atts.getValue("excludes");
                String includes = atts.getValue("includes");

                // bitpos is required. A missing or non-numeric value skips the whole item,
                // including its exclude and include rules.
                int bitpos = Integer.parseInt(bitposStr);

                // The bit value is added before any rule that refers to it.
                abicon.addValue(bitpos, label);

                if (excludes != null) {
                    // Delimiters are space, comma and semicolon. For example "1, 2;x" adds rules
                    // for 1 and 2; "x" is logged and skipped, and the remaining tokens are still
                    // read.
                    StringTokenizer st = new StringTokenizer(excludes, " ,;");
                    while (st.hasMoreTokens()) {
                        try {
                            String token = st.nextToken();
                            int excludedBitpos = Integer.parseInt(token);
                            abicon.addExcludeRule(bitpos, excludedBitpos);
                        }
                        catch (NumberFormatException nfe) {
                            log.warn("Failed parsing integer in string " + excludes, nfe);
                        }
                    }
                }
                if (includes != null) {
                    StringTokenizer st = new StringTokenizer(includes, " ,;");
                    while (st.hasMoreTokens()) {
                        try {
                            String token = st.nextToken();
                            int inxcludedBitpos = Integer.parseInt(token);
                            abicon.addIncludeRule(bitpos, inxcludedBitpos);
                        }
                        catch (NumberFormatException nfe) {
                            log.warn("Failed parsing integer in string " + includes, nfe);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
