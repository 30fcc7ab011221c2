package com.obretia.server.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Config {
    private static Logger logger = Logger.getLogger(Config.class);

    private static Properties properties;
    /**
     * These fields must stay above the config line. Static initializers run in text order, so an
     * initializer placed below it would overwrite what the constructor sets.
     */
    private static String url = null;

    public static Config config = getInstance();

    public static String getSystemDir() {
        return System.getProperty("user.dir");
    }

    /**
     * When config is null, this builds a Config without storing it. Each such call reloads the
     * shared properties from the file.
     */
    public static Config getInstance() {
        if (config == null) {
            return new Config();
        } else {
            return config;
        }
    }

    /**
     * The reload replaces the shared properties and url. config stays null afterwards.
     */
    public static Config reinitialize() {
        config = null;
        return new Config();
    }

    private Config() {
        // Runs first so that ConfigUpdate can add missing parameters to the file before it is read
        // here.
        ConfigUpdate.getInstance();

        URL urlObj =
                Config.class.getClassLoader().getResource("myconfig.properties");

        if (urlObj == null) {
            // A missing resource ends the process with a non-zero status once the dialog is
            // closed.
            JOptionPane.showMessageDialog(null,
                    "Parameter configuration file not found! \nPlease run " +
                            Constants.COMMON_CONFIG_EXE_NAME + "initialization parameter configuration",
                    "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        } else {
            // URL paths encode spaces as %20. Only that escape is turned back into a space.
            url = urlObj.getPath().replaceAll("%20", " ");
        }
        properties = new Properties();
        try (FileInputStream in = new FileInputStream(url)) {
            properties.load(in);
        } catch (IOException e) {
            // After a load failure, properties stays empty and every getter falls back to its
            // default.
            logger.error("Reading properties file error", e);
        }
    }

    public static Boolean getBoolan(String name, Boolean defaultValue) {
        try {
            String val =
                    getString(name, defaultValue == null ? null : defaultValue.toString());
            // An empty value gives null rather than false. Any text other than "true" (in any
            // case) gives false.
            return StringUtils.isEmpty(val) ? null : Boolean.valueOf(val);
        } catch (Exception e) {
            logger.error("Digital formatting error", e);
            return null;
        }
    }

    public static Integer getInteger(String name, Integer defaultValue) {
        try {
            String val =
                    getString(name, defaultValue == null ? null : defaultValue.toString());
            // The value is trimmed first, so " 42 " gives 42. Non-numeric text is logged and gives
            // null.
            return StringUtils.isEmpty(val) ? null : Integer.parseInt(val);
        } catch (Exception e) {
            logger.error("Digital formatting error", e);
            return null;
        }
    }

    public static String getString(String name, String defaultValue) {
        String value = null;

        // The default applies only when the key is absent. A key present with an empty value
        // returns "" and logs a warning.
        value = properties.getProperty(name, defaultValue);

        if (StringUtils.isNotEmpty(value)) {
            value = value.trim();
        } else {
            logger.warn("Resource configuration file abnormality >> " + name +
                    " Value is empty");
        }
        return value;
    }

    public static void setValueByName(String key, String value) {
        // This updates memory first. store() then rewrites the whole file, which drops its
        // original comments and key order.
        properties.setProperty(key, value);
        try {
            if (url != null && !"".equals(url)) {
                String fileName =
                        url.substring(url.lastIndexOf(File.separator), url.length());
                properties.store(new FileOutputStream(url),
                        fileName);
            }
        } catch (FileNotFoundException e) {
            logger.error("The properties file Set Value file does not find ERROR ",
                    e);
        } catch (IOException e) {
            logger.error("Properties file Set Value set value ERROR", e);
        }
    }
}
