package rallemex.dorvefen.builder.model.impl.view.java;

import rallemex.dorvefen.builder.model.impl.view.javasimple.OlapBuilderBaseSimpleJavaDataViewValidator;

/**
 * Validation of a JAVA view: its code must compile (see the simple JAVA view validation).
 */
public class OlapBuilderJavaDataViewValidator extends OlapBuilderBaseSimpleJavaDataViewValidator<OlapBuilderJavaDataView>
{
}
