/*
 * Validates a simple Java view in stages. The inherited checks run first, then the Java code must
 * not be blank. Only if no error has been recorded so far is the code compiled and instantiated,
 * and any failure is reported against the javaCode property.
 */
package rallemex.dorvefen.builder.model.impl.view.javasimple;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderBaseLanguageDataViewValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;

public class OlapBuilderBaseSimpleJavaDataViewValidator<T extends OlapBuilderBaseSimpleJavaDataView>
    extends OlapBuilderBaseLanguageDataViewValidator<T>
{
  @Override
  protected void doValidate( OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef, T view )
  {
    super.doValidate( context, schemaDef, view );

    validateNotBlankField( context, OlapBuilderSimpleJavaDataView.JAVA_CODE, view.getJavaCode() );

    // Skipping the build when earlier errors exist avoids compiling blank or invalid code; a
    // successful build also leaves the compiled code and the instance cached on the view for later
    // use.
    if ( !context.hasErrors() ) {
      try {
        view.getOrCreateInstance();
      }
      catch ( OlapBuilderErrorException ex ) {
        context.addError( OlapBuilderSimpleJavaDataView.JAVA_CODE, ex.getError() );
      }
      catch ( Exception ex ) {
        context.addError( OlapBuilderSimpleJavaDataView.JAVA_CODE, OlapBuilderErrorCode.JAVA_VIEW_ERROR, view.getName(), ex );
      }
    }
  }
}
