/*
 * Configuration error value tying an OlapConfigurationErrorCode to an optional location and
 * serializable parameters, all handed to CdError.
 */
package rallemex.dorvefen.configuration;

import rallemex.common.exception.CdError;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapConfigurationError extends CdError<OlapConfigurationErrorLocation,OlapConfigurationErrorCode>{

/*----------------------------------------------------------------------------*/
private static final long serialVersionUID=-6441681618139879709L;

/**
 * Convenience form with no location; the parameters pass through unchanged.
 */
public OlapConfigurationError(OlapConfigurationErrorCode code,Serializable... params){
	this(null,code,params);
	}

public OlapConfigurationError(@Nullable OlapConfigurationErrorLocation location,final OlapConfigurationErrorCode code,
		final Serializable... params){
	super(location,code,params);
	}

/*----------------------------------------------------------------------------*/
}
