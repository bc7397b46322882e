/*
 * Abstract view of a SOAP message; subclasses expose the message, its fault if any, an optional
 * typed options value and a pretty-printed form.
 */
package rallemex.common.soap;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPMessage;

import java.nio.charset.Charset;

import org.jetbrains.annotations.Nullable;

public abstract class CdSoapEnvelope<T> {
  /**
   * Ignores the given bytes and returns UTF-8 for every input.
   */
  public static Charset extractEncoding(byte[] soap) {
    return Charset.forName("UTF-8");
  }

  public abstract boolean isFault() throws SOAPException;

  public abstract SOAPFault getFault() throws SOAPException;

  public @Nullable abstract T getOptions();

  public abstract SOAPMessage getMessage();

  public abstract String toPrettyPrintString();
}
