package rallemex.dorvefen.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.text.ParseException;

/**
 * JWT processor also accepting unsecured (plain) tokens: their type and claims are checked like the
 * ones of the signed tokens (no signature to verify).
 */
public class DorveFenJWTProcessor<C extends SecurityContext> extends DefaultJWTProcessor<C>
{
   @Override
   public JWTClaimsSet process( PlainJWT plainJWT, C context ) throws BadJOSEException, JOSEException
   {
      // Plain tokens go through the same header type check as signed ones. Without a type verifier
      // the check is skipped.
      final JOSEObjectTypeVerifier<C> typeVerifier = getJWSTypeVerifier();
      if( typeVerifier != null )
      {
         typeVerifier.verify( plainJWT.getHeader().getType(), context );
      }

      final JWTClaimsSet claimsSet;
      try
      {
         // A claims parse error is rethrown as BadJOSEException, so callers see one exception type
         // for a rejected token.
         claimsSet = plainJWT.getJWTClaimsSet();
      }
      catch( ParseException ex )
      {
         throw new BadJOSEException( "invalid plain JWT claims : " + ex.getMessage(), ex );
      }

      // With no signature to verify, this claims verifier, when set, is the only check on the
      // content.
      final JWTClaimsSetVerifier<C> claimsVerifier = getJWTClaimsSetVerifier();
      if( claimsVerifier != null )
      {
         claimsVerifier.verify( claimsSet, context );
      }
      return claimsSet;
   }
}
