/*
 * Holds the settings of a trigger that the scheduler treats as unbounded: an initial delay, the
 * unit it is counted in, and an optional excluding window written as text. Values come from XML
 * binding through the JAXB annotations or from the constructors, and they round-trip through JSON
 * with write and readX. The excluding text is stored raw and is checked only when
 * getValidatedExcluding passes it to the nested Period class. Period turns "[HH:mm,HH:mm]" into
 * two times that share one fixed date. Any other form throws a definition error with code
 * EXCLUDING_PERIOD_INVALID.
 */
package rallemex.dorvefen.server.scheduler.definition.trigger;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorException;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerContinuousTriggerDefinitionValidator;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationContext;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

@XmlRootElement( name = "continuous" )
public class DorveFenSchedulerContinuousTriggerDefinition extends DorveFenSchedulerTriggerDefinition<DorveFenSchedulerContinuousTriggerDefinition>
{
  public static final String XML_TAG = "continuous";

  /**
   * Property descriptors with field access; each string matches the name of a field declared
   * below, so renaming a field means changing its string as well.
   */
  public static final CdProperty INITIAL_DELAY = new CdReadWriteProperty( DorveFenSchedulerContinuousTriggerDefinition.class, "initialDelay", CdProperty.Access.FIELD );
  public static final CdProperty TIME_UNIT = new CdReadWriteProperty( DorveFenSchedulerContinuousTriggerDefinition.class, "timeUnit", CdProperty.Access.FIELD );
  public static final CdProperty EXCLUDING = new CdReadWriteProperty( DorveFenSchedulerContinuousTriggerDefinition.class, "excluding", CdProperty.Access.FIELD );

  /**
   * Marked required for XML binding; on an instance made by the no-argument constructor the int
   * stays 0 until it is set.
   */
  @XmlElement( name = "initialDelay", required = true )
  private int initialDelay;

  @XmlElement( name = "timeUnit", required = true )
  private TimeUnit timeUnit;

  /**
   * Optional and kept as raw text; an empty value means no window, and its form is checked only
   * when getValidatedExcluding parses it.
   */
  @XmlElement( name = "excluding", required = false )
  private String excluding;

  public DorveFenSchedulerContinuousTriggerDefinition()
  {
    // required for jaxb
  }

  public DorveFenSchedulerContinuousTriggerDefinition( int initialDelay, TimeUnit timeUnit )
  {
    // Delegates with a null excluding, so no window is set.
    this( initialDelay, timeUnit, null );
  }

  public DorveFenSchedulerContinuousTriggerDefinition( int initialDelay, TimeUnit timeUnit, @Nullable String excluding )
  {
    this.initialDelay = initialDelay;
    this.timeUnit = timeUnit;
    this.excluding = excluding;
  }

  @Override
  public boolean isUnbounded()
  {
    return true;
  }

  @Override
  public DorveFenSchedulerContinuousTriggerDefinition setupForEmptyModel()
  {
    // Only the unit gets a default here; initialDelay and excluding keep their current values,
    // which are 0 and null on a fresh instance, and returning this lets the call be chained.
    timeUnit = TimeUnit.DAYS;

    return this;
  }

  public int getInitialDelay()
  {
    return initialDelay;
  }

  public TimeUnit getTimeUnit()
  {
    return timeUnit;
  }

  public String getExcluding()
  {
    return excluding;
  }

  @Nullable
  public Period getValidatedExcluding()
  {
    // An empty value yields null instead of a parse error.
    if( CdStringUtils.isEmpty( excluding ) ) {
      return null;
    }

    // Parses again on every call, so malformed text surfaces here as a
    // DorveFenSchedulerDefinitionErrorException rather than at binding time.
    Period period = Period.parse( excluding );

    return period;
  }

  @Override
  public String getInfoForLogging()
  {
    return "continuous [initial-delay:" + initialDelay + "][time-unit:" + timeUnit + "]";
  }

  @Override
  public OlapValidator<DorveFenSchedulerDefinitionValidationContext, DorveFenSchedulerJobDefinition, DorveFenSchedulerContinuousTriggerDefinition> getValidator()
  {
    return new DorveFenSchedulerContinuousTriggerDefinitionValidator();
  }

  public String getContextVisualId()
  {
    return XML_TAG;
  }

  /**
   * A time-of-day interval whose bounds are LocalDateTime values on one fixed date, so comparing
   * them compares only hour and minute.
   */
  public static class Period
  {
    public final LocalDateTime from;
    public final LocalDateTime to;

    public Period(LocalDateTime to, LocalDateTime from )
    {
      this.to = to;
      this.from = from;
    }

    /**
     * Trims the text, requires the surrounding brackets, then requires exactly two comma-separated
     * bounds. "[08:30, 17:00]" yields from 08:30 and to 17:00; "[22:00,02:00]" fails because from
     * is after to; equal bounds such as "[10:00,10:00]" pass. String.split drops trailing empty
     * pieces, so "[10:00,]" gives one piece and is reported as not an interval. Every path returns
     * a Period or throws.
     */
    @Nullable
    public static Period parse( String period )
    {
      period = period.trim();
      if( period.startsWith( "[" ) && period.endsWith( "]" ) ) {
        period = period.substring( 1, period.length() - 1 );

        String[] bounds = period.split( "," );
        if( bounds != null && bounds.length == 2 ) {
          LocalDateTime from = parseTime( period, bounds[ 0 ] );
          LocalDateTime to = parseTime( period, bounds[ 1 ] );

          if( from.isAfter( to ) ) {
            throw new DorveFenSchedulerDefinitionErrorException( DorveFenSchedulerDefinitionErrorCode.EXCLUDING_PERIOD_INVALID, period, "from is after to" );
          }

          // the constructor takes the upper bound first
          return new Period( to, from );
        }

        // Reached when the bracket contents do not split into exactly two pieces; the message
        // carries the contents without their brackets.
        throw new DorveFenSchedulerDefinitionErrorException( DorveFenSchedulerDefinitionErrorCode.EXCLUDING_PERIOD_INVALID, period, "not an interval - expecting [HH:mm,HH:mm]" );
      }

      // Reached when the trimmed text lacks the opening or closing bracket; here the message
      // carries the whole trimmed text.
      throw new DorveFenSchedulerDefinitionErrorException( DorveFenSchedulerDefinitionErrorCode.EXCLUDING_PERIOD_INVALID, period, "not an interval - expecting [HH:mm,HH:mm]" );
    }

    /**
     * Accepts H:mm or HH:mm with an hour from 0 to 23 and a minute from 0 to 59, so " 7:05"
     * becomes 07:05 on the fixed date. The period argument is used only in error messages.
     */
    private static LocalDateTime parseTime( String period, String time )
    {
      time = time.trim();

      // Exactly one colon is required; "7" and "7:05:00" both fall through to the not-a-time
      // error.
      String[] parts = time.split( ":" );
      if( parts != null && parts.length == 2 ) {
        try {
          String hours = parts[ 0 ];
          // The pieces are not trimmed again, so "7 :05" or "ab:05" raises NumberFormatException,
          // which the catch below rewraps with the same error code.
          int hour = Integer.valueOf( hours );
          if( hour < 0 || hour > 23 ) {
            throw new DorveFenSchedulerDefinitionErrorException( DorveFenSchedulerDefinitionErrorCode.EXCLUDING_PERIOD_INVALID, period, "invalid hour - expecting a value between 0 and 23" );
          }

          String minutes = parts[ 1 ];
          int minute = Integer.valueOf( minutes );
          if( minute < 0 || minute > 59 ) {
            throw new DorveFenSchedulerDefinitionErrorException( DorveFenSchedulerDefinitionErrorCode.EXCLUDING_PERIOD_INVALID, period, "invalid minute - expecting a value between 0 and 59" );
          }

          return new LocalDateTime( 1969, 7, 1, hour, minute );
        }
        catch( NumberFormatException ex ) {
          throw new DorveFenSchedulerDefinitionErrorException( DorveFenSchedulerDefinitionErrorCode.EXCLUDING_PERIOD_INVALID, period, "invalid time - " + ex.getMessage() );
        }
      }

      throw new DorveFenSchedulerDefinitionErrorException( DorveFenSchedulerDefinitionErrorCode.EXCLUDING_PERIOD_INVALID, period, "not a time - expecting HH:mm" );
    }
  }

  @Override
  public void write( JsonWriter writer )
  {
    // Emits key/value pairs separated by explicit "," tokens, starting with the xmlTag entry that
    // names the trigger kind.
    writer.write( "xmlTag", XML_TAG )
        .write( "," ).write( "initialDelay", initialDelay )
        .write( "," ).write( "timeUnit", timeUnit )
        .write( "," ).write( "excluding", excluding );
  }

  @Override
  protected void readX( JsonReader reader, String key )
  {
    // The base class reads its part first; then each field is read under key plus a dot and its
    // name, so key "trigger" reads "trigger.initialDelay".
    super.readX( reader, key );

    this.initialDelay = reader.readInt( key + ".initialDelay" );
    this.timeUnit = readTimeUnit( reader, key + ".timeUnit" );
    this.excluding = reader.readString( key + ".excluding" );
  }
}
