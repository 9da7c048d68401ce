// Stand-in for the Salesforce tooling SOAP API's ToolingConnection, written from its callers. Calls
// go through force-wsc's SoapConnection like the partner and metadata connections; requests and
// responses are built and read as XmlObject trees.
package com.sforce.soap.tooling;

import com.sforce.soap.tooling.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.parser.XmlOutputStream;
import com.sforce.ws.transport.SoapConnection;

import java.io.IOException;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Offers only executeAnonymous, describeGlobal, describeSObject, create, update and delete, with
 * the session, call-options and debugging headers; the library's ToolingConnection also has query,
 * retrieve, upsert and its other calls and headers.
 */
public class ToolingConnection {
	public static final String NS = "urn:tooling.soap.sforce.com";

	private final ConnectorConfig config;
	private final TypeMapper typeMapper = new TypeMapper();
	private final Map<QName, XmlObject> headers = new HashMap<>();

	public ToolingConnection(ConnectorConfig config) throws ConnectionException {
		if (config.getServiceEndpoint() == null) {
			throw new ConnectionException("Please set ServiceEndpoint");
		}
		this.config = config;
		typeMapper.setConfig(config);
		if (config.getSessionId() != null) {
			setSessionHeader(config.getSessionId());
		}
	}

	public void setSessionHeader(String sessionId) {
		setHeader("SessionHeader", "sessionId", sessionId);
	}

	public void setCallOptions(String client) {
		setHeader("CallOptions", "client", client);
	}

	/** The levels the debug logs of the following calls are written at. */
	public void setDebuggingHeader(LogInfo[] categories, LogType debugLevel) {
		QName name = new QName(NS, "DebuggingHeader");
		headers.put(name, new XmlObject(name) {
			@Override
			public void write(QName element, XmlOutputStream out, TypeMapper mapper) throws IOException {
				out.writeStartTag(NS, element.getLocalPart());
				for (LogInfo info : categories) {
					out.writeStartTag(NS, "categories");
					out.writeStringElement(NS, "category", info.getCategory().name());
					out.writeStringElement(NS, "level", info.getLevel().name());
					out.writeEndTag(NS, "categories");
				}
				if (debugLevel != null) {
					out.writeStringElement(NS, "debugLevel", debugLevel.name());
				}
				out.writeEndTag(NS, element.getLocalPart());
			}
		});
	}

	public ExecuteAnonymousResult executeAnonymous(String string) throws ConnectionException {
		XmlObject request = request("executeAnonymous");
		request.addField("String", string);
		return new ExecuteAnonymousResult(call(request).getChild("result"));
	}

	public DescribeGlobalResult describeGlobal() throws ConnectionException {
		XmlObject response = call(request("describeGlobal"));
		return new DescribeGlobalResult(response.getChild("result"));
	}

	public DescribeSObjectResult describeSObject(String sObjectType) throws ConnectionException {
		XmlObject request = request("describeSObject");
		request.addField("sObjectType", sObjectType);
		return new DescribeSObjectResult(call(request).getChild("result"));
	}

	public SaveResult[] create(SObject[] sObjects) throws ConnectionException {
		return save("create", sObjects);
	}

	public SaveResult[] update(SObject[] sObjects) throws ConnectionException {
		return save("update", sObjects);
	}

	public DeleteResult[] delete(String[] ids) throws ConnectionException {
		XmlObject request = request("delete");
		for (String id : ids) {
			request.addField("ids", id);
		}
		return Result.list(call(request), "result", DeleteResult::new, DeleteResult[]::new);
	}

	private SaveResult[] save(String operation, SObject[] sObjects) throws ConnectionException {
		XmlObject request = request(operation);
		for (SObject sObject : sObjects) {
			request.addField("sObjects", sObject);
		}
		return Result.list(call(request), "result", SaveResult::new, SaveResult[]::new);
	}

	private void setHeader(String header, String field, String value) {
		XmlObject element = new XmlObject(new QName(NS, header));
		element.addField(field, value);
		headers.put(element.getName(), element);
	}

	private static XmlObject request(String operation) {
		XmlObject request = new Request(new QName(NS, operation));
		request.setDefaultNamespace(NS);
		return request;
	}

	private XmlObject call(XmlObject request) throws ConnectionException {
		SoapConnection connection = new SoapConnection(config.getServiceEndpoint(), SObject.NS, typeMapper, config);
		connection.setConnection(this);
		connection.setKnownHeaders(new HashMap<>());
		headers.forEach(connection::addHeader);
		QName responseName = new QName(NS, request.getName().getLocalPart() + "Response");
		return (XmlObject) connection.send("", request.getName(), request, responseName, XmlObject.class);
	}

	/** A call element, written as an empty element when the call takes no arguments. */
	private static class Request extends XmlObject {
		Request(QName name) {
			super(name);
		}

		@Override
		public void write(QName element, XmlOutputStream out, TypeMapper mapper) throws IOException {
			if (hasChildren()) {
				super.write(element, out, mapper);
			} else {
				out.writeStartTag(element.getNamespaceURI(), element.getLocalPart());
				out.writeEndTag(element.getNamespaceURI(), element.getLocalPart());
			}
		}
	}
}
