/*
 * Flattens GVI request parameters into one single-valued map. Values come from the servlet
 * parameters (first value only), then JSON body parameters, then a multipart reportState part,
 * with later sources overwriting earlier ones. The constructor then walks the raw map: plain
 * entries are copied, compressed entries are Base64-decoded, LZ4-decompressed and stored under
 * their names without the prefix, and length entries are dropped. The chatty classification and
 * verbosity are derived last, from the decoded values.
 */
package rallemex.dorvefen.server.request.request.gvi;

import rallemex.common.gvi.GviConstants;
import rallemex.common.lz4.CdLz4;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryParameters;
import rallemex.dorvefen.request.log.OlapChattyRequest;
import rallemex.dorvefen.request.log.OlapRequestVerbosity;
import rallemex.dorvefen.server.gvi.request.parser.GviQueryParser;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintState;
import rallemex.dorvefen.ux.processor.UxServerRequestJsonParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.util.IO;
import org.jetbrains.annotations.Nullable;

/**
 *  GVI query parameters; parameters prefixed by GZ are Base64 encoded LZ4 compressed values
 *  whose original length is given by the matching GZ_LEN parameter.
 */
public class DorveFenGviServerRequestParams
{
   /**
    * GZ_LEN itself starts with GZ, so decompressParameter must test for GZ_LEN before GZ.
    */
   private static final String GZ     = "_ic3_gz_";
   private static final String GZ_LEN = "_ic3_gz_len_";

   /**
    *  Upper bound of the LZ4 expansion ratio (a single input byte never expands to more than 255 output bytes).
    */
   private static final long LZ4_MAX_EXPANSION = 255L;

   /**
    * The raw map is kept so decompressParameter can look up the length entries, which are never
    * copied into params.
    */
   private final Map<String,String> jettyParams;
   private final Map<String,String> params = new HashMap<>();

   /**
    * Holds names with the prefix removed; an empty compressed value still marks its name as
    * compressed.
    */
   private final Set<String> compressedParamNames = new HashSet<>();

   @Nullable
   private final OlapChattyRequest     chattyRequest;
   @Nullable
   private final OlapRequestVerbosity  verbosity;

   public DorveFenGviServerRequestParams( HttpServletRequest request )
   {
      this( asSingleValues( request ) );
   }

   /**
    * The order of iteration does not matter, because lengths are read from the raw map and not
    * from params. action and verbosity are read after decoding, so compressed forms of them are
    * decoded before these lookups.
    */
   public DorveFenGviServerRequestParams( Map<String,String> jettyParams )
   {
      this.jettyParams = jettyParams;

      for ( Map.Entry<String,String> entry : jettyParams.entrySet() )
      {
         String pName  = entry.getKey();
         String pValue = entry.getValue();
         decompressParameter( pName, pValue );
      }

      String  action = getParamValue( "action" );
      chattyRequest = isChattyRequest( action );

      String  verbosity = getParamValue( OlapRequestVerbosity.VERBOSITY() );
      this.verbosity = OlapRequestVerbosity.fromParam( verbosity );
   }

   @Nullable
   public static OlapChattyRequest isChattyRequest( String action )
   {
      if ( GviConstants.Action.getDiscussionsUpdate.name().equals( action ) )
      {
         return OlapChattyRequest.getDiscussionsUpdate;
      }
      if ( GviConstants.Action.schemaLastUpdate.name().equals( action ) )
      {
         return OlapChattyRequest.schemaLastUpdate;
      }
      return null;
   }

   private static Map<String,String> asSingleValues( HttpServletRequest request )
   {
      // A null request gives an empty map, so the constructor then yields no parameters.
      if ( request == null ) { return new HashMap<>(); }

      Map<String,String[]> jettyParams = request.getParameterMap();

      Map<String,String> params = new HashMap<>();

      for ( Map.Entry<String,String[]> entry : jettyParams.entrySet() )
      {
         String  pName   = entry.getKey();
         String[] pValues = entry.getValue();
         if (( pValues != null ) && ( pValues.length > 0 ))
         {
            params.put( pName, pValues[0] );
         }
      }

      Map<String,?> jsonParams = UxServerRequestJsonParams.create( request );
      for ( Map.Entry<String,?> entry : jsonParams.entrySet() )
      {
         String name  = entry.getKey();
         Object values = entry.getValue();
         if ( values instanceof String )
         {
            params.put( name, (String)values );
            continue;
         }

         // Length and timestamp numbers are turned into plain integers; for example, a Double
         // 1234.0 would print as "1234.0", which Integer.parseInt rejects, while intValue gives
         // "1234".
         if ((( name.startsWith( GZ_LEN ) ) || ( name.equals( GviConstants.Param.timestamp.name() ) )) && ( values instanceof Number ))
         {
            params.put( name, String.valueOf( ((Number)values).intValue() ) );
            continue;
         }

         params.put( name, values.toString() );
      }

      String contentType = request.getContentType();

      // Only multipart form data is searched for parts; valueParameters drops suffixes such as a
      // charset from the content type before the comparison.
      if ( ( contentType != null ) &&
           ( MimeTypes.Type.MULTIPART_FORM_DATA.is( HttpField.valueParameters( contentType, null ) ) ) )
      {
         try
         {
            Collection<Part> parts = request.getParts();
            for ( Part part : parts )
            {
               // The part's text is kept under its prefixed name, so decompressParameter later
               // decompresses it like any other compressed parameter.
               if ( "_ic3_gz_reportState".equals( part.getName() ) )
               {
                  try ( InputStream is = part.getInputStream() )
                  {
                     ByteArrayOutputStream os = new ByteArrayOutputStream();
                     IO.copy( is, os );
                     String content = os.toString( StandardCharsets.UTF_8 );
                     params.put( "_ic3_gz_reportState", content );
                  }
               }
            }
         }
         catch( IOException | ServletException ex )
         {
            // IO and servlet failures while reading parts become unchecked exceptions, so
            // construction fails as a whole.
            throw new RuntimeException( "unexpected error while processing the _ic3_gz_reportState parameter", ex );
         }
      }

      return params;
   }

   @Nullable
   public DorveFenPrintState getPrintState()
   {
      // Reads the decompressed name, so a reportState sent with the compression prefix is found
      // here as well.
      return new DorveFenPrintState( params.get( "reportState" ) );
   }

   public OlapReportQueryParameters asQueryParameters()
   {
      return new OlapReportQueryParameters( params );
   }

   @Nullable
   public OlapChattyRequest isChattyRequest()
   {
      return chattyRequest;
   }

   @Nullable
   public OlapRequestVerbosity getVerbosity()
   {
      return verbosity;
   }

   /**
    * Expects the name without the compression prefix, as stored by decompressParameter.
    */
   public boolean isCompressedParam( String name )
   {
      return compressedParamNames.contains( name );
   }

   public Set<String> getParamNames()
   {
      return params.keySet();
   }

   public void addParamValue( String name, String value )
   {
      // Overwrites any existing value of the same name.
      params.put( name, value );
   }

   public String getParamValue( String name )
   {
      return params.get( name );
   }

   public void log()
   {
      for ( Map.Entry<String, String> entry : params.entrySet() )
      {
         String key   = entry.getKey();
         String value = entry.getValue();
         GviQueryParser.logHttpParameter( chattyRequest, verbosity, key, value );
      }
   }

   /**
    * Length entries are skipped and plain entries copied. A compressed entry with an empty value
    * is stored unchanged and needs no length entry. Otherwise the matching length entry must be
    * present and hold an integer, or a RuntimeException is thrown.
    */
   private void decompressParameter( String name, String value )
   {
      if ( name.startsWith( GZ_LEN ) )
      {
         return;
      }

      if ( !name.startsWith( GZ ) )
      {
         addParamValue( name, value );
         return;
      }

      // compressed parameter
      String paramName = name.substring( GZ.length() );

      compressedParamNames.add( paramName ); // some parameters like reportState can be compressed

      if ( CdStringUtils.isEmpty( value ) )
      {
         addParamValue( paramName, value );
         return;
      }

      String decompressedLenValue = jettyParams.get( GZ_LEN + paramName );
      if ( decompressedLenValue == null )
      {
         throw new RuntimeException( "internal error : missing GVI parameter [" + GZ_LEN + paramName + "]" );
      }

      int decompressedLen;
      try
      {
         decompressedLen = Integer.parseInt( decompressedLenValue );
      }
      catch ( NumberFormatException ex )
      {
         throw new RuntimeException( "internal error : unexpected GVI parameter [" + GZ_LEN + paramName + "] integer value [" + decompressedLenValue + "]", ex );
      }

      byte[] compressedUTF8  = Base64.decodeBase64( value );

      // Rejects negative lengths and lengths beyond 255 times the compressed size; for example,
      // 100 compressed bytes allow at most 25,500. The long cast keeps the product from
      // overflowing int.
      if ( ( decompressedLen < 0 ) || ( decompressedLen > ( (long)compressedUTF8.length * LZ4_MAX_EXPANSION ) ) )
      {
         throw new RuntimeException( "internal error : unexpected GVI parameter [" + GZ_LEN + paramName + "] integer value [" + decompressedLenValue + "]" );
      }

      byte[] decompressedUTF8 = CdLz4.decompress( compressedUTF8, decompressedLen );
      try
      {
         // The decompressed bytes are decoded as UTF-8 and replace any value stored earlier under
         // the unprefixed name.
         String decompressed = new String( decompressedUTF8, "UTF-8" );
         addParamValue( paramName, decompressed );
      }
      catch ( UnsupportedEncodingException unlikely )
      {
         throw new RuntimeException( "internal error : UTF-8 not supported", unlikely );
      }
   }
}
