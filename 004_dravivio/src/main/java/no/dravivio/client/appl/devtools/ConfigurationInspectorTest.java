package no.dravivio.client.appl.devtools;

/**
 * One check of the configuration inspector: a named test in a group that inspects the running
 * configuration and reports what it found.
 */
public interface ConfigurationInspectorTest {

    /**
     * @return the group the test is listed under
     */
    String getTestGroup();

    /**
     * @return the name of the test
     */
    String getTestName();

    /**
     * Runs the test.
     *
     * @return the result as an HTML fragment
     */
    String executeTest();
}
