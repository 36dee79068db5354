/*
 * Declares the managed-object interface for device synchronization: T0 and T4 switch commands,
 * switch sources and current sources, the T4 minimum quality level, references to both synch
 * source tables, and the admin and operational synch sources.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.TableRef;

public interface SynchronizationMBean extends Mo {

    /**
     * The current sources, the table references and OperSynchSource have getters only, so they are
     * read-only through this interface.
     */
    public AxxEnum getT0currentSource();

    public AxxEnum getT0SwitchCommand();
    public void setT0SwitchCommand( AxxEnum switchCommand );

    public AxxEnum getT0SwitchSource();
    public void setT0SwitchSource( AxxEnum switchSource );

	public AxxEnum getT4currentSource();

    public AxxEnum getT4SwitchCommand();
    public void setT4SwitchCommand( AxxEnum switchCommand );

    public AxxEnum getT4SwitchSource();
    public void setT4SwitchSource( AxxEnum switchSource );

    public AxxEnum getT4minimumQualityLevel();
    public void setT4minimumQualityLevel( AxxEnum minimumQualityLevel );

	public TableRef getT0SynchSources();
	public TableRef getT4SynchSources();
	public AxxEnum getAdminSynchSource();
	public void setAdminSynchSource(AxxEnum adminSynchSource);
	public AxxEnum getOperSynchSource();

}
