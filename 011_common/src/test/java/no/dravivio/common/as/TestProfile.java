package no.dravivio.common.as;

import java.io.File;
import java.util.Locale;

import no.dravivio.common.Env;
import no.dravivio.common.build.Release;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;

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

    /**
     * Makes what the start of a craft client makes, where no test has made it yet: a current
     * profile of the name, the release JUnitCraft, English texts and the images of ../res/images.
     */
    public static void client(String name) {
        if (ApplicationRunner.getCurrentProfile() == null) {
            set(new ServiceProfile(name));
        }
        if (Release.getInstance().getApplication() == null) {
            Release.getInstance("JUnitCraft");
        }
        if (TranslationManager.getInstance() == null) {
            TranslationManager.create(Locale.ENGLISH);
        }
        if (!ResourceService.isCreated()) {
            Env.getInstance().set("resources.images", new File("../res/images").getAbsolutePath());
            ResourceService.create();
            ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());
        }
    }
}
