/*
 * Holds the result cache settings read from a "resultCacheConfiguration" XML element. validate()
 * checks them and also builds the caching policy object. The class named by the nested policy
 * configuration is loaded, created with its no-argument constructor and given that configuration.
 * Mode OFF stops validation early, so size and policy need not be present then, and
 * getCachingPolicy() stays null.
 */
package rallemex.dorvefen.configuration.component;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.eval.cache.result.cache.IOlapResultCachePolicy;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheMode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "resultCacheConfiguration")
public class OlapEngineResultCacheConfiguration {

    @XmlElement(name = "mode", required = true)
    private OlapResultCacheMode mode;

    @XmlElement(name = "size", required = true)
    private int size;

    @XmlElement(name = "gvi", required = true)
    private boolean gvi;

    @XmlElement(name = "xmla", required = true)
    private boolean xmla;

    /**
     * A Boolean and not a boolean, so the element can be left out; isAlerts() reads a missing
     * value as false.
     */
    @XmlElement(name = "alerts", required = false)
    @Nullable
    private Boolean alerts;

    @XmlElement(name = "rDataSource", required = false)
    @Nullable
    private Boolean rDataSource;

    @XmlElement(name = "cachingPolicy", required = true)
    private OlapEngineResultCachePolicyConfiguration cachingPolicyConfiguration;

    /**
     * Built only by validate(), never read from XML.
     */
    @XmlTransient
    private IOlapResultCachePolicy cachingPolicy;

    //
    // ctors
    //

    public OlapEngineResultCacheConfiguration() {
    }

    public OlapEngineResultCacheConfiguration(OlapResultCacheMode mode) {
        this.mode = mode;
    }

    public OlapEngineResultCacheConfiguration(
            OlapResultCacheMode mode,
            int size,
            boolean gvi,
            boolean xmla,
            boolean alerts,
            OlapEngineResultCachePolicyConfiguration cachingPolicyConfiguration
    ) {
        // Delegates to the full constructor with rDataSource set to false.
        this(
                mode,
                size,
                gvi,
                xmla,
                alerts,
                false,
                cachingPolicyConfiguration
        );
    }

    public OlapEngineResultCacheConfiguration(
            OlapResultCacheMode mode,
            int size,
            boolean gvi,
            boolean xmla,
            boolean alerts,
            boolean rDataSource,
            OlapEngineResultCachePolicyConfiguration cachingPolicyConfiguration
    ) {
        this.mode = mode;
        this.size = size;
        this.gvi = gvi;
        this.xmla = xmla;
        this.alerts = alerts;
        this.rDataSource = rDataSource;
        this.cachingPolicyConfiguration = cachingPolicyConfiguration;
    }

    //
    // public
    //

    public void validate() throws OlapConfigurationException {

        if (mode == null) {
            throw new OlapConfigurationException(
                    OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
                    "Result cache mode"
            );
        }

        if (mode == OlapResultCacheMode.OFF) {
            return;
        }

        // Only zero counts as missing here. An int element left out of the XML stays 0, so this
        // catches an absent size.
        if (size == 0) {
            throw new OlapConfigurationException(
                    OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
                    "Result cache size"
            );
        }

        if (cachingPolicyConfiguration == null) {
            throw new OlapConfigurationException(
                    OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
                    "Result cache cachingPolicyConfiguration"
            );
        }

        // The nested configuration is checked before its class name is used to load the policy.
        cachingPolicyConfiguration.validate();

        try {
            Class<?> clazz = Class.forName(cachingPolicyConfiguration.getClazz());
            // A class that does not implement IOlapResultCachePolicy fails this cast with
            // ClassCastException. That is a RuntimeException, so it is wrapped below like the
            // loading errors.
            cachingPolicy = (IOlapResultCachePolicy) clazz.newInstance();
            // configure runs inside the try, so a RuntimeException thrown from the policy is also
            // reported as a setup error. In that case cachingPolicy is still set to the new
            // instance.
            cachingPolicy.configure(cachingPolicyConfiguration.createServiceConfiguration());
        } catch (ClassNotFoundException
                | InstantiationException
                | IllegalAccessException
                | RuntimeException ex
        ) {
            throw new OlapConfigurationException(
                    ex,
                    OlapConfigurationErrorCode.GENERAL_ERROR,
                    "result cache caching policy setup error"
            );
        }
    }

    //
    // getters
    //

    public OlapResultCacheMode getMode() {
        return mode;
    }

    public int getSize() {
        return size;
    }

    public boolean isGvi() {
        return gvi;
    }

    public boolean isXmla() {
        return xmla;
    }

    public boolean isAlerts() {
        return alerts != null && alerts;
    }

    public boolean isRDataSource() {
        return rDataSource != null && rDataSource;
    }

    public IOlapResultCachePolicy getCachingPolicy() {
        return cachingPolicy;
    }

}
