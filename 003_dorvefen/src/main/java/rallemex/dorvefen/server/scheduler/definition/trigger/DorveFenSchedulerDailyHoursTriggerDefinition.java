/*
 * Holds a daily trigger bounded by a start hour and an end hour, plus a flag for running at
 * startup. Values come from XML binding or the constructor and round-trip through JSON with write
 * and readX. This class applies no range check to the hours and keeps no minutes, so every bound
 * falls on a whole hour.
 */
package rallemex.dorvefen.server.scheduler.definition.trigger;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDailyHoursTriggerDefinitionValidator;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationContext;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name = "dailyHours" )
public class DorveFenSchedulerDailyHoursTriggerDefinition extends DorveFenSchedulerTriggerDefinition<DorveFenSchedulerDailyHoursTriggerDefinition>
{
  public static final String XML_TAG = "dailyHours";

  public static final CdProperty RUN_ON_STARTUP = new CdReadWriteProperty( DorveFenSchedulerDailyHoursTriggerDefinition.class, "runOnStartup", CdProperty.Access.FIELD );
  public static final CdProperty START_TIME_HOUR = new CdReadWriteProperty( DorveFenSchedulerDailyHoursTriggerDefinition.class, "startTimeHour", CdProperty.Access.FIELD );
  public static final CdProperty END_TIME_HOUR = new CdReadWriteProperty( DorveFenSchedulerDailyHoursTriggerDefinition.class, "endTimeHour", CdProperty.Access.FIELD );

  /**
   * Optional in XML; when the element is absent the field keeps the boolean default of false.
   */
  @XmlElement( name = "runOnStartup", required = false )
  private boolean runOnStartup;

  /**
   * An int with no range check in this class.
   */
  @XmlElement( name = "startTimeHour", required = true )
  private int startTimeHour;

  @XmlElement( name = "endTimeHour", required = true )
  private int endTimeHour;

  public DorveFenSchedulerDailyHoursTriggerDefinition()
  {
    // required for jaxb
  }

  public DorveFenSchedulerDailyHoursTriggerDefinition( boolean runOnStartup, int startTimeHour, int endTimeHour )
  {
    this.runOnStartup = runOnStartup;
    this.startTimeHour = startTimeHour;
    this.endTimeHour = endTimeHour;
  }

  @Override
  public boolean isUnbounded()
  {
    return true;
  }

  @Override
  public DorveFenSchedulerDailyHoursTriggerDefinition setupForEmptyModel()
  {
    // Nothing is defaulted here: runOnStartup stays false and both hours stay 0 on a fresh
    // instance.
    return this;
  }

  public boolean isRunOnStartup()
  {
    return runOnStartup;
  }

  public int getStartTimeHour()
  {
    return startTimeHour;
  }

  public int getEndTimeHour()
  {
    return endTimeHour;
  }

  @Override
  public String getInfoForLogging()
  {
    // Each hour is printed with ":00" appended and no padding, so a start of 8 and an end of 18
    // log as "8:00" and "18:00".
    return "daily-period" +
        " " +
        "[run-on-startup:" + runOnStartup + "]" +
        " " +
        "[start-time-hour:" + startTimeHour + ":00]" +
        " " +
        "[end-time-hour:" + endTimeHour + ":00]";
  }

  @Override
  public OlapValidator<DorveFenSchedulerDefinitionValidationContext, DorveFenSchedulerJobDefinition, DorveFenSchedulerDailyHoursTriggerDefinition> getValidator()
  {
    return new DorveFenSchedulerDailyHoursTriggerDefinitionValidator();
  }

  public String getContextVisualId()
  {
    return XML_TAG;
  }

  @Override
  public void write( JsonWriter writer )
  {
    // After the xmlTag entry it writes the same three keys that readX reads back.
    writer.write( "xmlTag", XML_TAG )
        .write( "," ).write( "runOnStartup", runOnStartup )
        .write( "," ).write( "startTimeHour", startTimeHour )
        .write( "," ).write( "endTimeHour", endTimeHour );
  }

  @Override
  protected void readX( JsonReader reader, String key )
  {
    // The base class reads its part first, then each field is read under key plus a dot and its
    // name.
    super.readX( reader, key );

    this.runOnStartup = reader.readBoolean( key + ".runOnStartup" );
    this.startTimeHour = reader.readInt( key + ".startTimeHour" );
    this.endTimeHour = reader.readInt( key + ".endTimeHour" );
  }
}
