package no.dravivio.common.as;

/**
 * Test fixture: sets the current profile of ApplicationRunner, as the start of a profile does.
 */
public class TestProfile {

    /**
     * @param profile the profile to make current (null for none)
     */
    public static void set(ServiceProfile profile) {
        ApplicationRunner.setCurrentProfile(profile);
    }
}
