package rallemex.dorvefen.configuration.component;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.pub.principal.OlapPrincipal;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The MDX evaluation profiles (limits and executors) and the selectors choosing the profile of a
 * request; exactly one profile is the default one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "mdxEvalConfiguration")
public class OlapEngineMdxEvalConfiguration {

    public static final String DEFAULT_PROFILE_NAME = "default";

    @XmlAttribute(name = "monitoring", required = false)
    @Nullable
    private OlapEngineMdxEvalProfileMonitoringMode monitoringMode;

    @XmlElement(name = "profile", required = true)
    private List<OlapEngineMdxEvalProfile> profiles = new ArrayList<>();

    @XmlElement(name = "selector", required = false)
    private List<OlapEngineMdxEvalProfileSelector> selectors = new ArrayList<>();

    @XmlTransient
    private OlapEngineMdxEvalProfile defaultProfile;

    public OlapEngineMdxEvalConfiguration() {
    }

    public OlapEngineMdxEvalConfiguration(List<OlapEngineMdxEvalProfile> profiles, List<OlapEngineMdxEvalProfileSelector> selectors) {
        this.profiles = profiles;
        this.selectors = selectors;
    }

    /**
     * A single default profile made of the (older) MDX evaluation properties.
     */
    public static OlapEngineMdxEvalConfiguration setupFromProperties(OlapProperties properties) {
        // This is the only profile, so validate makes it the default even without its default
        // flag.
        final OlapEngineMdxEvalProfile profile = new OlapEngineMdxEvalProfile(DEFAULT_PROFILE_NAME,
                OlapEngineMdxEvalProfileForkMode.SHARED,
                true,
                properties.getActiveMdxRequestCount(),
                properties.getSelectCellMaxCount(),
                0,
                properties.getSingleMdxEvalThreadCount(),
                properties.getSingleMdxEvalQueueSize(),
                properties.getSingleMdxExtraEvalThreadCount(),
                properties.getSingleMdxExtraEvalQueueSize());
        final List<OlapEngineMdxEvalProfile> profiles = new ArrayList<>();
        profiles.add(profile);
        // No selectors, so getProfile gives this profile to every principal.
        return new OlapEngineMdxEvalConfiguration(profiles, new ArrayList<>());
    }

    public void validate() throws OlapConfigurationException {
        if (profiles == null || profiles.isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mdxEvalConfiguration.profile");
        }
        // The profile names gathered here are also used below to check the selectors.
        final Set<String> names = new HashSet<>();
        // Reset so that validating again recomputes the default instead of failing as a duplicate.
        defaultProfile = null;
        for (OlapEngineMdxEvalProfile profile : profiles) {
            // Each profile is validated before its name is checked for duplicates.
            profile.validate();
            if (!names.add(profile.getName())) {
                throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_IS_DUPLICATED, "mdxEvalConfiguration.profile:" + profile.getName());
            }
            if (profile.isDefault()) {
                // A second profile flagged as default fails validation.
                if (defaultProfile != null) {
                    throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_IS_DUPLICATED, "mdxEvalConfiguration.profile:default");
                }
                defaultProfile = profile;
            }
        }
        // One unflagged profile becomes the default; two or more profiles with none flagged fail.
        if (defaultProfile == null) {
            // a single profile is the default one
            if (profiles.size() != 1) {
                throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mdxEvalConfiguration.profile:default");
            }
            defaultProfile = profiles.get(0);
        }
        // Null becomes empty, so getProfile can loop without a check.
        if (selectors == null) {
            selectors = new ArrayList<>();
        }
        for (OlapEngineMdxEvalProfileSelector selector : selectors) {
            selector.validate();
            // Every selector must name an existing profile, so the inner loop in getProfile always
            // finds it.
            if (!names.contains(selector.getProfileName())) {
                throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_IS_UNKNOWN, "mdxEvalConfiguration.selector:" + selector.getProfileName());
            }
        }
    }

    public OlapEngineMdxEvalProfileMonitoringMode getMonitoringMode() {
        // With the attribute absent, monitoring is NONE.
        return monitoringMode != null ? monitoringMode : OlapEngineMdxEvalProfileMonitoringMode.NONE;
    }

    public List<OlapEngineMdxEvalProfile> getProfiles() {
        return profiles;
    }

    /**
     * Valid once validated.
     */
    public OlapEngineMdxEvalProfile getDefaultProfile() {
        if (defaultProfile == null) {
            // Fails loudly instead of handing out null when validate has not run.
            throw new IllegalStateException("internal error: MDX evaluation configuration not validated");
        }
        return defaultProfile;
    }

    /**
     * The profile of the first selector accepting the principal, the default profile otherwise.
     */
    public OlapEngineMdxEvalProfile getProfile(OlapPrincipal principal) {
        // Selectors are tried in order; the first one accepting the principal wins, even if later
        // ones accept too.
        for (OlapEngineMdxEvalProfileSelector selector : selectors) {
            if (selector.isAccepting(principal)) {
                for (OlapEngineMdxEvalProfile profile : profiles) {
                    // Names are unique after validate, so at most one profile matches.
                    if (profile.getName().equals(selector.getProfileName())) {
                        return profile;
                    }
                }
            }
        }
        // Also throws when the configuration was never validated and no selector accepted the
        // principal.
        return getDefaultProfile();
    }
}
