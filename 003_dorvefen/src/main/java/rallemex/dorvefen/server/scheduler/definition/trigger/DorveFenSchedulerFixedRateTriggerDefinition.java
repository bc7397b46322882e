/*
 * Holds a fixed-rate trigger: an initial delay and a period, both counted in one TimeUnit. Values
 * come from XML binding or the constructor and round-trip through JSON with write and readX. readX
 * reads the unit through the inherited readTimeUnit helper. This class applies no range check to
 * either number.
 */
package rallemex.dorvefen.server.scheduler.definition.trigger;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationContext;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerFixedRateTriggerDefinitionValidator;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.concurrent.TimeUnit;

@XmlRootElement( name = "fixedRate" )
public class DorveFenSchedulerFixedRateTriggerDefinition extends DorveFenSchedulerTriggerDefinition<DorveFenSchedulerFixedRateTriggerDefinition>
{
  public static final String XML_TAG = "fixedRate";

  public static final CdProperty INITIAL_DELAY = new CdReadWriteProperty( DorveFenSchedulerFixedRateTriggerDefinition.class, "initialDelay", CdProperty.Access.FIELD );
  public static final CdProperty PERIOD = new CdReadWriteProperty( DorveFenSchedulerFixedRateTriggerDefinition.class, "period", CdProperty.Access.FIELD );
  public static final CdProperty TIME_UNIT = new CdReadWriteProperty( DorveFenSchedulerFixedRateTriggerDefinition.class, "timeUnit", CdProperty.Access.FIELD );

  @XmlElement( name = "initialDelay", required = true )
  private int initialDelay;

  /**
   * Counted in the same timeUnit as initialDelay; the two ints carry no unit of their own.
   */
  @XmlElement( name = "period", required = true )
  private int period;

  @XmlElement( name = "timeUnit", required = true )
  private TimeUnit timeUnit;

  public DorveFenSchedulerFixedRateTriggerDefinition()
  {
    // required for jaxb
  }

  public DorveFenSchedulerFixedRateTriggerDefinition( int initialDelay, int period, TimeUnit timeUnit )
  {
    this.initialDelay = initialDelay;
    this.period = period;
    this.timeUnit = timeUnit;
  }

  @Override
  public boolean isUnbounded()
  {
    return true;
  }

  @Override
  public DorveFenSchedulerFixedRateTriggerDefinition setupForEmptyModel()
  {
    // Only the unit is defaulted; initialDelay and period keep their current values, which are 0
    // on a fresh instance, and returning this allows chaining.
    timeUnit = TimeUnit.DAYS;

    return this;
  }

  public int getInitialDelay()
  {
    return initialDelay;
  }

  public int getPeriod()
  {
    return period;
  }

  public TimeUnit getTimeUnit()
  {
    return timeUnit;
  }

  @Override
  public String getInfoForLogging()
  {
    // Logs the raw numbers and the unit's enum name, for example "fixed-rate
    // [initial-delay:0][period:1][time-unit:DAYS]".
    return "fixed-rate [initial-delay:" + initialDelay + "][period:" + period + "][time-unit:" + timeUnit + "]";
  }

  @Override
  public OlapValidator<DorveFenSchedulerDefinitionValidationContext, DorveFenSchedulerJobDefinition, DorveFenSchedulerFixedRateTriggerDefinition> getValidator()
  {
    return new DorveFenSchedulerFixedRateTriggerDefinitionValidator();
  }

  public String getContextVisualId()
  {
    return XML_TAG;
  }

  @Override
  public void write( JsonWriter writer )
  {
    // After the xmlTag entry the keys are written in the order that readX reads them.
    writer.write( "xmlTag", XML_TAG )
        .write( "," ).write( "initialDelay", initialDelay )
        .write( "," ).write( "period", period )
        .write( "," ).write( "timeUnit", timeUnit );
  }

  @Override
  protected void readX( JsonReader reader, String key )
  {
    // The base class reads its part first; the unit then goes through readTimeUnit rather than a
    // plain string read.
    super.readX( reader, key );

    this.initialDelay = reader.readInt( key + ".initialDelay" );
    this.period = reader.readInt( key + ".period" );
    this.timeUnit = readTimeUnit( reader, key + ".timeUnit" );
  }
}
