/*
 * Configures the generic ValidationService for link entities by supplying the configuration
 * property names for the run interval and initial sleep, default values for both, an entity type
 * code, the link manager obtained from IMLookup, and a filter object.
 */
package no.dravivio.im.tplgy.link.validator;

import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.im.tplgy.link.LinkManagerMBean;
import no.dravivio.im.tplgy.util.ValidationService;
import no.dravivio.mgt.AttributeList;

/**
 * 
 * 
 * Link Validator service
 * 
 *  
 */
public class LinkValidatorServiceImpl extends ValidationService {

	/**
	 * Instantiates a ValidationService for entities of type link
	 * 
	 * Run interval: tplgy.link.LinkValidator.RunInterval
	 * 
	 * Initial sleep time: tplgy.link.LinkValidator.InitialSleep
	 * 
	 */
	public LinkValidatorServiceImpl() {
		// The logger is passed up to the base class.
		super(Logger.getLogger());
	}


	/* (non-Javadoc)
	 * @see no.dravivio.im.tplgy.util.ValidationService#getIntervalProperty()
	 */
	@Override
	public String getIntervalProperty(  ) {
		return "tplgy.link.LinkValidator.RunInterval";
	}

	/* (non-Javadoc)
	 * @see no.dravivio.im.tplgy.util.ValidationService#getInitialSleepProperty()
	 */
	@Override
	public String getInitialSleepProperty(  ) {
		return "tplgy.link.LinkValidator.InitialSleep";
	}
	
	/* (non-Javadoc)
	 * @see no.dravivio.im.tplgy.util.ValidationService#getDefaultInitialSleep()
	 */
	@Override
	public long getDefaultInitialSleep(  ) {
		// 300000 is five minutes when counted in milliseconds.
		return 300000l;
	}
	
	/* (non-Javadoc)
	 * @see no.dravivio.im.tplgy.util.ValidationService#getDefaultInterval()
	 */
	@Override
	public long getDefaultInterval(  ) {
		// 86400000 is one day when counted in milliseconds.
		return 86400000l;
	}

    
    @Override
    public int getEntityType(  ) {
        return 1;
    }

    /* (non-Javadoc)
     * @see no.dravivio.im.tplgy.util.ValidationService#getManager()
     */
    @Override
    public IEntityDomainManager getManager(  ) {
        // The cast throws ClassCastException if the lookup returns an object that is not a
        // LinkManagerMBean.
        return (LinkManagerMBean)IMLookup.getLinkManager(  );
    }
    
    @Override
    public IWhere getWhere(  ) {
        // An AttributeList is returned as the IWhere filter; it holds only QueryType, set to 1.
        AttributeList result = new AttributeList();
        result.set("QueryType", new Integer(1));
        return result;
    }

}
