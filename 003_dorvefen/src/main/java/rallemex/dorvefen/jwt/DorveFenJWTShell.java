/*
 * Command-line demo that builds two tokens, one unsigned and one HMAC-signed, each carrying issuer
 * dorveFen and role administrator, and runs each through verifyToken. verifyToken parses the
 * compact string and branches on its runtime type. For unsigned and signed tokens it runs a fresh
 * processor from createJWTProcessor, which checks the typ header, the issuer and the presence of
 * role. The HMAC key is static state created once per JVM, so a token signed in one run cannot be
 * verified in another.
 */
package rallemex.dorvefen.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.PlainHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.jwk.source.ImmutableSecret;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;

import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;

public class DorveFenJWTShell
{
   /**
    * Random 256-bit key, the minimum length MACSigner accepts for HS256. Signing in generateHMAC
    * and verification in verifyToken both read it.
    */
   static final byte[] HMAC_sharedSecret;

   static {
      final SecureRandom r = new SecureRandom();
      final byte[] secret = new byte[32];
      r.nextBytes(secret);
      HMAC_sharedSecret = secret;
   }

   public static void main(String[] args)throws Exception
   {
      // The plain token is checked first; an exception from its verification ends main before the
      // signed token is built.
      String plain = generatePlain();

      verifyToken(plain);

      String mac = generateHMAC();
      verifyToken(mac);
   }

   /**
    * A malformed string throws ParseException from JWTParser.parse. A failed type, claims or
    * signature check surfaces from process as BadJOSEException or JOSEException. Plain and signed
    * tokens return their verified claims; any other kind ends in the RuntimeException below.
    */
   private static JWTClaimsSet verifyToken(String token) throws ParseException, BadJOSEException, JOSEException
   {
      JWT jwt = JWTParser.parse(token);

      if( jwt instanceof PlainJWT)
      {
         PlainJWT jwp = (PlainJWT) jwt;

         ConfigurableJWTProcessor<SecurityContext> jwtProcessor = createJWTProcessor();

         SecurityContext ctx = null;
         // A plain token is passed to the processor with no key selector; whether it is accepted
         // depends on DorveFenJWTProcessor.
         JWTClaimsSet claimsSet = jwtProcessor.process( token, ctx);

         System.out.println("plain");

         return claimsSet;
      }
      else if( jwt instanceof  SignedJWT )
      {
         SignedJWT jws = (SignedJWT) jwt;

         ConfigurableJWTProcessor<SecurityContext> jwtProcessor = createJWTProcessor();

         // The algorithm passed to the selector is read from the token's own header, and
         // ImmutableSecret supplies HMAC_sharedSecret as the only candidate key.
         JWSKeySelector<SecurityContext> keySelector =
               new JWSVerificationKeySelector(jws.getHeader().getAlgorithm(),
                                              new ImmutableSecret(HMAC_sharedSecret));

         jwtProcessor.setJWSKeySelector(keySelector);

         SecurityContext ctx = null;
         JWTClaimsSet claimsSet = jwtProcessor.process( token, ctx);

         System.out.println( "signed:" + jws.getHeader().getAlgorithm() );

         return claimsSet;
      }
      else if( jwt instanceof  EncryptedJWT )
      {
         // Encrypted tokens are only reported: control falls through to the exception, so no
         // claims are returned for them.
         EncryptedJWT jwe = (EncryptedJWT)jwt;
         System.out.println("encrypted!");
      }

      throw new RuntimeException( "ouch!");
   }

   /**
    * A new processor is built on each call, so the key selector set in the signed branch never
    * reaches the processor used for plain tokens. The claims verifier requires iss to equal
    * dorveFen and a role claim to be present.
    */
   private static ConfigurableJWTProcessor<SecurityContext> createJWTProcessor()
   {
      ConfigurableJWTProcessor<SecurityContext> jwtProcessor =
            new DorveFenJWTProcessor<SecurityContext>();

      // Accept only tokens whose "typ" header is "jwt"
      jwtProcessor.setJWSTypeVerifier( new DefaultJOSEObjectTypeVerifier<SecurityContext>( new JOSEObjectType("jwt") ) );

      // Set the required JWT claims
      jwtProcessor.setJWTClaimsSetVerifier( new DefaultJWTClaimsVerifier(
          // Set the expected issuer
          new JWTClaimsSet.Builder()
              .issuer("dorveFen")
              .build(),

          // Require certain claims
          new HashSet<String>(Arrays.asList("role"))
      ));

      return jwtProcessor;
   }

   private static String generatePlain() throws Exception
   {
      // The claims give exactly the issuer and role that the claims verifier in createJWTProcessor
      // checks.
      PlainJWT jwp
            = new PlainJWT(
              new PlainHeader(JOSEObjectType.JWT,null,null,null,null),
              new JWTClaimsSet.Builder()
                  .issuer( "dorveFen")
                  .claim( "role", "administrator")
            .build() );

      return jwp.serialize();
   }

   /**
    * Builds the same claims as generatePlain, but with HS256 in the header, signed with
    * HMAC_sharedSecret. verifyToken therefore reaches its signed branch and selects that key for
    * HS256.
    */
   private static String generateHMAC() throws Exception
   {
      // Create HMAC signer
      JWSSigner signer = new MACSigner(HMAC_sharedSecret);

      // Prepare JWS object with the claims as payload
      SignedJWT jws = new SignedJWT(
          new JWSHeader(JWSAlgorithm.HS256,JOSEObjectType.JWT,null,null,null,null,null,null,null,null,null,true,null,null),
          new JWTClaimsSet.Builder()
              .issuer( "dorveFen")
              .claim( "role", "administrator")
          .build() );

      // Compute the HMAC signature
      jws.sign(signer);

      // Serialize the JWS to compact form
      return jws.serialize();
   }
}
