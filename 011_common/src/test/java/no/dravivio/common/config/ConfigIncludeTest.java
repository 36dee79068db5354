package no.dravivio.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.TestProfile;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.common.val.AxxStringConstraint;
import no.dravivio.common.val.ConstraintRepository;

import org.junit.Test;

/**
 * Config containers by type and id, with includes: an included container gives what the
 * including one lacks, and the including one overrides it.
 */
public class ConfigIncludeTest {

    private static ConfigManagerImpl manager() throws Exception {
        return manager(false);
    }

    private static ConfigManagerImpl manager(boolean optional) throws Exception {
        TestProfile.set(new ServiceProfile("ConfigIncludeTest"));
        File root = new File(ConfigIncludeTest.class.getResource("root").toURI());
        Properties props = new Properties();
        props.setProperty(ConfigSourceFactory.CONFIG_ROOT, root.getPath());
        props.setProperty("types", "constraints");
        props.setProperty("constraints.loader", "no.dravivio.common.val.ConstraintLoader");
        props.setProperty("constraints.container", "no.dravivio.common.val.ConstraintRepositoryImpl");
        props.setProperty("constraints.optional", String.valueOf(optional));
        ConfigManagerImpl cm = new ConfigManagerImpl();
        cm.init(props);
        return cm;
    }

    @Test
    public void includedContainerGivesWhatTheIncludingLacks() throws Exception {
        ConfigManagerImpl cm = manager();
        ConstraintRepository device = (ConstraintRepository) cm.getContainer("constraints", "DEVICE", true);
        assertEquals("DEVICE", device.getId().getId());

        AxxEnumConstraint admin = (AxxEnumConstraint) device.getConstraint("ADMIN");
        assertEquals("up", admin.getLabel(1));
        assertFalse(admin.isLegal(Integer.valueOf(3)));
        assertEquals(1, ((AxxIntConstraint) device.getConstraint("SLOT")).getMinValue());

        AxxStringConstraint name = (AxxStringConstraint) device.getConstraint("NAME");
        assertTrue(name.isLegal("ABC"));
        assertEquals("DEVICE", name.getContainerId().getId());
        assertNull(device.getConstraint("NONE"));

        // The included file was found in a subdirectory and is a container of its own.
        ConstraintRepository base = (ConstraintRepository) cm.getContainer("constraints", "BASE", false);
        assertEquals("enabled", ((AxxEnumConstraint) base.getConstraint("ADMIN")).getLabel(1));
    }

    @Test
    public void missingSourceGivesAContainerOnlyWhenTheTypeIsNotOptional() throws Exception {
        assertNotNull(manager(false).getContainer("constraints", "NONE", true));
        assertNull(manager(true).getContainer("constraints", "NONE", true));
        assertNotNull(manager(true).getContainer("constraints", "DEVICE", true));
    }

    @Test
    public void allContainersOfAType() throws Exception {
        assertEquals(2, manager().getTypeManager("constraints").getContainers().size());
        assertNull(manager().getTypeManager("mbeans"));
    }
}
