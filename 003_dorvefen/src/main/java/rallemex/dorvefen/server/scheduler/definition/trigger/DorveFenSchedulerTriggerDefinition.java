/*
 * Base type of the scheduler trigger definitions, tying them to validation, empty-model setup and
 * JSON writing. Its static read looks up the xmlTag under the given key, creates the matching
 * subclass with its no-arg constructor and then calls readX, which subclasses override to fill
 * their own fields after calling super. readTimeUnit is a shared helper that turns a stored enum
 * name back into a TimeUnit.
 */
package rallemex.dorvefen.server.scheduler.definition.trigger;

import rallemex.common.bean.IEmptyable;
import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriteable;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationEnabled;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public abstract class DorveFenSchedulerTriggerDefinition<MODEL extends DorveFenSchedulerTriggerDefinition>
	implements DorveFenSchedulerDefinitionValidationEnabled<DorveFenSchedulerJobDefinition, MODEL>, IEmptyable<MODEL>, JsonWriteable {

	/**
	 * The tag decides the concrete class; a missing tag fails every equals test and ends in the
	 * exception with "[null]" in its message.
	 */
	public static DorveFenSchedulerTriggerDefinition read ( JsonReader reader, String key ) {
		DorveFenSchedulerTriggerDefinition trigger;

		String tag = reader.readString ( key + ".xmlTag" );
		if ( "cron".equals ( tag ) ) {
			trigger = new DorveFenSchedulerCronTriggerDefinition ();
		}
		else if ( "dailyHours".equals ( tag ) ) {
			trigger = new DorveFenSchedulerDailyHoursTriggerDefinition ();
		}
		else if ( "continuous".equals ( tag ) ) {
			trigger = new DorveFenSchedulerContinuousTriggerDefinition ();
		}
		else if ( "daily".equals ( tag ) ) {
			trigger = new DorveFenSchedulerDailyTriggerDefinition ();
		}
		else if ( "fixedRate".equals ( tag ) ) {
			trigger = new DorveFenSchedulerFixedRateTriggerDefinition ();
		}
		else if ( DorveFenSchedulerOnceTriggerDefinition.XML_TAG.equals ( tag ) ) {
			trigger = new DorveFenSchedulerOnceTriggerDefinition ();
		}
		else if ( DorveFenSchedulerOnDataChangedTriggerDefinition.XML_TAG.equals ( tag ) ) {
			trigger = new DorveFenSchedulerOnDataChangedTriggerDefinition ();
		}
		else {
			throw new RuntimeException ( "internal error: unexpected trigger definition [" + tag + "]" );
		}

		// Fields are read only after the instance exists, so each subclass's readX override does
		// the actual parsing.
		trigger.readX ( reader, key );
		return trigger;
	}

	public abstract boolean isUnbounded ();

	public abstract String getInfoForLogging ();

	/**
	 * Empty by default; overrides call it first so any base fields are read before their own.
	 */
	protected void readX ( JsonReader reader, String key ) {
	}

	/**
	 * Returns null when no string is stored; otherwise TimeUnit.valueOf needs the exact constant
	 * name, so "SECONDS" works but "seconds" throws IllegalArgumentException.
	 */
	@Nullable
	protected TimeUnit readTimeUnit ( JsonReader reader, String key ) {
		String name = reader.readString ( key );
		if ( name == null ) {
			return null;
		}

		return TimeUnit.valueOf ( name );
	}
}
