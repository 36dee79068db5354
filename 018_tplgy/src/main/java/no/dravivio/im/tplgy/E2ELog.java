/*
 * Holds the loggers for the E2E categories and offers timing and query-trace helpers that write
 * only when the matching logger has debug enabled. perfStart stores the current time under an id
 * in a per-thread map, and perfStop removes that entry and logs the elapsed time on the
 * Performance logger, so both calls for an id must run on the same thread. printQuery formats a
 * handler name, the selected fields and a where list onto the Query logger.
 */
package no.dravivio.im.tplgy;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.util.Duration;
import no.dravivio.mgt.AttributeList;

public class E2ELog {
    
    public static final Logger activation;
    public static final Logger routing;
    public static final Logger routingVerbose;
    public static final Logger routingVerbPerf;
    public static final Logger persistence;
    public static final Logger validation;
    public static final Logger query;
    
    public static final String CATEGORY_ROOT="E2E";
    public static final String CATEGORY_PERFORMANCE=CATEGORY_ROOT+".Performance";
    public static final String CATEGORY_ACTIVATION=CATEGORY_ROOT+".Activation";
    public static final String CATEGORY_ROUTING=CATEGORY_ROOT+".Routing";
    public static final String CATEGORY_ROUTING_VERBOSE=CATEGORY_ROOT+".VerboseRouting";
    public static final String CATEGORY_ROUTING_VERBOSE_PERF=CATEGORY_ROUTING_VERBOSE+".Perf";
    public static final String CATEGORY_PERSISTENCE=CATEGORY_ROOT+".Persistence";
    public static final String CATEGORY_VALIDATION=CATEGORY_ROOT+".Validation";
    public static final String CATEGORY_QUERY=CATEGORY_ROOT+".Query";
    
    /**
     * Initialised in textual order before the static block runs; kept private so timing output
     * goes only through perfStart and perfStop.
     */
    private static Logger perf =  Logger.getLogger(CATEGORY_PERFORMANCE);
    static {
        activation = Logger.getLogger(CATEGORY_ACTIVATION);
        routing = Logger.getLogger(CATEGORY_ROUTING);
        routingVerbose = Logger.getLogger(CATEGORY_ROUTING_VERBOSE);
        routingVerbPerf = Logger.getLogger(CATEGORY_ROUTING_VERBOSE_PERF);
        persistence = Logger.getLogger(CATEGORY_PERSISTENCE);
        validation = Logger.getLogger(CATEGORY_VALIDATION);
        query = Logger.getLogger(CATEGORY_QUERY);
    }
    
    /**
     * Each thread gets its own HashMap from id to start time, so the same id used on two threads
     * never collides.
     */
    private static ThreadLocal perfRegistry = new ThreadLocal(){
        protected Object initialValue() {
            return new HashMap();
        }
    };
	
	public static final void perfStart(final String id){
	    if(perf.isDebugEnabled()){
            synchronized(perfRegistry){                
                Map reg = (Map)perfRegistry.get();
                synchronized(reg){
                    // A second start with the same id before a stop overwrites the earlier time.
                    reg.put(id, new Long(System.currentTimeMillis()));
                }
            }		    
		}
	}
	
	public static final void perfStop(final String id, String adtText){
	    if(perf.isDebugEnabled()){
            long t2 = System.currentTimeMillis();
            Long prev = null;
            synchronized(perfRegistry){
                Map reg = (Map) perfRegistry.get();
                synchronized(reg){
                    prev = (Long)reg.remove(id);
                }
            }
    		// Null when no start was recorded for this id on this thread, for instance when debug
    		// was off at perfStart and on by perfStop; then nothing is logged.
    		if (null != prev) {
    			
    			perf.debug( id + ":  "
    					+ Duration.asString(t2 - prev.longValue())
    					+ (null == adtText ? "" : "\n" + adtText));
    		}
		}
	}
	
	public static void perfStop(final String id){
	    perfStop(id, null);
	}
	
	public static void printQuery(final String handlerName,
								  final String[] select, 
								  final AttributeList where) {
		if (query.isDebugEnabled()) {
			StringBuffer buf = new StringBuffer();
			buf.append("Query[").append(handlerName).append("] SELECT: ");
			// For select {"a","b"} the loop below appends "a,b ", while a null or empty select
			// appends "ALL ".
			if (null == select || 0 == select.length) {
				buf.append("ALL").append(" ");
			}else{
				for (int i = 0; i < select.length; i++) {
					buf.append(select[i]);
					if (i + 1 < select.length) {
						buf.append(",");
					}else{
						buf.append(" ");
					}					
				}
			}
			buf.append("\nWHERE:\n");
			// where must not be null, since toColumnString is called on it whenever query debug is
			// enabled.
			buf.append(where.toColumnString());
			query.debug(buf);
		}
	}
}
