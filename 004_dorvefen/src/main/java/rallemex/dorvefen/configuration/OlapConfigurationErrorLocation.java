/*
 * Error location given as plain text, such as a configuration file name.
 */
package rallemex.dorvefen.configuration;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.exception.OlapErrorLocation;

public class OlapConfigurationErrorLocation extends OlapErrorLocation{

/*----------------------------------------------------------------------------*/
private static final long serialVersionUID=-2748604761491014383L;

private final String location;

/*----------------------------------------------------------------------------*/
public OlapConfigurationErrorLocation(String location){
	this.location=location;
	}

@Override
public String asString(CdBabylonService babylonService){
	// Returns the stored text as is; the babylon service is unused and nothing is translated.
	return this.location;
	}
}
