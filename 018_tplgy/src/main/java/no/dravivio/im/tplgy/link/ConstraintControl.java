package no.dravivio.im.tplgy.link;

/**
 * Methods for validating objects before they are used, for ensuring consistency in
 * the creation and modification of data.
 */
public interface ConstraintControl {
    /**
     * Checks data while the instance is in consistent state. The contract
     * allows the data to be altered in the process of asserting it.
     * <p/>
     * Entry criteria: <ul>
     * <li> The consuming component has ensured that no data modification
     * is in progress based on given data states.
     * </ul>
     * Exit criteria: <ul>
     * <li> The consuming component can continue to expect that no data
     * modifications are occurring based on given data.
     * </ul>
     *
     * @return <code>true</code> if the object is valid, and
     *         <code>false</code> otherwise.
     */
    public boolean assertData();

    /**
     * Returns status from the previously executed <code>assertData()</code>
     * call.
     *
     * @return Status.
     */
    public String getStatus();
}
