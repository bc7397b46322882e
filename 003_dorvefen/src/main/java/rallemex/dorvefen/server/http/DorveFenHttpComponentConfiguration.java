package rallemex.dorvefen.server.http;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the HTTP server settings bound from the "httpComponentConfiguration" XML element. validate
 * must run before the port getters are used, because it turns the port strings into ints by
 * substituting variables and then parsing. Its last step lets a system property override the HTTP
 * port. Thread and queue sizes use -1 for "not configured" and take a caller's fallback. The other
 * values are returned as bound, with empty strings read as null.
 */
@XmlRootElement(name = "httpComponentConfiguration")
public class DorveFenHttpComponentConfiguration {
    /**
     * Each -1 default here means unset; the matching getter then returns its caller's fallback.
     */
    @XmlElement(name = "serverThreadMax",required = false)
    private int serverThreadMax = -1;
    @XmlElement(name = "serverThreadMin",required = false)
    private int serverThreadMin = -1;
    @XmlElement(name = "serverThreadIdleTimeout",required = false)
    private int serverThreadIdleTimeout = -1;
    @XmlElement(name = "serverQueueCapacity",required = false)
    private int serverQueueCapacity = -1;
    @XmlElement(name = "serverQueueGrowBy",required = false)
    private int serverQueueGrowBy = -1;
    @XmlElement(name = "serverQueueMaxCapacity",required = false)
    private int serverQueueMaxCapacity = -1;
    /**
     * Kept as text so it may contain variables, which validate resolves before parsing.
     */
    @XmlElement(name = "portNumber",required = false)
    private String portNumber = "-1";
    /**
     * Excluded from XML; it stays 0 until validate runs.
     */
    @XmlTransient
    private int validatedPortNumber;

    @XmlElement(name = "sslPortNumber",required = false)
    private String sslPortNumber = "-1";
    @XmlTransient
    private int validatedSslPortNumber;

    @XmlElement(name = "sslKeyStorePath",required = false)
    private String sslKeyStorePath;
    @XmlElement(name = "sslKeyStorePassword",required = false)
    private String sslKeyStorePassword;
    @XmlElement(name = "sslKeyStoreType",required = false)
    private String sslKeyStoreType;
    @XmlElement(name = "sslKeyManagerPassword",required = false)
    private String sslKeyManagerPassword;
    @XmlElement(name = "sslTrustStorePath",required = false)
    private String sslTrustStorePath;
    @XmlElement(name = "sslTrustStorePassword",required = false)
    private String sslTrustStorePassword;
    @XmlElement(name = "sslTrustStoreType",required = false)
    private String sslTrustStoreType;

    @XmlElement(name = "includeCipherSuites", required = false)
    private String includeCipherSuites;
    @XmlElement(name = "excludeCipherSuites", required = false)
    private String excludeCipherSuites;

    @XmlElement(name = "hostName",required = false)
    @Nullable
    private String hostName = null;

    @XmlElement(name = "enableCompression",required = false)
    private boolean enableCompression;
    /**
     * The default of -1 is returned unchanged by the getter when the element is absent; no
     * fallback applies.
     */
    @XmlElement(name = "requestHeaderSize",required = true)
    private int requestHeaderSize = -1;
    @XmlElement(name = "responseHeaderSize",required = true)
    private int responseHeaderSize = -1;
    @XmlElement(name = "outputBufferSize",required = true)
    private int outputBufferSize = -1;
    @XmlElement(name = "maxFormContentSize",required = true)
    private int maxFormContentSize = -1;
    @XmlElement(name = "sessionTimeout",required = false)
    private int sessionTimeout = -1;
    @XmlElement(name = "idleTimeout",required = false)
    private int idleTimeout = -1;

    @XmlElement(name = "forwardedRequestConfiguration",required = false)
    @Nullable
    private DorveFenForwardedRequestConfiguration forwardedRequestConfiguration;

    // constructor
    public DorveFenHttpComponentConfiguration() {
    }

    /**
     * Parsing is not guarded, so a port that is not an int after substitution throws
     * NumberFormatException out of validate.
     */
    public void validate() throws OlapConfigurationException {
        // An empty element, e.g. <portNumber/>, is rejected here; when the element is missing the
        // "-1" default passes.
        if (CdStringUtils.isEmpty(this.portNumber))
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"portNumber"});
        String  portNumberX = CdConfigurationUtils.substVars(this.portNumber);
        this.validatedPortNumber = Integer.parseInt(portNumberX);
        if (CdStringUtils.isEmpty(this.sslPortNumber))
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"sslPortNumber"});
        String  sslPortNumberX = CdConfigurationUtils.substVars(this.sslPortNumber);
        this.validatedSslPortNumber = Integer.parseInt(sslPortNumberX);

        // Only a configured host name is substituted; null stays null.
        if (this.hostName != null) {
            this.hostName = CdConfigurationUtils.substVars(this.hostName);
        }

        // The nested forwarded-request settings are checked as part of this validation.
        if (forwardedRequestConfiguration != null) {
            forwardedRequestConfiguration.validate();
        }

        // This runs last so its result overrides the parsed port.
        this.onIdeaValidation();
    }

    private void onIdeaValidation() throws OlapConfigurationException {
        // The parsed port is passed as the default, so it stays in force unless
        // CdSystemUtils.getIntProperty returns another value for this key.
        this.validatedPortNumber = CdSystemUtils.getIntProperty("httpComponentConfiguration.portNumber",
                this.validatedPortNumber);
    }

    public int getPortNumber() {
        return this.validatedPortNumber;
    }

    public int getSslPortNumber() {
        return this.validatedSslPortNumber;
    }

    @Nullable
    public String getSslKeyStorePath() {
        return this.sslKeyStorePath;
    }

    @Nullable
    public String getSslKeyStorePassword() {
        return this.sslKeyStorePassword;
    }

    @Nullable
    public String getSslKeyStoreType() {
        return this.sslKeyStoreType;
    }

    public String getSslKeyManagerPassword() {
        return sslKeyManagerPassword;
    }

    @Nullable
    public String getSslTrustStorePath() {
        return this.sslTrustStorePath;
    }

    @Nullable
    public String getSslTrustStorePassword() {
        return this.sslTrustStorePassword;
    }

    @Nullable
    public String getSslTrustStoreType() {
        return this.sslTrustStoreType;
    }

    @Nullable
    public String[] getIncludeCipherSuites() {
        // An empty or null value gives null; the split does not trim, so "A, B" yields "A" and "
        // B".
        if (CdStringUtils.isEmpty(this.includeCipherSuites)) {
            return null;
        }
        return this.includeCipherSuites.split(",");
    }

    @Nullable
    public String[] getExcludeCipherSuites() {
        if (CdStringUtils.isEmpty(this.excludeCipherSuites)) {
            return null;
        }
        return this.excludeCipherSuites.split(",");
    }

    @Nullable
    public String getHostName() {
        // An empty host name is reported as null, the same as an absent one.
        return CdStringUtils.isEmpty(this.hostName) ? null : this.hostName;
    }

    public boolean isCompressionEnabled() {
        return this.enableCompression;
    }

    public int getRequestHeaderSize() {
        return this.requestHeaderSize;
    }

    public int getResponseHeaderSize() {
        return this.responseHeaderSize;
    }

    public int getOutputBufferSize() {
        return this.outputBufferSize;
    }

    public int getMaxFormContentSize() {
        return this.maxFormContentSize;
    }

    public int getSessionTimeout() {
        return this.sessionTimeout;
    }

    public int getIdleTimeout() {
        return this.idleTimeout;
    }

    /**
     * Only -1 triggers the fallback; getServerThreadMax(200) returns 200 when unset, while a
     * configured 0 is returned as 0.
     */
    public int getServerThreadMax (int fallback) {
        if (this.serverThreadMax == -1) {
            return fallback;
        }
        return this.serverThreadMax;
    }

    public int getServerThreadMin (int fallback) {
        if (this.serverThreadMin == -1) {
            return fallback;
        }
        return this.serverThreadMin;
    }

    public int getServerThreadIdleTimeout (int fallback) {
        if (this.serverThreadIdleTimeout == -1) {
            return fallback;
        }
        return this.serverThreadIdleTimeout;
    }

    public int getServerQueueCapacity (int fallback) {
        if (this.serverQueueCapacity == -1) {
            return fallback;
        }
        return this.serverQueueCapacity;
    }

    public int getServerQueueGrowBy (int fallback) {
        if (this.serverQueueGrowBy == -1) {
            return fallback;
        }
        return this.serverQueueGrowBy;
    }

    public int getServerQueueMaxCapacity (int fallback) {
        if (this.serverQueueMaxCapacity == -1) {
            return fallback;
        }
        return this.serverQueueMaxCapacity;
    }

    @Nullable
    public DorveFenForwardedRequestConfiguration getForwardedRequestConfiguration () {
        return this.forwardedRequestConfiguration;
    }

    /**
     * Null when no forwarded-request settings are configured; otherwise the nested configuration
     * builds the Jetty customizer.
     */
    @Nullable
    public ForwardedRequestCustomizer getForwardedRequestCustomizer () {
        if (this.forwardedRequestConfiguration != null) {
            return this.forwardedRequestConfiguration.asForwardedRequestCustomizer();
        }
        return null;
    }
}
