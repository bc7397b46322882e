package rallemex.dorvefen.server.configuration.ai;

import java.io.PrintStream;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A model answering with the question itself: for testing the chat without any LLM.
 */
@XmlRootElement( name = "echo" )
public class DorveFenEchoConfiguration extends DorveFenAIModelConfiguration {

	@XmlAttribute( name = "active", required = true )
	private boolean active;

	/**
	 * 10 s when the element is absent.
	 */
	@XmlElement( name = "requestTimeoutS", required = false )
	private int requestTimeoutS = 10;

	/**
	 * Nothing to check.
	 */
	public void validate() {
	}

	@Override
	public void log( PrintStream out ) {
		out.println();
		out.println( "-- AI.Echo -----" );
		out.println();
		out.printf( "  %15s : %s%n", "active", true );
		out.printf( "  %15s : %s%n", "requestTimeoutS", getRequestTimeoutS() );
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public int getRequestTimeoutS() {
		return requestTimeoutS;
	}

	@Override
	public String getModel() {
		// A fixed name, whatever the configuration.
		return "echo";
	}
}
