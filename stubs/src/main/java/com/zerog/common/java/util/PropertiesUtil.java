/*
 * Stand-in for com.zerog.common.java.util.PropertiesUtil of the InstallAnywhere runtime (not served
 * by any registry). Only the member the project calls: loadProperties(File), which really loads.
 */
package com.zerog.common.java.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties file helper.
 */
public class PropertiesUtil {

    /**
     * Loads a properties file.
     *
     * @param file the file to read
     * @return its properties; empty when the file cannot be read
     */
    public static Properties loadProperties(File file) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            // An unreadable file gives no properties.
        }
        return props;
    }
}
