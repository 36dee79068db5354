package no.dravivio.im.tplgy.util;

/**
 * Special interface for classes with an associated
 * route direction
 * 
 *  
 * 
 * 
 */
public interface IDirectionAware {

    /**
     * Set the route direction
     * @param routeDirection
     */
    public void setDirection(String routeDirection);
    
    /**
     * @return the route direction
     */
    public String getDirection();
    
}
