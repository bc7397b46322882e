/*
 * Holds the delay and time unit of a trigger that reports itself as bounded, and maps them to the
 * XML element "once" and to JSON. The base class's static read creates this class when the stored
 * xmlTag equals XML_TAG and then fills it through readX. write and readX use the same key names,
 * so a key renamed in one must be renamed in the other. The class differs from the on-data-changed
 * trigger only in its tag, its log text, its validator and its isUnbounded result.
 */
package rallemex.dorvefen.server.scheduler.definition.trigger;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationContext;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerOnceTriggerDefinitionValidator;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.concurrent.TimeUnit;

@XmlRootElement ( name = "once" )
public class DorveFenSchedulerOnceTriggerDefinition extends DorveFenSchedulerTriggerDefinition<DorveFenSchedulerOnceTriggerDefinition> {
	// Stored as the xmlTag value by write and matched by the base class's read, so existing JSON
	// depends on this exact string.
	public final static String XML_TAG = "once";

	public final static CdProperty DELAY = new CdReadWriteProperty ( DorveFenSchedulerOnceTriggerDefinition.class, "delay", CdProperty.Access.FIELD );
	public final static CdProperty TIME_UNIT = new CdReadWriteProperty ( DorveFenSchedulerOnceTriggerDefinition.class, "timeUnit", CdProperty.Access.FIELD );

	@XmlElement ( name = "delay", required = true )
	private int delay;

	@XmlElement ( name = "timeUnit", required = true )
	private TimeUnit timeUnit;

	// Used by JAXB and by the base class's read before readX sets the fields.
	public DorveFenSchedulerOnceTriggerDefinition () {
	}

	public DorveFenSchedulerOnceTriggerDefinition ( int delay, TimeUnit timeUnit ) {
		this.delay = delay;
		this.timeUnit = timeUnit;
	}

	// Always false, unlike the on-data-changed trigger.
	public boolean isUnbounded () {
		return false;
	}

	// Sets a zero delay in days and returns this instance for chaining.
	public DorveFenSchedulerOnceTriggerDefinition setupForEmptyModel () {
		this.delay = 0;
		this.timeUnit = TimeUnit.DAYS;
		return this;
	}

	public int getDelay () {
		return delay;
	}

	public TimeUnit getTimeUnit () {
		return timeUnit;
	}

	// For example, a delay of 2 in HOURS gives "once [delay:2][time-unit:HOURS]".
	public String getInfoForLogging () {
		return "once [delay:" + delay + "][time-unit:" + timeUnit + "]";
	}

	public OlapValidator<DorveFenSchedulerDefinitionValidationContext, DorveFenSchedulerJobDefinition, DorveFenSchedulerOnceTriggerDefinition> getValidator () {
		return new DorveFenSchedulerOnceTriggerDefinitionValidator ();
	}

	public String getContextVisualId () {
		return "once";
	}

	// Writes the three key and value pairs with explicit "," separators between them; the fields
	// of the base class are not written here.
	public void write ( JsonWriter writer ) {
		writer.write ( "xmlTag", XML_TAG ).write ( "," ).write ( "delay", delay ).write ( "," ).write ( "timeUnit", timeUnit );
	}

	// Calls super first, then reads key + ".delay" and key + ".timeUnit"; an unknown time unit
	// name makes readTimeUnit throw.
	protected void readX ( JsonReader reader, String key ) {
		super.readX ( reader, key );
		this.delay = reader.readInt ( key + ".delay" );
		this.timeUnit = readTimeUnit ( reader, key + ".timeUnit" );
	}
}
