package no.dravivio.common.as;

/**
 * Test fixture: sets the current profile of ApplicationRunner, as a start of a profile does.
 */
public class TestProfile {

    public static ServiceProfile set(String name) {
        ServiceProfile p = new ServiceProfile(name);
        ApplicationRunner.setCurrentProfile(p);
        return p;
    }
}
