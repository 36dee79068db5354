/*
 * Named set of path layers built on JEnum, each identified by its string name, with Undefined
 * alongside the TU and AU variants.
 */
package no.dravivio.im.common.xc;

import no.dravivio.common.JEnum;

public class PathLayer extends JEnum {
    public static final PathLayer UNDEFINED   = new PathLayer("Undefined");

    public static final PathLayer TU12        = new PathLayer("TU12");
    public static final PathLayer TU3         = new PathLayer("TU3");
    public static final PathLayer AU4         = new PathLayer("AU4");
    public static final PathLayer AU42C       = new PathLayer("AU42C");
    public static final PathLayer AU44C       = new PathLayer("AU44C");
    public static final PathLayer AU48C       = new PathLayer("AU48C");
    public static final PathLayer AU416C      = new PathLayer("AU416C");

    /**
     * The constructor is package-private, so new layers can only be created inside this package.
     */
    PathLayer(java.lang.String name) {
      	super(name);
    }
}
