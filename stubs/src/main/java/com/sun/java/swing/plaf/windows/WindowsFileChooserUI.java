/*
 * Stand-in for com.sun.java.swing.plaf.windows.WindowsFileChooserUI of the Windows look and feel
 * (not in a Linux JDK): the file chooser look of the Metal look and feel under that name.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * The file chooser look used where the Windows one was asked for.
 */
public class WindowsFileChooserUI extends MetalFileChooserUI {

    public WindowsFileChooserUI(JFileChooser filechooser) {
        super(filechooser);
    }

    public static ComponentUI createUI(JComponent c) {
        return new WindowsFileChooserUI((JFileChooser) c);
    }
}
