/*
 * Binds the olapEngineComponentConfiguration element and turns it into a complete engine
 * configuration. validate checks the required properties, then replaces a missing serialization,
 * result cache, evaluation or backup section with a default or a value derived from those
 * properties. The three Java sections are only checked when present and stay null otherwise.
 * getMdxEvalConfiguration and getBackupConfiguration therefore rely on validate having run first,
 * unless those elements were in the XML. For overrides, __copyForPropertiesOverride builds a copy,
 * and _overrideProperties and _nullifyProperty then replace that copy's properties field.
 */
package rallemex.dorvefen.configuration.component;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.configuration.component.properties.OlapPropertyDescription;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceCompression;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceMode;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheBufferedPolicy;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheImmediatePolicy;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheMode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "olapEngineComponentConfiguration")
public class OlapEngineComponentConfiguration {

    /**
     * Required. When {@link #evalConfiguration} is not defined, the MDX evaluation
     * settings are set up from these properties; when {@link #resultCacheConfiguration}
     * is not defined, the result cache settings are migrated from these properties.
     */
    @XmlElement(name = "olapProperties", required = true)
    private OlapProperties properties;

    /**
     * Optional.
     */
    @XmlElement(name = "javascriptViewConfiguration", required = false)
    private @Nullable Object javascriptViewConfiguration;

    /**
     * Optional, specifying settings for java MDX functions/classes.
     */
    @XmlElement(name = "javaMdxConfiguration", required = false)
    private @Nullable OlapEngineJavaMdxConfiguration javaMdxConfiguration;

    /**
     * Optional, specifying settings for native java MDX functions.
     */
    @XmlElement(name = "javaMdxNativeConfiguration", required = false)
    private @Nullable OlapEngineJavaMdxNativeConfiguration javaMdxNativeConfiguration;

    /**
     * Optional, specifying settings for java views.
     */
    @XmlElement(name = "javaViewConfiguration", required = false)
    private @Nullable OlapEngineJavaViewConfiguration javaViewConfiguration;

    /**
     * Optional, specifying profile settings for MDX evaluation.
     * If not defined, then {@link #properties} are used.
     */
    @XmlElement(name = "mdxEvalConfiguration", required = false)
    private @Nullable OlapEngineMdxEvalConfiguration evalConfiguration;

    /**
     * Optional, specifying settings for result(s) serialization (e.g:
     * swap to disk).
     */
    @XmlElement(name = "resultSerializationConfiguration", required = false)
    private @Nullable OlapEngineResultSerializationConfiguration resultSerializationConfiguration;

    /**
     * Optional, specifying settings for MDX result cache.
     * If not defined, the result cache mode, size and policy of {@link #properties} are used.
     */
    @XmlElement(name = "resultCacheConfiguration", required = false)
    private @Nullable OlapEngineResultCacheConfiguration resultCacheConfiguration;

    /**
     * Optional, specifying backup configuration.
     */
    @XmlElement(name = "backupConfiguration", required = false)
    private @Nullable OlapEngineBackupConfiguration backupConfiguration;

    /**
     * No-argument constructor that JAXB needs to create the instance before it fills the fields.
     */
    public OlapEngineComponentConfiguration() {
        // nothing to do...
    }

    /**
     * Used only by __copyForPropertiesOverride; javascriptViewConfiguration is not a parameter, so
     * a copy always has it null.
     */
    private OlapEngineComponentConfiguration(final OlapProperties properties,
                                             final @Nullable OlapEngineJavaMdxConfiguration javaMdxConfiguration,
                                             final @Nullable OlapEngineJavaMdxNativeConfiguration javaMdxNativeConfiguration,
                                             final @Nullable OlapEngineJavaViewConfiguration javaViewConfiguration,
                                             final @Nullable OlapEngineMdxEvalConfiguration evalConfiguration,
                                             final @Nullable OlapEngineResultSerializationConfiguration resultSerializationConfiguration,
                                             final @Nullable OlapEngineResultCacheConfiguration resultCacheConfiguration,
                                             final @Nullable OlapEngineBackupConfiguration backupConfiguration) {
        this.properties = properties;
        this.javaMdxConfiguration = javaMdxConfiguration;
        this.javaMdxNativeConfiguration = javaMdxNativeConfiguration;
        this.javaViewConfiguration = javaViewConfiguration;
        this.evalConfiguration = evalConfiguration;
        this.resultSerializationConfiguration = resultSerializationConfiguration;
        this.resultCacheConfiguration = resultCacheConfiguration;
        this.backupConfiguration = backupConfiguration;
    }

    /**
     * The copy gets its own properties object from __copy, but the other sub-configurations are
     * the same objects as in this instance, so changes made to them through either instance are
     * seen by both.
     */
    public OlapEngineComponentConfiguration __copyForPropertiesOverride() {
        return new OlapEngineComponentConfiguration(this.properties.__copy(),
                this.javaMdxConfiguration,
                this.javaMdxNativeConfiguration,
                this.javaViewConfiguration,
                this.evalConfiguration,
                this.resultSerializationConfiguration,
                this.resultCacheConfiguration,
                this.backupConfiguration);
    }

    public void _overrideProperties(final List<OlapProperty> properties) {
        // The field is replaced by whatever override returns, so later reads, including validate,
        // see the overridden set.
        this.properties = this.properties.override(properties);
    }

    /**
     * Used during "override" process to nullify unwanted properties
     */
    public void _nullifyProperty(final OlapPropertyDescription<?> propertyDescription) throws OlapConfigurationException {
        // Like _overrideProperties, this stores the object returned by _nullify in place of the
        // current one.
        this.properties = this.properties._nullify(propertyDescription);
    }

    public void validate(final @Nullable OlapUserDefinedProperties userDefinedProperties) throws OlapConfigurationException {
        // The properties element is the only required part; it is checked before any defaulting
        // because the result cache migration and the evaluation setup below both read from it.
        if (this.properties == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "MDX/Properties");
        }
        this.properties.validate();

        if (this.javaMdxConfiguration != null) {
            this.javaMdxConfiguration.validate();
        }

        if (this.javaMdxNativeConfiguration != null) {
            this.javaMdxNativeConfiguration.validate();
        }

        if (this.javaViewConfiguration != null) {
            this.javaViewConfiguration.validate();
        }

        if (this.resultSerializationConfiguration == null) {
            // With no serialization element, results are serialized in FILE mode with LZ4
            // compression.
            this.resultSerializationConfiguration = new OlapEngineResultSerializationConfiguration(OlapSerializedTidyResourceMode.FILE, OlapSerializedTidyResourceCompression.LZ4);
        }

        this.resultSerializationConfiguration.validate();

        // With no resultCacheConfiguration element, the cache settings are migrated from the mode,
        // size and policy kept in the properties.
        if (this.resultCacheConfiguration == null) {
            final OlapResultCacheMode resultCacheMode = this.properties.getResultCacheMode();

            // When the cache is OFF, only the mode is kept, and the size and policy properties are
            // not read.
            if (resultCacheMode == OlapResultCacheMode.OFF) {
                /*
                 * No result cache configuration used.
                 */
                this.resultCacheConfiguration = new OlapEngineResultCacheConfiguration(resultCacheMode);
            } else {
                /*
                 * Migrate the result cache settings from the properties.
                 */
                final int size = this.properties.getResultCacheSize();
                final String resultCachePolicy = this.properties.getResultCachePolicy();
                final OlapEngineResultCachePolicyConfiguration resultCachePolicyConfiguration;

                // The policy property must equal a policy class's fully qualified name; any other
                // text, including null, ends in the exception below.
                if (OlapResultCacheImmediatePolicy.class.getName().equals(resultCachePolicy)) {
                    resultCachePolicyConfiguration = new OlapEngineResultCachePolicyConfiguration(OlapResultCacheImmediatePolicy.class.getName(), null);
                } else if (OlapResultCacheBufferedPolicy.class.getName().equals(resultCachePolicy)) {
                    final List<OlapEngineResultCachePolicyConfiguration.Param> params = new ArrayList<>();
                    final int bufferedRequestCount;

                    if (userDefinedProperties != null) {
                        // The optional user property rcp.bufferedRequestCount feeds the buffered
                        // policy; -1 means it was not given.
                        bufferedRequestCount = userDefinedProperties.getIntProperty("rcp.bufferedRequestCount", -1);
                    } else {
                        bufferedRequestCount = -1;
                    }

                    // For example, rcp.bufferedRequestCount=50 adds the param
                    // bufferedRequestCount="50", while a missing property leaves the param list
                    // empty. An explicit -1 is also treated as missing.
                    if (bufferedRequestCount != -1) {
                        params.add(new OlapEngineResultCachePolicyConfiguration.Param("bufferedRequestCount", String.valueOf(bufferedRequestCount)));
                    }

                    resultCachePolicyConfiguration = new OlapEngineResultCachePolicyConfiguration(OlapResultCacheBufferedPolicy.class.getName(), params);
                } else {
                    // An unrecognised policy aborts validation, so the user must write an explicit
                    // resultCacheConfiguration element instead.
                    throw new OlapConfigurationException(OlapConfigurationErrorCode.GENERAL_ERROR, "The dorveFen.resultCachePolicy cannot be migrated automatically; please upgrade your dorveFen.xml content.");
                }

                // The migrated configuration takes its mode and size from the properties, sets all
                // four boolean arguments to true and uses the policy chosen above.
                this.resultCacheConfiguration = new OlapEngineResultCacheConfiguration(resultCacheMode,
                        size,
                        true,
                        true,
                        true,
                        true,
                        resultCachePolicyConfiguration);
            }
        }

        this.resultCacheConfiguration.validate();

        if (this.evalConfiguration == null) {
            // Runs after properties.validate, so the evaluation profile is derived from properties
            // that have already been checked.
            this.evalConfiguration = OlapEngineMdxEvalConfiguration.setupFromProperties(this.properties);
        }

        this.evalConfiguration.validate();

        if (this.backupConfiguration == null) {
            // Default backup section: the first argument is false, the three string settings are
            // "-1", the mode is "NONE" and the last two arguments are null.
            this.backupConfiguration = new OlapEngineBackupConfiguration(false, "-1", "-1", "-1", "NONE", null, null);
        }

        this.backupConfiguration.validate();
    }

    public OlapProperties getProperties() {
        return this.properties;
    }

    public @Nullable OlapEngineJavaMdxConfiguration getJavaMdxConfiguration() {
        return this.javaMdxConfiguration;
    }

    public @Nullable OlapEngineJavaMdxNativeConfiguration getJavaMdxNativeConfiguration() {
        return this.javaMdxNativeConfiguration;
    }

    public @Nullable OlapEngineJavaViewConfiguration getJavaViewConfiguration() {
        return this.javaViewConfiguration;
    }

    public @Nullable OlapEngineResultSerializationConfiguration getResultSerializationConfiguration() {
        return this.resultSerializationConfiguration;
    }

    public @Nullable OlapEngineResultCacheConfiguration getResultCacheConfiguration() {
        return this.resultCacheConfiguration;
    }

    /**
     * Setting null here after validate has run makes getResultCacheConfiguration return null until
     * validate runs again and migrates the settings from the properties once more.
     */
    public void setResultCacheConfiguration(final @Nullable OlapEngineResultCacheConfiguration resultCacheConfiguration) {
        this.resultCacheConfiguration = resultCacheConfiguration;
    }

    public OlapEngineMdxEvalConfiguration getMdxEvalConfiguration() {
        // This is null only if validate has not run and no mdxEvalConfiguration element was given.
        if (this.evalConfiguration == null) {
            throw new RuntimeException("internal error: missing MDX evaluation configuration");
        }

        return this.evalConfiguration;
    }

    public OlapEngineBackupConfiguration getBackupConfiguration() {
        // This is null only if validate has not run and no backupConfiguration element was given.
        if (this.backupConfiguration == null) {
            throw new RuntimeException("internal error: missing backup configuration");
        }

        return this.backupConfiguration;
    }

    public boolean isJavaViewsActivated() {
        // An absent section counts as inactive, as does one whose active attribute is false.
        return this.javaViewConfiguration != null && this.javaViewConfiguration.isActive();
    }

    public boolean isJavaMdxNativesActivated() {
        // An absent section counts as inactive, as does one whose active attribute is false.
        return this.javaMdxNativeConfiguration != null && this.javaMdxNativeConfiguration.isActive();
    }
}
