/*
 * Key-value settings read from one properties file; getProperty returns null for every key until
 * load has read the file.
 */
package com.telvozo.pos.forms;

import com.telvozo.pos.util.LogToFile;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 *
 * The configuration of the machine, read from its properties file
 */
public class AppConfig {

    private final File configfile;
    private final Properties m_propsconfig = new Properties();

    public AppConfig(File configfile) {
        this.configfile = configfile;
    }

    public void load() {
        // Clearing first drops keys removed from the file on a reload; if the read then fails, no
        // key remains.
        m_propsconfig.clear();
        try (InputStream in = new FileInputStream(configfile)) {
            m_propsconfig.load(in);
        } catch (IOException e) {
            LogToFile.log("sever", null, e);
        }
    }

    public String getProperty(String sKey) {
        return m_propsconfig.getProperty(sKey);
    }
}
