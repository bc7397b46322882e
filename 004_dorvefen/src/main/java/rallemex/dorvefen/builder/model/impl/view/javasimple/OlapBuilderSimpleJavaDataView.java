/*
 * A Java view whose user-written method body is wrapped into a generated class named
 * InMemJava_SimpleView in package dorvefen.pub. The base class compiles that class on demand, and
 * the logic object created here calls it for each row. The constructor seeds a template body that
 * returns each row's value unchanged. It also sets default imports, which buildJavaClassCode
 * places right after the package line.
 */
package rallemex.dorvefen.builder.model.impl.view.javasimple;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * On the fly compiles and executes JAVA
 */
@XmlRootElement( name = "javaSimpleDataView" )
public class OlapBuilderSimpleJavaDataView
        extends OlapBuilderBaseSimpleJavaDataView<
        OlapBuilderSimpleJavaAccessor,
        OlapBuilderSimpleJavaDataView,
        OlapBuilderSimpleJavaDataViewLogic
        >
{
  public static final CdProperty IMPORT_STRING = new CdReadWriteProperty( OlapBuilderSimpleJavaDataView.class, "importString" );

  /**
   * Import lines put at the start of the generated class
   */
  @XmlElement( name = "importString", required = false )
  private String importString;

  public OlapBuilderSimpleJavaDataView()
  {
    // The template starts with a comment holding the accessor's method signature and contains line
    // breaks, so the base class treats it as source to compile rather than as a class name to
    // load.
    this.javaCode = "// " + OlapBuilderSimpleJavaAccessor.getAsString() + " \n{\n" +
                    "  //  Your code here \n" +
                    "  // if ( columnDef.getName().equals(\"MyColumn\") )\n" +
                    "  //     return \"myValue\";\n" +
                    "  // else\n" +
                    "\treturn row.get(columnDef);\n" +
                    "}";
    // Each import ends with a line break because buildJavaClassCode concatenates this string
    // directly before its own import line.
    this.importString = "import java.util.*;\n" +
                        "import java.lang.*;\n" +
                        "import org.joda.time.*;\n" +
                        "import rallemex.common.collection.CdIComparableList;\n";
  }

  @Override
  @Nullable
  public String getHelpUrl()
  {
    return "etl_simplejava";
  }

  @Override
  public UxBuilderDataViewTypeGroupId getUxGroupId()
  {
    return UxBuilderDataViewTypeGroupId.dvTypeGroupSourceCode;
  }

  @Override
  protected String getJavaClassName()
  {
    return "InMemJava_SimpleView";
  }

  /**
   * Wraps the method body into a class implementing OlapBuilderSimpleJavaAccessor
   */
  @Override
  protected String buildJavaClassCode( String methodBody )
  {
    // The package written here must match packageName() in the base class, which looks up the
    // compiled class under that same name. The body is appended directly after the accessor's
    // signature, so it must be a braced method body like the constructor's template.
    return "package dorvefen.pub;\n" + this.importString +
           "import rallemex.dorvefen.pub.view.*;\n" +
           "\npublic class " + getJavaClassName() + " implements " + OlapBuilderSimpleJavaAccessor.class.getName() + " {\n" +
           "   public " + OlapBuilderSimpleJavaAccessor.getAsString() + " \n" + methodBody + "\n}";
  }


  @Override
  protected OlapBuilderSimpleJavaDataViewLogic createLogic()
  {
    return new OlapBuilderSimpleJavaDataViewLogic( this );
  }


  private boolean cacheMainTable()
  {
    return false;
  }

  @Override
  public String getInternalFriendlyTypeName()
  {
    return "Java Simple View +" + getName();
  }


  @Override
  public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderSimpleJavaDataView> getValidator()
  {
    return new OlapBuilderBaseSimpleJavaDataViewValidator<>();
  }
}
