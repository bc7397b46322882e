/*
 * Holds a trigger defined by a cron expression string, bound from XML or built from that string.
 * The expression round-trips through JSON with write and readX. A Quartz OperableTrigger can be
 * attached at runtime through setQuartzTrigger; it is transient, so neither XML binding nor write
 * carries it.
 */
package rallemex.dorvefen.server.scheduler.definition.trigger;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerCronTriggerDefinitionValidator;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationContext;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;
import org.quartz.spi.OperableTrigger;

@XmlRootElement( name = "cron" )
public class DorveFenSchedulerCronTriggerDefinition extends DorveFenSchedulerTriggerDefinition<DorveFenSchedulerCronTriggerDefinition>
{
  public static final String XML_TAG = "cron";

  public static final CdProperty EXPRESSION = new CdReadWriteProperty( DorveFenSchedulerCronTriggerDefinition.class, "expression", CdProperty.Access.FIELD );

  /**
   * Stored as given; nothing in this class parses or checks the expression.
   */
  @XmlElement( name = "expression", required = true )
  private String expression;

  @XmlTransient
  private OperableTrigger quartzTrigger;

  public DorveFenSchedulerCronTriggerDefinition()
  {
    // required for jaxb
  }

  public DorveFenSchedulerCronTriggerDefinition( String expression )
  {
    this.expression = expression;
  }

  @Override
  public boolean isUnbounded()
  {
    return true;
  }

  public String getExpression()
  {
    return expression;
  }

  @Override
  public DorveFenSchedulerCronTriggerDefinition setupForEmptyModel()
  {
    // There is nothing to default, so the expression stays null on an empty model.
    return this;
  }

  /**
   * Null until setQuartzTrigger is called on this instance, including after XML binding or readX,
   * since neither of them sets it.
   */
  @XmlTransient
  @Nullable
  public OperableTrigger getQuartzTrigger()
  {
    return quartzTrigger;
  }

  public void setQuartzTrigger( OperableTrigger quartzTrigger )
  {
    this.quartzTrigger = quartzTrigger;
  }

  @Override
  public String getInfoForLogging()
  {
    return "cron [" + expression + "]";
  }

  @Override
  public OlapValidator<DorveFenSchedulerDefinitionValidationContext, DorveFenSchedulerJobDefinition, DorveFenSchedulerCronTriggerDefinition> getValidator()
  {
    return new DorveFenSchedulerCronTriggerDefinitionValidator();
  }

  public String getContextVisualId()
  {
    return XML_TAG;
  }

  @Override
  public void write( JsonWriter writer )
  {
    // Writes only the tag and the expression, which matches the single key that readX reads back.
    writer.write( "xmlTag", XML_TAG )
        .write( "," ).write( "expression", expression );
  }

  @Override
  protected void readX( JsonReader reader, String key )
  {
    // The base class reads its part first, then the expression is read under key plus
    // ".expression".
    super.readX( reader, key );

    this.expression = reader.readString( key + ".expression" );
  }
}
