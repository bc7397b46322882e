/*
 * Holds the monitoring configuration, either bound from a "monitoringConfiguration" XML element or
 * built in code, and turns it into reporter instances. validate checks the counter filter, the
 * reporter list and the timing values, and records the runtime. createReporters needs that
 * runtime, so validate must run first or it throws. Per-reporter work is delegated to
 * IcBigBrotherReporterConfigurations.
 */
package rallemex.dorvefen.server.bigbrother;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.notification.OlapNotificationService;
import rallemex.dorvefen.runtime.OlapRuntime;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

@XmlRootElement( name="monitoringConfiguration" )
public class IcBigBrotherMgrConfiguration
{
    @XmlElement( name="activated", required=true )
    public boolean activated;

    @XmlElement( name="counterFilter", required=true )
    public String counterFilter;

    @XmlElement( name="auditFilter", required=false )
    public String auditFilter;

    @XmlElement( name="initialMonitorBeansDelaySec", required=true )
    public long initialMonitorBeansDelaySec;

    /**
     * Sampling period in seconds; validate requires it to be positive and not larger than
     * reportingWindowSec.
     */
    @XmlElement( name="monitorBeansEachSec", required=true )
    public long monitorBeansEachSec;

    /**
     * Reporting window in seconds; validate requires it to be positive.
     */
    @XmlElement( name="reportingWindowSec", required=true )
    public long reportingWindowSec;

    @XmlElement( name="reporters", required=true )
    private IcBigBrotherReporterConfigurations reporters;

    /**
     * Set only by validate and never bound from XML.
     */
    @XmlTransient
    @Nullable
    private OlapRuntime runtime;

    //
    // constructors
    //

    public IcBigBrotherMgrConfiguration() {
    }

    public IcBigBrotherMgrConfiguration( String counterFilter, long initialMonitorBeansDelaySec, long monitorBeansEachSec, long reportingWindowSec, @Nullable String reporterClassName )
    {
        // A configuration built in code is always activated.
        activated = true;

        this.counterFilter = counterFilter;

        this.initialMonitorBeansDelaySec = initialMonitorBeansDelaySec;
        this.monitorBeansEachSec = monitorBeansEachSec;

        this.reportingWindowSec = reportingWindowSec;

        // reporters is non-null after this constructor even without a class name, and an empty
        // list passes validate.
        reporters = new IcBigBrotherReporterConfigurations();

        if (reporterClassName != null )
        {
            // Only one reporter class can be given here; a comma-separated list throws.
            if (reporterClassName.contains( "," )) {
                throw new RuntimeException( "Not Supported !" );
            }

            reporters.add( new IcBigBrotherReporterConfiguration( reporterClassName ) );
        }
    }

    //
    // public methods
    //

    public int getMaxBeansPerReporting()
    {
        // Integer division truncates: a 65 s window sampled every 10 s gives 1 + 6 = 7. It relies
        // on validate having rejected a monitorBeansEachSec of zero or less.
        return 1 + (int)( reportingWindowSec / monitorBeansEachSec );
    }

    public String getAuditFilter()
    {
        return auditFilter;
    }

    public void validate( OlapRuntime runtime ) throws OlapConfigurationException
    {
        // Recorded before any check, so the runtime stays set even when a later check throws.
        this.runtime = runtime;

        if (CdStringUtils.isEmpty( counterFilter )) {
            throw new OlapConfigurationException( OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{ "counterFilter" } );
        }

        if (reporters == null ) {
            throw new OlapConfigurationException( OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{ "reporters" } );
        }

        reporters.validate();

        if (monitorBeansEachSec <= 0) {
            throw new OlapConfigurationException( OlapConfigurationErrorCode.GENERAL_ERROR, new Serializable[]{ "invalid value for monitorBeansEachSec [" + monitorBeansEachSec + "]" } );
        }

        if (reportingWindowSec <= 0) {
            throw new OlapConfigurationException( OlapConfigurationErrorCode.GENERAL_ERROR, new Serializable[]{ "invalid value for reportingWindowSec [" + reportingWindowSec + "]" } );
        }

        // Equal values pass, and then getMaxBeansPerReporting returns 2.
        if (monitorBeansEachSec > reportingWindowSec ) {
            throw new OlapConfigurationException( OlapConfigurationErrorCode.GENERAL_ERROR, new Serializable[]{ "reportingWindowSec < monitorBeansEachSec" } );
        }
    }

    public boolean hasCubeReporter()
    {
        return reporters != null && reporters.hasCubeReporter();
    }

    public IcBigBrotherReporter[] createReporters( boolean withMultiTenant, @Nullable OlapNotificationService notificationService, String auditDirectory ) throws OlapConfigurationException
    {
        // A configuration without reporters yields an empty array and does not need the runtime.
        if (reporters == null ) {
            return new IcBigBrotherReporter[]{};
        }

        if (runtime == null ) {
            throw new RuntimeException( "internal error: unexpected missing runtime information" );
        }

        return reporters.createReporters( runtime, withMultiTenant, notificationService, auditDirectory );
    }
}
