package app.compat;

import android.content.res.Configuration;
import android.os.LocaleList;

import locale.LocaleTags;
import locale.LocaleUtils;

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
        if (!LocaleUtils.areEqual(newLocales, baseLocales)) {
            resultConfig.setLocales(newLocales);
            resultConfig.locale = newConfig.locale;
        }
    }

    /** 读取配置中的区域列表。 */
    public static LocaleTags getAppLocales(Configuration configuration) {
        String tags = configuration.getLocales().toLanguageTags();
        return LocaleTags.of(tags);
    }

    /** 设为默认区域列表。 */
    public static void setDefaultLocales(LocaleTags tags) {
        String languageTags = tags.impl.toTags();
        LocaleList.setDefault(LocaleList.forLanguageTags(languageTags));
    }

    public static void setConfigLocales(Configuration configuration, LocaleTags tags) {
        String tagsStr = tags.impl.toTags();
        configuration.setLocales(LocaleList.forLanguageTags(tagsStr));
    }
}
