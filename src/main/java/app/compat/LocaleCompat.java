/*
 * Converts between the platform LocaleList and LocaleListCompat and copies locales between
 * Configuration objects. Every conversion goes through a language-tag string (toLanguageTags, then
 * forLanguageTags), so only what those tags encode carries over.
 */
package app.compat;

import android.content.res.Configuration;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

/**
 * 基于 {@link LocaleList} 的区域设置辅助方法。
 */
public abstract class LocaleCompat {

    /**
     * 当 {@code newConfig} 与 {@code baseConfig} 的区域列表不同时，
     * 把 {@code newConfig} 的区域设置写入 {@code resultConfig}。
     */
    public static void copyLocales(Configuration baseConfig,
                                   Configuration newConfig,
                                   Configuration resultConfig) {
        LocaleList baseLocales = baseConfig.getLocales();
        LocaleList newLocales = newConfig.getLocales();
        // When the lists are equal, resultConfig is left untouched. When they differ, both the
        // list and the single legacy locale field are copied, so resultConfig reads the same both
        // ways.
        if (!newLocales.equals(baseLocales)) {
            resultConfig.setLocales(newLocales);
            resultConfig.locale = newConfig.locale;
        }
    }

    /** 读取配置中的区域列表。 */
    public static LocaleListCompat getAppLocales(Configuration configuration) {
        String tags = configuration.getLocales().toLanguageTags();
        return LocaleListCompat.forLanguageTags(tags);
    }

    /** 设为默认区域列表。 */
    public static void setDefaultLocales(LocaleListCompat tags) {
        String languageTags = tags.toLanguageTags();
        // This changes the process-wide default list, not any single Configuration.
        LocaleList.setDefault(LocaleList.forLanguageTags(languageTags));
    }

    public static void setConfigLocales(Configuration configuration, LocaleListCompat tags) {
        String tagsStr = tags.toLanguageTags();
        configuration.setLocales(LocaleList.forLanguageTags(tagsStr));
    }
}
