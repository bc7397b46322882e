/*
 * Holds the list of reporter configurations bound from XML and builds reporter instances from it.
 * createReporters loads each active configuration's class by name, gives legal audit reporters the
 * runtime's VFS, adds fixed entries to the parameters and calls configure with the notification
 * service. Any class that cannot be found, instantiated or cast stops the whole build with a
 * configuration exception.
 */
package rallemex.dorvefen.server.bigbrother;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.notification.OlapNotificationService;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.bigbrother.legal.IcBigBrotherLegalAuditReporter;
import rallemex.dorvefen.server.bigbrother.reporter.IcBigBrotherOlapCubeReporter;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@XmlRootElement( name="reporters" )
public class IcBigBrotherReporterConfigurations
{
    @XmlElement( name="reporter", required=true )
    @Nullable
    private List<IcBigBrotherReporterConfiguration> configurations;

    @XmlTransient
    @Nullable
    private OlapRuntime runtime;

    //
    // public methods
    //

    public void add( IcBigBrotherReporterConfiguration configuration )
    {
        // Created on first add, so a configuration without reporter elements keeps a null list.
        if (configurations == null ) {
            configurations = new ArrayList<>();
        }

        configurations.add( configuration );
    }

    public void validate() throws OlapConfigurationException
    {
        if (configurations != null )
        {
            for (IcBigBrotherReporterConfiguration configuration : configurations){
                configuration.validate();
            }
        }
    }

    public boolean hasCubeReporter()
    {
        if (configurations != null )
        {
            for (IcBigBrotherReporterConfiguration configuration : configurations)
            {
                // A substring test on the class name: any name that contains the cube reporter's
                // fully qualified name counts.
                if (configuration.className != null && configuration.className.contains( IcBigBrotherOlapCubeReporter.class.getName() )) {
                    return true;
                }
            }
        }

        return false;
    }

    public IcBigBrotherReporter[] createReporters( OlapRuntime runtime, boolean withMultiTenant, @Nullable OlapNotificationService notificationService, String auditRepository ) throws OlapConfigurationException
    {
        // A null list and an empty list both give an empty array.
        if (configurations == null || configurations.isEmpty() ) {
            return new IcBigBrotherReporter[]{};
        }

        List<IcBigBrotherReporter> activeReporters = new ArrayList<>();

        for (int ii = 0; ii < configurations.size(); ii++)
        {
            IcBigBrotherReporterConfiguration configuration = configurations.get( ii );
            if (configuration.isActive())
            {
                String name = configuration.className;

                try
                {
                    // Loads the class through Class.forName and creates it with its no-argument
                    // constructor; a class that is not a reporter fails the cast and is reported
                    // below.
                    IcBigBrotherReporter reporter = (IcBigBrotherReporter)Class.forName( name ).newInstance();
                    if (reporter instanceof IcBigBrotherLegalAuditReporter ) {
                        ((IcBigBrotherLegalAuditReporter)reporter).setVfs( runtime.getVfs() );
                    }

                    Map<String, String> params = configuration.createParams();
                    if (withMultiTenant ) {
                        // Put after the configured parameters, so it replaces any configured entry
                        // with the same name.
                        params.put( "$dorveFen.withMultiTenant$", "true" );
                    }
                    // Always set, replacing any configured "$audit$" entry.
                    params.put( "$audit$", auditRepository );

                    reporter.configure( notificationService, params );

                    activeReporters.add( reporter );
                }
                catch (InstantiationException | IllegalAccessException | ClassNotFoundException | ClassCastException ex)
                {
                    // The first failing class stops the build; reporters already configured in
                    // this call are not returned.
                    throw new OlapConfigurationException( OlapConfigurationErrorCode.BIG_BROTHER_WRONG_CLASS, new Serializable[]{ name, ex.getMessage() } );
                }
            }
        }

        // Holds only the active reporters, in configuration order.
        return activeReporters.toArray( new IcBigBrotherReporter[activeReporters.size()] );
    }
}
