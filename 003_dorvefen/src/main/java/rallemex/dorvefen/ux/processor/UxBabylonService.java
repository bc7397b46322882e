/*
 * Resolves display texts for the UX layer in one locale, defaulting to English when none is given.
 * Every lookup goes through translate, which first asks CdBabylonUtils with this class and, on a
 * miss, asks an OlapBabylonService built for the same locale. The caption, description and order
 * helpers build dotted keys such as "action.caption.<tag>.ex" and turn a miss into null, a fixed
 * fallback text or -1. translate_ returns raw tags when its flag is set, and the enum helpers
 * return raw names or null when the api is REST.
 */
package rallemex.dorvefen.ux.processor;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.babylon.CdBabylonUtils;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.ux.common.field.UxHelpText;
import rallemex.dorvefen.ux.common.reply.UxApi;

import java.io.Serializable;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class UxBabylonService extends CdBabylonService {

   /**
    * Key suffix for UX-specific descriptions, tried before the plain ".description" suffix.
    */
   protected static final String DESCRIPTION_UX = ".descriptionUx";


   private final UxApi api;

   private final Locale locale;
   /**
    * Second lookup source, used only when this class's own resources return the key unchanged.
    */
   private final OlapBabylonService builder;

   public UxBabylonService( UxApi api, Locale locale ) {
      this.api = api;
      // A null locale falls back to English, and the builder below is created with the resolved
      // locale so both lookups agree.
      this.locale = locale == null ? Locale.ENGLISH : locale;
      builder = new OlapBabylonService( this.locale );
   }

   public static UxBabylonService ENGLISH( UxApi api ) {
      return new UxBabylonService( api, Locale.ENGLISH );
   }

   @Override
   public Locale getLocale() {
      return locale;
   }

   /**
    * REST callers get the tag itself, untranslated, so clients see stable keys instead of
    * localized text.
    */
   public String translate_( boolean isForRestApi, String tag ) {
      if ( isForRestApi ) {
         return tag;
      }
      return translate( tag );
   }

   @Override
   public String translate( String tag, Serializable... params ) {
      // A miss is detected by the result being the very same String instance as the tag; only then
      // is the builder consulted.
      String localized = CdBabylonUtils.translate( missings, locale, getClass(), Collections.emptyList(), tag, params );
      if ( !( localized == tag ) ) {
         return localized;
      }
      return builder.translate( tag, params );
   }

   public String translateUseCaseGroup( String tag ) {
      return translate( "useCase.group." + tag );
   }

   public int translateUseCaseGroupOrder( String tag ) {
      Integer order = getOrder( "useCase.group." + tag );
      // Absent orders map to -1.
      return order != null ? order : -1;
   }

   public String translateUseCaseCaption( String tag, Serializable... params ) {
      return translate( "useCase.caption." + tag, params );
   }

   @Nullable
   public String translateUseCaseCaptionEx( String tag, Serializable... params ) {
      // The "ex" segment sits before the tag here, unlike the action helpers, where the suffix
      // follows the tag.
      String tag_ = "useCase.caption.ex." + tag;
      String localized = translate( tag_, params );
      // A result equal to the key means no text exists, and the caller gets null instead of the
      // raw key.
      if ( localized.equals( tag_ ) ) {
         return null;
      }
      return localized;
   }

   public String translateActionCaption( String tag, Serializable... params ) {
      return translate( "action.caption." + tag, params );
   }

   @Nullable
   public String translateActionCaptionEx( String tag, Serializable... params ) {
      String tag_ = "action.caption." + tag + ".ex";
      String localized = translate( tag_, params );
      if ( localized.equals( tag_ ) ) {
         return null;
      }
      return localized;
   }

   @Nullable
   public String translateActionCaptionSearch( String tag, Serializable... params ) {
      String tag_ = "action.caption." + tag + ".search";
      String localized = translate( tag_, params );
      if ( localized.equals( tag_ ) ) {
         return null;
      }
      return localized;
   }

   @Nullable
   public String translateActionTitle( String tag, Serializable... params ) {
      String tag_ = "action.caption." + tag + ".title";
      String localized = translate( tag_, params );
      if ( localized.equals( tag_ ) ) {
         return null;
      }
      return localized;
   }

   @Nullable
   public String translateActionSynopsis( String tag, Serializable... params ) {
      String tag_ = "action.caption." + tag + ".synopsis";
      String localized = translate( tag_, params );
      if ( localized.equals( tag_ ) ) {
         return null;
      }
      return localized;
   }

   @Nullable
   public String translateActionProcessingInfo( String tag, Serializable... params ) {
      String tag_ = "action.caption." + tag + ".processingInfo";
      String localized = translate( tag_, params );
      if ( localized.equals( tag_ ) ) {
         return null;
      }
      return localized;
   }

   @Nullable
   public String translateActionNoticeText( String tag, Serializable... params ) {
      String tag_ = "action.caption." + tag + ".noticeText";
      String localized = translate( tag_, params );
      if ( localized.equals( tag_ ) ) {
         return null;
      }
      return localized;
   }

   /**
    * Unlike the other action helpers, a missing confirmation text never yields null but a fixed
    * English question.
    */
   public String translateActionOkCancel( String tag, Serializable... params ) {
      String tag_ = "action.caption." + tag + ".okCancel";
      String localized = translate( tag_, params );
      if ( localized.equals( tag_ ) ) {
         return "Please confirm you'd like to proceed?";
      }
      return localized;
   }

   public String translateModelTypeCaption( String typePersistentId ) {
      return translate( "uxModelType.caption." + typePersistentId );
   }

   /**
    * Tries "prefix.name" first, then the bare name. For example prefix "cube" and name "size" look
    * up "cube.size", then "size". If both miss, the result is whatever translate returns for the
    * bare name.
    */
   public String translateModelPropertyCaption( String prefix, String name ) {
      String tag = prefix + "." + name;
      String label = translate( tag );
      if ( !( label == tag ) ) {
         return label;
      }

      tag = name;
      label = translate( tag );
      return label;
   }

   @Nullable
   public UxHelpText translateWizardDescription( String id ) {
      // Returns null when "<id>.description" has no text; otherwise the text is wrapped as help
      // text.
      String tag = id + ".description";
      String description = translate( tag );
      if ( !( description == tag ) ) {
         return processHelpText( description );
      }
      return null;
   }

   @Nullable
   public UxHelpText translateModelPropertyDescription( String name ) {
      return translateModelPropertyDescription( null, name );
   }

   /**
    * Tries four keys in order and returns the first hit: "prefix.name.descriptionUx",
    * "name.descriptionUx", "prefix.name.description", "name.description". With a null prefix, the
    * first two keys are identical, as are the last two. Returns null if every key misses.
    */
   @Nullable
   public UxHelpText translateModelPropertyDescription( @Nullable String prefix, String name ) {
      String tag = ( prefix != null ? ( prefix + "." ) : "" ) + name + DESCRIPTION_UX;
      String label = translate( tag );
      if ( !( label == tag ) ) {
         return processHelpText( label );
      }

      tag = name + DESCRIPTION_UX;
      label = translate( tag );
      if ( !( label == tag ) ) {
         return processHelpText( label );
      }

      tag = ( prefix != null ? ( prefix + "." ) : "" ) + name + ".description";
      label = translate( tag );
      if ( !( label == tag ) ) {
         return processHelpText( label );
      }

      tag = name + ".description";
      label = translate( tag );
      if ( !( label == tag ) ) {
         return processHelpText( label );
      }

      return null;
   }

   @Nullable
   public static UxHelpText processHelpText( @Nullable String label ) {
      return UxHelpText.create( label );
   }

   @Override
   public String translateEnum( Class<?> enumType, String name ) {
      // REST clients receive the enum constant name unchanged.
      if ( api == UxApi.REST ) {
         return name;
      }
      return super.translateEnum( enumType, name );
   }

   public String translateEnumCaption( Class<?> enumType, String tag ) {
      return translateEnum( enumType, tag );
   }

   @Nullable
   public UxHelpText translateEnumDescriptionEx( Class<?> enumType, String name ) {
      // REST replies carry no enum descriptions.
      if ( api == UxApi.REST ) {
         return null;
      }
      return processHelpText( super.translateEnumDescription( enumType, name ) );
   }

   public int translateEnumOrder( Class<?> enumType, String tag ) {
      // The key is the enum's simple class name plus the tag, so enum "Color" with tag "RED" looks
      // up "Color.RED"; absent orders give -1.
      Integer order = getOrder( enumType.getSimpleName() + "." + tag );
      return order != null ? order : -1;
   }

   @Override
   public boolean equals( Object o ) {
      if ( this == o )
         return true;
      if ( o == null || getClass() != o.getClass() )
         return false;
      UxBabylonService that = ( UxBabylonService ) o;
      // Equality uses only api and locale; the builder is derived from the locale and so needs no
      // separate check.
      return ( api == that.api && Objects.equals( locale, that.locale ) );
   }

   @Override
   public int hashCode() {
      return Objects.hash( api, locale );
   }

}
