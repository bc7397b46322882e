package rallemex.dorvefen.configuration.component.plugins.localization;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPlugin;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.Nullable;

/**
 * Translations brought by a plugin: a resource bundle (base name) of the plugin.
 */
@XmlRootElement(name = "localization")
public class OlapConfLocalizationPlugin extends OlapConfPlugin {

    @XmlAttribute(name = "bundle", required = true)
    private String bundle;

    @XmlTransient
    @Nullable
    private ClassLoader classLoader;

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        // Checked here because JAXB may leave the attribute null or empty.
        if (bundle == null || bundle.isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "localization:bundle");
        }
        // Kept so that getResourceBundle searches the same loader that the check used.
        this.classLoader = classLoader != null ? classLoader : OlapConfLocalizationPlugin.class.getClassLoader();
        try {
            // English is loaded only to prove the bundle exists; the normal ResourceBundle
            // fallback rules apply.
            ResourceBundle.getBundle(bundle, Locale.ENGLISH, this.classLoader);
        } catch (MissingResourceException ex) {
            throw new OlapConfigurationException(ex, OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "localization:" + bundle);
        }
    }

    public String getBundle() {
        return bundle;
    }

    /**
     * The translations for the locale (once set up).
     */
    public ResourceBundle getResourceBundle(Locale locale) {
        // Before setup, the loader of this class is used; a missing bundle throws
        // MissingResourceException.
        return ResourceBundle.getBundle(bundle, locale, classLoader != null ? classLoader : OlapConfLocalizationPlugin.class.getClassLoader());
    }
}
