/*
 * Holds a daily trigger given as text: a time of day in the form "H:mm", an optional
 * comma-separated list of days of month, and a run-on-startup flag. The raw strings are kept as
 * they were bound from XML or read from JSON. The getValidated methods convert them afresh on
 * every call and throw a plain RuntimeException when the text does not parse. write and readX
 * round-trip all three fields.
 */
package rallemex.dorvefen.server.scheduler.definition.trigger;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDailyTriggerDefinitionValidator;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationContext;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement( name = "daily" )
public class DorveFenSchedulerDailyTriggerDefinition extends DorveFenSchedulerTriggerDefinition<DorveFenSchedulerDailyTriggerDefinition>
{
  public static final String XML_TAG = "daily";

  public static final CdProperty RUN_ON_STARTUP = new CdReadWriteProperty( DorveFenSchedulerDailyTriggerDefinition.class, "runOnStartup", CdProperty.Access.FIELD );
  public static final CdProperty DAYS_OF_MONTH = new CdReadWriteProperty( DorveFenSchedulerDailyTriggerDefinition.class, "daysOfMonth", CdProperty.Access.FIELD );
  public static final CdProperty TIME_HOUR_MINUTE = new CdReadWriteProperty( DorveFenSchedulerDailyTriggerDefinition.class, "timeHourMinute", CdProperty.Access.FIELD );

  @XmlElement( name = "runOnStartup", required = false )
  private boolean runOnStartup;

  /**
   * Optional comma-separated day numbers such as "1,15"; an empty value leaves no days listed.
   */
  @XmlElement( name = "daysOfMonth", required = false )
  private String daysOfMonth;

  /**
   * Expected as hours and minutes separated by a colon, such as "9:30".
   */
  @XmlElement( name = "timeHourMinute", required = true )
  private String timeHourMinute;

  public DorveFenSchedulerDailyTriggerDefinition()
  {
    // required for jaxb
  }

  public DorveFenSchedulerDailyTriggerDefinition( boolean runOnStartup, String daysOfMonth, String timeHourMinute )
  {
    this.runOnStartup = runOnStartup;
    this.daysOfMonth = daysOfMonth;
    this.timeHourMinute = timeHourMinute;
  }

  @Override
  public boolean isUnbounded()
  {
    return true;
  }

  @Override
  public DorveFenSchedulerDailyTriggerDefinition setupForEmptyModel()
  {
    return this;
  }

  public boolean isRunOnStartup()
  {
    return runOnStartup;
  }

  public String getDaysOfMonth()
  {
    return daysOfMonth;
  }

  /**
   * Returns a new list on each call, keeping the written order and any duplicates and dropping
   * zeros, so "1, 15,0,15" gives [1, 15, 15]. Empty text gives an empty list.
   */
  public List<Integer> getValidatedDaysOfMonth()
  {
    List<Integer> days = new ArrayList<>();

    if( CdStringUtils.isNotEmpty( daysOfMonth ) ) {
      // split drops trailing empty pieces, so "1,2," reads as [1, 2]. A leading or inner empty
      // piece, as in ",1", fails to parse and throws.
      String[] parts = daysOfMonth.split( "," );
      if( parts != null && parts.length > 0 ) {
        for( String part : parts ) {
          try {
            int day = Integer.parseInt( part.trim() );
            // Only zero is skipped; negative or large numbers pass through unchanged.
            if( day != 0 ) {
              days.add( day );
            }
          }
          catch( NumberFormatException ex ) {
            // The message quotes the whole text, not the piece that failed.
            throw new RuntimeException( "internal error: invalid days of month (" + daysOfMonth + ")" );
          }
        }
      }
    }

    return days;
  }

  public String getTimeHourMinute()
  {
    return timeHourMinute;
  }

  public int getValidatedTimeHour()
  {
    // Used only in the error message, so a missing time shows as empty brackets.
    String field = CdStringUtils.isEmpty( timeHourMinute ) ? "" : timeHourMinute;

    try {
      // A null timeHourMinute makes split throw inside the try, which ends in the same
      // RuntimeException. "9:30" returns 9, and "9" alone also returns 9; no range is checked.
      String[] fields = timeHourMinute.split( ":" );
      return Integer.valueOf( fields[ 0 ] );
    }
    catch( RuntimeException ex ) {
      throw new RuntimeException( "internal error: invalid trigger definition [" + field + "]" );
    }
  }

  public int getValidatedTimeMinute()
  {
    String field = CdStringUtils.isEmpty( timeHourMinute ) ? "" : timeHourMinute;

    try {
      // Needs a second piece: "9:30" gives 30, while "9" raises an index error that the catch
      // rewraps. Anything after a second colon is ignored, so "9:30:45" also gives 30.
      String[] fields = timeHourMinute.split( ":" );
      return Integer.valueOf( fields[ 1 ] );
    }
    catch( RuntimeException ex ) {
      throw new RuntimeException( "internal error: invalid trigger definition [" + field + "]" );
    }
  }

  @Override
  public String getInfoForLogging()
  {
    return "daily [run-on-startup:" + runOnStartup + "][time:" + timeHourMinute + "]";
  }

  @Override
  public OlapValidator<DorveFenSchedulerDefinitionValidationContext, DorveFenSchedulerJobDefinition, DorveFenSchedulerDailyTriggerDefinition> getValidator()
  {
    return new DorveFenSchedulerDailyTriggerDefinitionValidator();
  }

  public String getContextVisualId()
  {
    return XML_TAG;
  }

  @Override
  public void write( JsonWriter writer )
  {
    // After the xmlTag entry it writes the three keys that readX reads back.
    writer.write( "xmlTag", XML_TAG )
        .write( "," ).write( "runOnStartup", runOnStartup )
        .write( "," ).write( "daysOfMonth", daysOfMonth )
        .write( "," ).write( "timeHourMinute", timeHourMinute );
  }

  @Override
  protected void readX( JsonReader reader, String key )
  {
    // The base class reads its part first, then each field is read under key plus a dot and its
    // name.
    super.readX( reader, key );

    this.runOnStartup = reader.readBoolean( key + ".runOnStartup" );
    this.daysOfMonth = reader.readString( key + ".daysOfMonth" );
    this.timeHourMinute = reader.readString( key + ".timeHourMinute" );
  }
}
