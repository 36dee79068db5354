/*
 * Holds the source and target releases of one upgrade and the source installation directory as a
 * mutable bean; each field stays null until its setter is called.
 */
package no.dravivio.bs.dm;

import java.io.File;

import no.dravivio.common.build.AppRelease;

public class UpgradeInfo {
    private AppRelease source;
    private AppRelease target;
    private File sourceDirectory;

    public File getSourceDirectory() {
        return sourceDirectory;
    }

    public void setSourceDirectory(File sourceDirectory) {
        this.sourceDirectory = sourceDirectory;
    }

    public AppRelease getSource() {
        return source;
    }

    public void setSource(AppRelease source) {
        this.source = source;
    }


    public AppRelease getTarget() {
        return target;
    }

    public void setTarget(AppRelease target) {
        this.target = target;
    }

}
