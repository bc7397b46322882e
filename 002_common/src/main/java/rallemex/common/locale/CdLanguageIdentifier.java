package rallemex.common.locale;

import org.jetbrains.annotations.Nullable;

/**
 * The language identifiers (LCID) of the clients (XMLA LocaleIdentifier), with the language tag of
 * their Java locale; Neutral, UserDefault and SystemDefault have none (the default locale).
 */
public enum CdLanguageIdentifier {
    /**
     * No tag, so getJavaLocale gives null for these three.
     */
    Neutral(0x0000, null),
    UserDefault(0x0400, null),
    SystemDefault(0x0800, null),

    /**
     * The low ten bits are the primary language and the upper bits the sublanguage: 0x0407, 0x0807
     * and 0x0C07 are German variants. Tags use hyphens, as Locale.forLanguageTag expects.
     */
    ar_SA(0x0401, "ar-SA"),
    zh_TW(0x0404, "zh-TW"),
    cs_CZ(0x0405, "cs-CZ"),
    da_DK(0x0406, "da-DK"),
    de_DE(0x0407, "de-DE"),
    el_GR(0x0408, "el-GR"),
    en_US(0x0409, "en-US"),
    fi_FI(0x040B, "fi-FI"),
    fr_FR(0x040C, "fr-FR"),
    he_IL(0x040D, "he-IL"),
    hu_HU(0x040E, "hu-HU"),
    it_IT(0x0410, "it-IT"),
    ja_JP(0x0411, "ja-JP"),
    ko_KR(0x0412, "ko-KR"),
    nl_NL(0x0413, "nl-NL"),
    nb_NO(0x0414, "nb-NO"),
    pl_PL(0x0415, "pl-PL"),
    pt_BR(0x0416, "pt-BR"),
    ro_RO(0x0418, "ro-RO"),
    ru_RU(0x0419, "ru-RU"),
    sv_SE(0x041D, "sv-SE"),
    th_TH(0x041E, "th-TH"),
    tr_TR(0x041F, "tr-TR"),
    zh_CN(0x0804, "zh-CN"),
    de_CH(0x0807, "de-CH"),
    en_GB(0x0809, "en-GB"),
    es_MX(0x080A, "es-MX"),
    it_CH(0x0810, "it-CH"),
    nl_BE(0x0813, "nl-BE"),
    pt_PT(0x0816, "pt-PT"),
    de_AT(0x0C07, "de-AT"),
    en_AU(0x0C09, "en-AU"),
    es_ES(0x0C0A, "es-ES"),
    fr_CA(0x0C0C, "fr-CA"),
    en_CA(0x1009, "en-CA"),
    fr_CH(0x100C, "fr-CH"),
    /**
     * Not in lcid order.
     */
    fr_BE(0x080C, "fr-BE");

    private final int lcid;
    @Nullable
    private final String languageTag;

    CdLanguageIdentifier(final int lcid, @Nullable final String languageTag) {
        this.lcid = lcid;
        this.languageTag = languageTag;
    }

    @Nullable
    public String getLanguageTag() {
        return languageTag;
    }
}
