package rallemex.dorvefen.builder.model.impl.view.javasimple;

import rallemex.common.javacompiler.CompilationException;
import rallemex.common.javacompiler.CompiledCode;
import rallemex.common.javacompiler.InMemoryJavaCompiler;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderBaseLanguageDataView;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderBaseLanguageDataViewLogic;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * On the fly compiles and executes JAVA
 */
public abstract class OlapBuilderBaseSimpleJavaDataView<
        P,
        N extends OlapBuilderBaseSimpleJavaDataView,
        T extends OlapBuilderBaseLanguageDataViewLogic<N>
        >
        extends OlapBuilderBaseLanguageDataView<N, T>
{
  public static final CdProperty JAVA_CODE = new CdReadWriteProperty( OlapBuilderBaseSimpleJavaDataView.class, "javaCode" );


  /**
   * JAVA code to execute
   */
  @XmlElement( name = "javaCode", required = false )
  protected String javaCode;

  /**
   * Java compiled version. Cached to avoid compiling on each start
   */
  @XmlElement( name = "compiledCode", required = false )
  @Nullable
  private CompiledCode compiledCode;

  /**
   * Not serialized; it is rebuilt from javaCode or compiledCode after loading.
   */
  @XmlTransient
  private P instance;

  /**
   * Instance from {@link #getJavaCode()} compiled java code
   */
  public P getOrCreateInstance() throws Exception
  {
    return getOrCreateInstance( true );
  }

  /**
   * Recursive method that is passed a boolean to know if it can recompile the class if the version is not compatible
   */
  public P getOrCreateInstance( boolean recompileOnVersionError ) throws Exception
  {
    if ( javaCode == null ) {
      return null;
    }

    // Any missing piece forces a full rebuild: no instance yet, no cached bytecode, or cached
    // bytecode whose stored source differs from javaCode.
    if ( instance == null || compiledCode == null || needsRecompile() ) {
      // completely recompile
      final String javaClassFullName = getJavaClassFullName();

      // A fresh compiler and classloader on each rebuild, so classes loaded earlier are not
      // reused.
      final InMemoryJavaCompiler javaCompiler = InMemoryJavaCompiler.newDefaultInstance( 1 );

      if ( needsRecompile() ) {
        compile( javaCompiler, javaClassFullName, javaCode, getName() );
      }
      else {
        // already compiled, just adding to classpath
        javaCompiler.getClassloader().addCode( compiledCode );
      }
      // A single-line javaCode is treated as a class name and loaded with Class.forName, so no
      // compiled bytecode is used for it.
      if ( isAJavaClassDefinition( javaCode ) ) {
        // we got a valid class
        try {
          javaCompiler.loadClasses( compiledCode );
          // instance of our generated class with the source as the body
          final Class clazz = javaCompiler.getClass( javaClassFullName );
          instance = (P) clazz.newInstance();
        }
        catch ( UnsupportedClassVersionError ex ) {
          // A version mismatch is retried once with the cache cleared, so the second call compiles
          // fresh; passing false stops endless recursion.
          if ( recompileOnVersionError ) {
            // The cached compiled code cannot be loaded: wipe it
            compiledCode = null;
            // and try again once
            return getOrCreateInstance( false );
          }
          else {
            // already tried once : failed
            throw ex;
          }
        }
      }
      else {

        // else, a class name, instantiating on the fly directly specified java class
        instance = (P) Class.forName( javaCode ).newInstance();
      }
    }
    return instance;
  }

  private boolean needsRecompile()
  {
    // True when nothing is cached or when the cached source no longer matches javaCode.
    return javaCode == null || compiledCode == null || !compiledCode.checkSourceCode( javaCode );
  }

  /**
   * Checks if the given JAVA source code would need a recompile
   */
  public boolean needsRecompile( String newJavaCode )
  {
    // Unlike the private check, this compares a candidate source against the cache without
    // changing any state; null input always counts as needing a recompile.
    return newJavaCode == null || javaCode == null || compiledCode == null || !compiledCode.checkSourceCode( newJavaCode );
  }


  private void compile( InMemoryJavaCompiler javaCompiler,
                        final String javaClassFullName,
                        String methodBody,
                        String viewName
  ) throws CompilationException
  {

    final boolean hasClassDefinition = isAJavaClassDefinition( methodBody );
    if ( hasClassDefinition ) {
      // will compile ...
      OlapLoggers.BUILDER_VIEW_JAVA.info( "Compiling JAVA view " + viewName );
      actualCompile( javaCompiler, javaClassFullName, methodBody );
      OlapLoggers.BUILDER_VIEW_JAVA.info( "Compiling JAVA view done" );
    }
    else {
      OlapLoggers.BUILDER_VIEW_JAVA.info( "Using existing class '" + methodBody + "'  in JAVA view " + viewName );
      // An empty CompiledCode that records the class name as its source lets needsRecompile return
      // false next time, so only the class lookup is repeated.
      compiledCode = new CompiledCode( Collections.emptyList() );
      // to make sure recompile is skipped (no compile actually )
      compiledCode.setSourceCode( methodBody );
    }

  }

  /**
   * Only line breaks decide it, so even a one-line class body counts as a class name.
   */
  private boolean isAJavaClassDefinition( String methodBody )
  {
    // A line break means source code; a single line is a class name
    return methodBody.contains( "\n" ) || methodBody.contains( "\r" );
  }

  private void actualCompile( InMemoryJavaCompiler javaCompiler, final String javaClassFullName, String methodBody ) throws CompilationException
  {
    // Compiling needs the JDK compiler, so a runtime without it fails with a builder error rather
    // than a generic exception.
    if ( !InMemoryJavaCompiler.hasJavaCompilerInstalled() ) {
      throw new OlapBuilderErrorException( OlapBuilderErrorCode.JDK_NOT_INSTALLED, getInternalFriendlyTypeName() );
    }
    final String sourceCode = buildJavaClassCode( methodBody );
    OlapLoggers.BUILDER_VIEW_JAVA.info( getName() + " class " + javaClassFullName );
    OlapLoggers.BUILDER_VIEW_JAVA.info( sourceCode );
    final CompiledCode code = javaCompiler.compile( javaClassFullName, sourceCode );
    // Storing the raw method body, not the generated class text, is what checkSourceCode later
    // compares against javaCode.
    code.setSourceCode( methodBody );
    compiledCode = code;
  }

  protected abstract String buildJavaClassCode( String methodBody );

  private String getJavaClassFullName()
  {
    // For example "dorvefen.pub" plus "InMemJava_SimpleView" gives
    // "dorvefen.pub.InMemJava_SimpleView"; this must match the package written by
    // buildJavaClassCode.
    return packageName() + "." + getJavaClassName();
  }

  @NotNull
  protected String packageName()
  {
    return "dorvefen.pub";
  }

  protected abstract String getJavaClassName();

  public String getJavaCode()
  {
    return javaCode;
  }

  /**
   * Adds a generated column unless a column with the same name is already there
   */
  public void addColumn( String columnName, Class columnType, String columnDescription, boolean isArray )
  {
    final List<IOlapBuilderDataColumnDef> selectedColumns = getSelectedColumns();

    // Columns are matched by exact name; the first match wins, and type and array flag are not
    // compared.
    final Optional<IOlapBuilderDataColumnDef> alreadyThere = selectedColumns.stream()
        .filter( c -> c.getName().equals( columnName )
        ).findFirst();
    if ( alreadyThere.isPresent() ) {
      return;
    }
    final OlapBuilderInputType type = OlapBuilderInputType.findByJavaClass( columnType );
    // Only Java classes that map to a builder input type can become columns.
    if ( type == null ) {
      throw new RuntimeException( "Unsupported column type Java Class [" + columnType + "]" );
    }
    final OlapBuilderDataColumn column = new OlapBuilderDataColumn( type, "view-generated", columnName, isArray );
    // TODO Set description column
    final Optional<Integer> maxIndex = selectedColumns.stream()
        .map( IOlapBuilderDataColumnDef::getIndex )
        .max( Integer::compareTo );
    // The new index is one past the current highest; with no columns it starts at 1, so indexes 2,
    // 5 give 6.
    column.setIndex( maxIndex.orElse( 0 ) + 1 );

    selectedColumns.add( column );
  }
}
