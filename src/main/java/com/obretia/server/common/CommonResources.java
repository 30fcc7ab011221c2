/*
 * Defines a ListResourceBundle whose short keys, grouped by prefix (ms_, mt_, loop_, ec_), map to
 * longer i18n_server key strings. The one exception is mt_6, which maps straight to English
 * display text. getContents hands the table to ResourceBundle, which looks keys up in it.
 */
package com.obretia.server.common;

import java.util.ListResourceBundle;

public class CommonResources extends ListResourceBundle {
    /**
     * ec_4 and ec_6 map to the same value as ec_1, so all three resolve to one text.
     */
    static final Object[][] contents = new String[][]{

            {"ms_1", "i18n_server.CommonResources.ms_1_n81i"}, {"ms_2", "i18n_server.CommonResources.ms_2_n81i"},
            {"ms_3", "i18n_server.CommonResources.ms_3_n81i"}, {"ms_30", "i18n_server.CommonResources.ms_30_n81i"},
            {"ms_31", "i18n_server.CommonResources.ms_31_n81i"}, {"ms_32", "i18n_server.CommonResources.ms_32_n81i"},
            {"ms_4", "i18n_server.CommonResources.ms_4_n81i"}, {"ms_5", "i18n_server.CommonResources.ms_5_n81i"},
            {"ms_6", "i18n_server.CommonResources.ms_6_n81i"}, {"ms_7", "i18n_server.CommonResources.ms_7_n81i"},

            {"mt_1", "i18n_server.CommonResources.mt_1_n81i"}, {"mt_4", "i18n_server.CommonResources.mt_4_n81i"},
            {"mt_6", "Upgrade deployment"},

            {"loop_0", "i18n_server.CommonResources.loop_0_n81i"},
            {"loop_1", "i18n_server.CommonResources.loop_1_n81i"},

            {"ec_1", "i18n_server.CommonResources.ec_1_n81i"}, {"ec_4", "i18n_server.CommonResources.ec_1_n81i"},
            {"ec_6", "i18n_server.CommonResources.ec_1_n81i"}};

    public Object[][] getContents() {
        return contents;
    }
}
