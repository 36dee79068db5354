/*
 * Holds the configuration of one business rule and builds the rule object from it. Setters take
 * raw configuration strings: the destination is split into context and name, the sources into
 * trimmed attribute names, and the expression is parsed at once, so syntax errors surface while
 * configuring. checkExpressionVars should run after the expression and actions are set, because it
 * derives the source list from the variables those expressions use. createBusinessRule then
 * instantiates the rule class by reflection and hands it this definition and its parameters.
 */
package no.dravivio.mgt.rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.expr.Expression;
import no.dravivio.common.expr.TraversingVisitor;
import no.dravivio.common.expr.Variable;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.rule.inf.IBusinessRule;

public class BusinessRuleDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String          ruleClassName;

    /**
     * Passed to the created rule's handleAttributesHook, and only when not null.
     */
    private AttributeList   ruleParams;

    private String          mBean;

    private String          destination;

    private String          destContext;

    /**
     * Parsed form of the rule expression; null when none or an empty string was given.
     */
    private Expression      expr;

    /**
     * Names of the attributes whose values become expression variables when an ExpressionRule
     * evaluates.
     */
    private String[]        sources;

    private List<ActionDefinition> actions;

    private static Logger   log                = Logger.getLogger( );

    public BusinessRuleDefinition( String ruleClassName ) {
        this.ruleClassName = ruleClassName;
    }

    public BusinessRuleDefinition( String rule_cn, AttributeList params ) {
        ruleClassName = rule_cn;
        ruleParams = params;
    }

    // Management type set/gets

    /**
     * Returns the classname part of the business rule.
     *
     * @return The class name of the business rule implementation
     */
    public String getRuleClassName( ) {
        return ruleClassName;
    }

    /**
     * Returns the attributelist part of the business rule.
     *
     * @return The rule parameters
     */
    public AttributeList getRuleParams( ) {
        return ruleParams;
    }

    /**
     * Returns the MBean for the business rule.
     */
    public String getMBean( ) {
        return mBean;
    }

    public void setMBean( String mBean ) {
        this.mBean = mBean;
    }

    public String getDestination( ) {
        return destination;
    }

    public String getDestinationContext( ) {
        return destContext;
    }

    /**
     * A value "ctx:name" sets both parts, e.g. "Card:slot" gives context "Card" and destination
     * "slot"; pieces beyond the second are ignored. A value without a colon leaves the existing
     * context unchanged, and null clears the destination but not the context.
     */
    public void setDestination( String destination ) {
        if ( destination != null ) {
            String[] array = StringUtil.split( destination, ":" );
            if ( array.length > 1 ) {
                this.destination = array[1];
                setDestinationContext( array[0] );
            } else {
                this.destination = array[0];
            }
        } else {
            this.destination = null;
        }
    }

    public Expression getExpr( ) {
        return expr;
    }

    public void setExpr( String expr ) throws ParseException {
        this.expr = toExpression( expr );
    }

    public String[] getSources( ) {
        return sources;
    }

    public void setSources( String[] sourceAtts ) {
        sources = sourceAtts;
    }

    /**
     * Splits on commas and trims each name, so " a, b " becomes {"a", "b"}; null leaves the
     * current sources in place.
     */
    public void setSources( String sourceAtts ) {
        if ( sourceAtts != null ) {
            sources = sourceAtts.split( "," );
            for ( int i = 0; i < sources.length; i++ ) {
                sources[i] = sources[i].trim( );
            }
        }
    }

    public void setActions( List<ActionDefinition> actions ) {
        this.actions = actions;
    }

    /**
     * Appends one action and creates the list on first use, so repeated calls accumulate actions
     * in configuration order.
     */
    public void setAction( ActionDefinition actionDefinition ) {
        if ( actions == null ) {
            actions = new ArrayList<ActionDefinition>( );
        }
        actions.add( actionDefinition );
    }

    public List<ActionDefinition> getActions( ) {
        return actions;
    }

    /**
     * Gathers the main expression and each action's when, enabled and visible expressions, then
     * walks them all with one collector. The LinkedHashSet drops duplicates and keeps first-seen
     * order, so a variable used in both expr and a when clause appears once. Action value strings
     * are not parsed and add no names.
     */
    public Collection<String> getExpressionVarnames( ) {
        Collection<Expression> expressions = new ArrayList<Expression>( );
        if ( getExpr( ) != null ) {
            expressions.add( getExpr( ) );
        }
        for ( ActionDefinition action : getActions( ) ) {
            if ( action.getWhen( ) != null ) {
                expressions.add( action.getWhen( ) );
            }
            if ( action.getEnabled( ) != null ) {
                expressions.add( action.getEnabled( ) );
            }
            if ( action.getVisible( ) != null ) {
                expressions.add( action.getVisible( ) );
            }
        }
        VarCollector col = new VarCollector( );
        for ( Expression expr : expressions ) {
            expr.accept( col );
        }
        return col.varNames;
    }

    /**
     * Fills the sources from the expression variables only when no sources were configured and the
     * rule is an ExpressionRule, named explicitly or by default. An explicit source list or
     * another rule class is left alone, and finding no variables leaves the sources null.
     */
    public void checkExpressionVars( ) {
        String[] srcs = getSources( );
        String clname = getRuleClassName( );
        if ( srcs == null && ( clname == null || clname.equals( ExpressionRule.class.getName( ) ) ) ) {
            Collection<String> varnames = getExpressionVarnames( );
            if ( !varnames.isEmpty( ) ) {
                setSources( varnames.toArray( new String[varnames.size( )] ) );
            }
        }
    }

    /**
     * Class.forName plus newInstance needs a public no-argument constructor. The definition is
     * attached before the parameter hook runs, so the hook can read it. Any failure is logged and
     * null is returned.
     */
    public IBusinessRule createBusinessRule( ) {
        IBusinessRule rule = null;
        try {
            if ( ruleClassName == null ) {
                // just the parameters may be set
                // we will then create a expression rule
                ruleClassName = "no.dravivio.mgt.rule.ExpressionRule";
            }
            // The default name is stored in the field, so later calls and getRuleClassName report
            // ExpressionRule.
            Class<?> clazz = Class.forName( ruleClassName );
            rule = (IBusinessRule)clazz.newInstance( );
            rule.setRuleDefinition( this );
            if ( ruleParams != null ) {
                rule.handleAttributesHook( ruleParams );
            }
        } catch ( Exception e ) {
            log.warn( "Failed instansiating business rule " + ruleClassName, e );
        }
        return rule;
    }

    /**
     * Null and the empty string both map to null, so setExpr("") clears the expression; parse
     * errors propagate to the caller.
     */
    static Expression toExpression( String str ) throws ParseException {
        Expression expr;
        if ( str == null || "".equals( str ) ) {
            expr = null;
        } else {
            expr = Expression.create( str );
        }
        return expr;
    }

    /**
     * Records the name of every variable node it is visited with; getExpressionVarnames reads
     * varNames directly.
     */
    public static class VarCollector extends TraversingVisitor {

        Set<String> varNames = new LinkedHashSet<String>( );

        public void visit( Variable elt ) {
            varNames.add( elt.getName( ) );
        }
    }

    /**
     * An empty collection leaves the current sources unchanged.
     */
    public void setSources( Collection<String> names ) {
        if ( !names.isEmpty( ) ) {
            setSources( names.toArray( new String[names.size( )] ) );
        }
    }

    public void setDestinationContext( String destinationContext ) {
        destContext = destinationContext;
    }
}
