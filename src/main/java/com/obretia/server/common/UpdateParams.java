/*
 * Supplies default configuration entries as a ListResourceBundle. ConfigUpdate compares this
 * bundle's config.update.flag with the file's and, on a mismatch, appends each key that
 * myconfig.properties lacks, using the default given here.
 */
package com.obretia.server.common;

import java.util.ListResourceBundle;

public class UpdateParams extends ListResourceBundle {

    /**
     * These fields are not final, but contents copies their values when the class initializes, so
     * reassigning them later does not change the bundle.
     */
    public static  String CONFIG_UPDATE_FLAG = "config.update.flag";
    public static  String CONFIG_UPDATE_FLAG_VALUE = "12";
    static final String[][] contents = {{CONFIG_UPDATE_FLAG, CONFIG_UPDATE_FLAG_VALUE},
        {"detec.switch.str", "switchport"},
        {"detec.systeminfo.str", "systeminfo"},
        {"detec.systemdate.str", "systemdate"},
        {"detec.system.str", "system"},
        {"detec.ifxtable.str", "ifXTable"},
        {"error.info.flag", "1"},
        {"data.files.reader.flag", "1"},
        {"systemdate.flag", "1"},
        {"email.start.flag", "1"},
        {"delete.files.flag", "1"},
        {"keep.file.days", "7"},
        {"delete.files.period", "24"},
        {"mailing.period", "120"},
        {"detect.fail.nmsc.police.level", "0"},
        {"detect.fail.nmsc.police.emergent", "0"},

        {"detect.fail.non.nmsc.police.level", "1"},
        {"detect.fail.non.nmsc.police.emergent", "1"},

        {"port.alarm.level", "5"},
        {"port.alarm.emergent", "1"},
        {"nc.alarm.police.level", "0"},
        {"single.node.detect.timeout", "180"}};

    public Object[][] getContents() {
        return contents;
    }
}
