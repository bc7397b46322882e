/*
 * Holds the delay and time unit of a trigger that reports itself as unbounded, and moves them
 * between XML, through JAXB annotations, and JSON. The base class's static read picks this class
 * when the stored xmlTag equals XML_TAG, builds it with the no-arg constructor and then calls
 * readX to fill both fields. write emits the same three keys that read and readX expect, so the
 * two must change together.
 */
package rallemex.dorvefen.server.scheduler.definition.trigger;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationContext;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerOnDataChangedTriggerDefinitionValidator;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.concurrent.TimeUnit;

@XmlRootElement ( name = "onDataChanged" )
public class DorveFenSchedulerOnDataChangedTriggerDefinition extends DorveFenSchedulerTriggerDefinition<DorveFenSchedulerOnDataChangedTriggerDefinition> {
	// Written as the xmlTag value by write and compared by the base class's read to choose this
	// class, so changing it breaks loading of JSON already stored.
	public final static String XML_TAG = "onDataChanged";

	// The string names match the private fields below, and both descriptors use field access.
	public final static CdProperty DELAY = new CdReadWriteProperty ( DorveFenSchedulerOnDataChangedTriggerDefinition.class, "delay", CdProperty.Access.FIELD );
	public final static CdProperty TIME_UNIT = new CdReadWriteProperty ( DorveFenSchedulerOnDataChangedTriggerDefinition.class, "timeUnit", CdProperty.Access.FIELD );

	@XmlElement ( name = "delay", required = true )
	private int delay;

	@XmlElement ( name = "timeUnit", required = true )
	private TimeUnit timeUnit;

	// Needed by JAXB and by the base class's read, which fills the fields afterwards through
	// readX.
	public DorveFenSchedulerOnDataChangedTriggerDefinition () {
	}

	public DorveFenSchedulerOnDataChangedTriggerDefinition ( int delay, TimeUnit timeUnit ) {
		this.delay = delay;
		this.timeUnit = timeUnit;
	}

	// Always true here, while the once trigger returns false.
	public boolean isUnbounded () {
		return true;
	}

	// Resets to a zero delay in days and returns this instance so the call can be chained.
	public DorveFenSchedulerOnDataChangedTriggerDefinition setupForEmptyModel () {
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

	// For example, a delay of 5 in MINUTES gives "on-data-changed [delay:5][time-unit:MINUTES]".
	public String getInfoForLogging () {
		return "on-data-changed [delay:" + delay + "][time-unit:" + timeUnit + "]";
	}

	// A new validator instance is created on every call.
	public OlapValidator<DorveFenSchedulerDefinitionValidationContext, DorveFenSchedulerJobDefinition, DorveFenSchedulerOnDataChangedTriggerDefinition> getValidator () {
		return new DorveFenSchedulerOnDataChangedTriggerDefinitionValidator ();
	}

	public String getContextVisualId () {
		return "onDataChanged";
	}

	public void write ( JsonWriter writer ) {
		writer.write ( "xmlTag", XML_TAG ).write ( "," ).write ( "delay", delay ).write ( "," ).write ( "timeUnit", timeUnit );
	}

	// The base part is read first, then keys are built from the prefix: with key "job.trigger"
	// this reads "job.trigger.delay" and "job.trigger.timeUnit"; a missing time unit gives null.
	protected void readX ( JsonReader reader, String key ) {
		super.readX ( reader, key );
		this.delay = reader.readInt ( key + ".delay" );
		this.timeUnit = readTimeUnit ( reader, key + ".timeUnit" );
	}
}
