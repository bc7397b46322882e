/*
 * Exception for configuration failures that wraps an OlapConfigurationError. Most constructors
 * fill in null for the cause or the file name and end in the four-argument form, which builds the
 * error through asError. A file name, when given, becomes the error's location.
 */
package rallemex.dorvefen.configuration;

import rallemex.common.exception.CdException;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapConfigurationException extends CdException{

/*----------------------------------------------------------------------------*/
private static final long serialVersionUID=-6107748614785214863L;

public OlapConfigurationException(final OlapConfigurationError error){
	super(null,error);
	}

public OlapConfigurationException(final OlapConfigurationErrorCode code,final Serializable... params){
	this(null,null,code,params);
	}

public OlapConfigurationException(final String configFileName,final OlapConfigurationErrorCode code,
		final Serializable... params){
	this(null,configFileName,code,params);
	}

public OlapConfigurationException(@Nullable final Throwable cause,final OlapConfigurationErrorCode code,
		final Serializable... params){
	this(cause,null,code,params);
	}

public OlapConfigurationException(@Nullable final Throwable cause,final String configFileName,final OlapConfigurationErrorCode code,
		final Serializable... params){
	// Every constructor except the first, which takes a ready-made error, ends here.
	super(cause,OlapConfigurationException.asError(configFileName,code,params));
	}

private static OlapConfigurationError asError(@Nullable final String configFileName,final OlapConfigurationErrorCode code,
		final Serializable... params){
	// A null file name yields an error without a location rather than one with an empty location.
	final OlapConfigurationErrorLocation location=configFileName!=null?
			new OlapConfigurationErrorLocation(configFileName):null;
	return new OlapConfigurationError(location,code,params);
	}

/*----------------------------------------------------------------------------*/
@Override
public OlapConfigurationError getError(){
	// Narrows the return type; each constructor hands CdException an OlapConfigurationError.
	return (OlapConfigurationError)super.getError();
	}

/*----------------------------------------------------------------------------*/
}
