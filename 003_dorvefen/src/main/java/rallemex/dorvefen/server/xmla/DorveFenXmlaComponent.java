package rallemex.dorvefen.server.xmla;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;

/**
 * The XMLA (over HTTP) end point: its servlet and the XMLA engine (sessions, discover, execute)
 * the requests run on.
 */
public class DorveFenXmlaComponent {

	private final DorveFenXmlaComponentConfiguration configuration;
	private final DorveFenXmlaOverHttpHandler xmlaOverHttpHandler;
	private final XmlaServerProxy xmlaServerProxy;

	public DorveFenXmlaComponent(DorveFenXmlaComponentConfiguration configuration) {
		this.configuration = configuration;
		this.xmlaOverHttpHandler = new DorveFenXmlaOverHttpHandler();
		// One proxy per component. It holds the XMLA sessions that getXmlaSessionCount reports.
		this.xmlaServerProxy = new XmlaServerProxy();
	}

	public DorveFenXmlaComponentConfiguration getConfiguration() {
		return configuration;
	}

	public DorveFenXmlaOverHttpHandler getXmlaOverHttpHandler() {
		return xmlaOverHttpHandler;
	}

	public XmlaServerProxy getXmlaServerProxy() {
		return xmlaServerProxy;
	}

	public int getXmlaSessionCount() {
		return xmlaServerProxy.getXmlaSessionCount();
	}

	public void start() {
		// Only logs. The handler and proxy are ready from construction.
		OlapLoggers.XMLA_REQUEST.info("[XMLA] component started : " + configuration.getHttpUrl());
	}

	public void stop() {
		// The proxy is shut down before the stopped line is logged.
		xmlaServerProxy.onShutdown();
		OlapLoggers.XMLA_REQUEST.info("[XMLA] component stopped");
	}
}
