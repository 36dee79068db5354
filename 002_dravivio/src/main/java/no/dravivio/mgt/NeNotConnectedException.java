/*
 * Subclass of MGTRuntimeException with a no-argument constructor and one taking a message.
 */
package no.dravivio.mgt;

public class NeNotConnectedException extends MGTRuntimeException{
    static final long serialVersionUID = -1997103269304647153L;
    public NeNotConnectedException() {
        super();
    }
    public NeNotConnectedException(String s) {
        super(s);
    }
}
