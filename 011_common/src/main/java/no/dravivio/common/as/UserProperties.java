package no.dravivio.common.as;

import java.util.Properties;

/**
 * Settings of the logged-in user, kept as a public credential of the user's Subject.
 */
public class UserProperties extends Properties {

    private static final long serialVersionUID = 1L;
}
