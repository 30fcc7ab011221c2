/*
 * Keeps myconfig.properties in step with the defaults in UpdateParams and serves its values to the
 * server. The static initializer builds the instance, whose constructor locates and loads the
 * file. When the file's config.update.flag differs from the bundle's, the constructor reads the
 * file's raw lines into proList and calls save, which appends missing keys and rewrites the file.
 * The getters read the shared static Properties, and reinitialize repeats the whole load.
 */
package com.obretia.server.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfigUpdate {
    private static Logger logger = Logger.getLogger(ConfigUpdate.class);

    private static Properties properties;
    private static String url = null;
    /**
     * Holds the file's lines verbatim, comments included, so save can rewrite them in order. It is
     * declared before config because the constructor fills it during static initialization.
     */
    public static List<String> proList = new LinkedList<String>();

    public static ConfigUpdate config = getInstance();

    private static ResourceBundle resource;

    /**
     * Builds a new instance only while config is still null, which is the case during static
     * initialization.
     */
    public static ConfigUpdate getInstance() {
        if (config == null) {
            return new ConfigUpdate();
        } else {
            return config;
        }
    }

    /**
     * Clears proList first so lines from the previous load are not written twice.
     */
    public static ConfigUpdate reinitialize() {
        config = null;
        proList.clear();
        config = new ConfigUpdate();
        return config;
    }

    private ConfigUpdate() {
        resource = ResourceBundle.getBundle(UpdateParams.class.getName());
        URL urlObj =
                ConfigUpdate.class.getClassLoader().getResource("myconfig.properties");

        if (urlObj != null) {
            url = urlObj.getPath().replaceAll("%20", " ");
        } else {
            // Falls back to a conf folder beside the working directory: with user.dir /opt/app/bin
            // this yields /opt/app/conf/myconfig.properties.
            url =
                    new File(System.getProperty("user.dir")).getParentFile().getAbsolutePath() +
                            "/conf/myconfig.properties";
        }
        logger.info("参数文件：" + url);

        BufferedReader reader = null;
        FileInputStream fis = null;

        properties = new Properties();
        try {

            File file = new File(url).getAbsoluteFile();

            if (file.exists()) {
                fis = new FileInputStream(file);
                properties.load(fis);

                String updateFlag =
                    properties.getProperty(UpdateParams.CONFIG_UPDATE_FLAG, "-1");
                // The file's flag, or -1 when it has none, is compared with the bundle's value 12.
                // Only on a mismatch are the lines reread and save called. If the file is absent,
                // properties stays empty and nothing is written.
                if (updateFlag.equals(resource.getString(UpdateParams.CONFIG_UPDATE_FLAG))) {
                    // file already carries the current parameter set
                } else {
                    fis.close();

                    fis = new FileInputStream(file);
                    reader =
                            new BufferedReader(new InputStreamReader(fis, Charset.forName("utf-8")));

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        proList.add(line);
                    }
                    save();
                }
            }
        } catch (Exception e) {
            logger.error("Reading properties file error", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (fis != null) {
                    fis.close();
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Returns null, after printing the stack trace, when the value is missing, empty or not a
     * whole number, since parseInt throws in each case.
     */
    public static Integer getInteger(String name) {
        try {
            return Integer.parseInt(getString(name));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns the trimmed value for a non-empty entry, the empty string for an empty value and
     * null for an absent key. Both of the latter two cases are logged as warnings.
     */
    public static String getString(String name) {
        String value = null;

        try {
            value = properties.getProperty(name);

            if (StringUtils.isNotEmpty(value)) {
                value = value.trim();
            } else {
                logger.warn("Resource configuration file abnormality >> " + name +
                        " Value is empty");
            }
        } catch (Exception e) {
            logger.error("Resource configuration file abnormality", e);
        }
        return value;
    }

    /**
     * Changes only the in-memory Properties. save writes proList, so this value does not reach the
     * file.
     */
    public static void setValueByName(String key, String value) {
        properties.getProperty(key);
        properties.setProperty(key, value);
    }

    public static void save() {

        BufferedWriter writer = null;

        try {

            for (Enumeration<String> en = resource.getKeys(); en.hasMoreElements();) {
                String key = en.nextElement();
                String key1 = resource.getString(key);

                boolean extFlag = true;
                try {
                    for (int i = 0; i < proList.size(); i++) {
                        String item = proList.get(i);
                        // A line matches when the text before its first '=' equals the key after
                        // trimming, so 'keep.file.days = 3' matches keep.file.days. Lines that use
                        // ':' or a space as the separator never match.
                        if (StringUtils.isNotEmpty(item) &&
                            item.split("=", 2)[0].trim().equals(key)) {
                            extFlag = false;
                            break;
                        }
                    }
                    // Keys already present keep their existing lines and values. Only missing keys
                    // are appended with the bundle default and also put into properties.
                    if (extFlag) {
                        proList.add(key + " = " + key1);
                        logger.info("参数新增：" + key + " = " +
                                    (StringUtils.isBlank(key1) ? "" : key1));
                        properties.setProperty(key, key1);
                    }

                } catch (Exception e) {
                    logger.error("Properties file Set Value set value ERROR " + key,
                        e);
                }

            }
            File file = new File(url).getAbsoluteFile();

            if (!file.exists()) {
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                file.createNewFile();
            }

            // FileOutputStream truncates the file, so its whole content comes from proList,
            // written as UTF-8 with CRLF endings and with null entries as empty lines.
            writer =
                    new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("utf-8")));

            for (Iterator<String> it = proList.iterator(); it.hasNext();) {
                String elem = it.next();
                writer.write((elem == null ? "" : elem) + "\r\n");
            }
            writer.flush();
        } catch (Exception e) {
            System.err.println("资源配置文件取值异常");
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                    writer = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
