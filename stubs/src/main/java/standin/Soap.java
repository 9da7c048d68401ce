// Part of the stand-in Salesforce org (see OrgServer): reads SOAP requests and writes SOAP
// responses and faults. Typed results (LoginResult, the metadata API's results) are written by
// force-wsc's own classes; query records and simple results as text.
package standin;

import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Soap {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String PARTNER = "urn:partner.soap.sforce.com";
	static final String SOBJECT = "urn:sobject.partner.soap.sforce.com";
	static final String METADATA = "http://soap.sforce.com/2006/04/metadata";
	static final String TOOLING = "urn:tooling.soap.sforce.com";

	/** The request's Envelope element. */
	static Element parse(byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
	}

	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
				list.add((Element) n);
		return list;
	}

	static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The text of the named child, null when it is missing or nil. */
	static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null || "true".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent();
	}

	static List<String> texts(Element parent, String name) {
		List<String> list = new ArrayList<>();
		children(parent, name).forEach(e -> list.add(e.getTextContent()));
		return list;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String value(Object v) {
		if (v instanceof Double || v instanceof BigDecimal)
			return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
		return escape(v.toString());
	}

	/** An element of the given value: nil, nested elements for a map, one element per list item. */
	static void element(StringBuilder sb, String name, Object v) {
		if (v instanceof List) {
			((List<?>) v).forEach(item -> element(sb, name, item));
		} else if (v == null) {
			sb.append('<').append(name).append(" xsi:nil=\"true\"/>");
		} else if (v instanceof Map) {
			sb.append('<').append(name).append('>');
			((Map<?, ?>) v).forEach((k, x) -> element(sb, k.toString(), x));
			sb.append("</").append(name).append('>');
		} else {
			sb.append('<').append(name).append('>').append(value(v)).append("</").append(name).append('>');
		}
	}

	/** A query result of the partner API: records in the REST shape become sObjects. */
	static void queryResult(StringBuilder sb, String locator, List<Map<String, Object>> rows, int size) {
		sb.append("<done>").append(locator == null).append("</done>");
		element(sb, "queryLocator", locator);
		for (Map<String, Object> row : rows)
			sobject(sb, "records", row);
		sb.append("<size>").append(size).append("</size>");
	}

	@SuppressWarnings("unchecked")
	private static void sobject(StringBuilder sb, String name, Map<String, Object> row) {
		sb.append('<').append(name).append(" xsi:type=\"sf:sObject\">");
		element(sb, "sf:type", ((Map<String, Object>) row.get("attributes")).get("type"));
		element(sb, "sf:Id", row.get("Id"));
		row.forEach((key, v) -> {
			if (key.equals("attributes") || key.equals("Id"))
				return;
			if (v instanceof Map && ((Map<String, Object>) v).containsKey("records")) {
				Map<String, Object> sub = (Map<String, Object>) v;
				sb.append("<sf:").append(key).append(" xsi:type=\"QueryResult\">");
				queryResult(sb, null, (List<Map<String, Object>>) sub.get("records"), (Integer) sub.get("totalSize"));
				sb.append("</sf:").append(key).append('>');
			} else if (v instanceof Map) {
				sobject(sb, "sf:" + key, (Map<String, Object>) v);
			} else {
				element(sb, "sf:" + key, v);
			}
		});
		sb.append("</").append(name).append('>');
	}

	/** A response of the given operation around results written as text. */
	static byte[] envelope(String ns, String op, String results) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV + "\" xmlns=\"" + ns
				+ "\" xmlns:xsi=\"" + XSI + "\" xmlns:sf=\"" + SOBJECT + "\"><soapenv:Body><" + op + "Response>" + results + "</"
				+ op + "Response></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	/** A response of the given operation around results written by force-wsc's classes. */
	static byte[] envelope(String ns, String op, List<? extends XMLizable> results) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XmlOutputStream out = new XmlOutputStream(bytes, false);
		out.setPrefix("soapenv", ENV);
		out.setPrefix("xsi", XSI);
		out.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
		out.setPrefix("", ns);
		out.startDocument();
		out.writeStartTag(ENV, "Envelope");
		out.writeStartTag(ENV, "Body");
		out.writeStartTag(ns, op + "Response");
		TypeMapper mapper = new TypeMapper();
		for (XMLizable result : results)
			result.write(new QName(ns, "result"), out, mapper);
		out.writeEndTag(ns, op + "Response");
		out.writeEndTag(ENV, "Body");
		out.writeEndTag(ENV, "Envelope");
		out.endDocument();
		out.close();
		return bytes.toByteArray();
	}

	/** A fault; the partner API's login fault carries its detail, which force-wsc turns into LoginFault. */
	static byte[] fault(String code, String message, boolean login) {
		// Only login faults carry a detail element here; Salesforce also puts a typed fault in the
		// detail of its other API faults, such as those for an invalid query or field.
		String detail = !login ? ""
				: "<detail><sf:LoginFault xmlns:sf=\"urn:fault.partner.soap.sforce.com\" xsi:type=\"sf:LoginFault\"><sf:exceptionCode>" + code
						+ "</sf:exceptionCode><sf:exceptionMessage>" + escape(message) + "</sf:exceptionMessage></sf:LoginFault></detail>";
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV + "\" xmlns:sf=\"urn:fault."
				+ "partner.soap.sforce.com\" xmlns:xsi=\"" + XSI + "\"><soapenv:Body><soapenv:Fault><faultcode>sf:" + code
				+ "</faultcode><faultstring>" + escape(code + ": " + message) + "</faultstring>" + detail
				+ "</soapenv:Fault></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	/** A save or delete result of the partner or tooling API: {id, success, errors}. */
	static String saveResult(String id, Org.SfError error) {
		StringBuilder sb = new StringBuilder("<result>");
		// Each error carries only message and statusCode here, while Salesforce's errors also list
		// the fields involved.
		if (error != null)
			sb.append("<errors><message>").append(escape(error.getMessage())).append("</message><statusCode>").append(error.code)
					.append("</statusCode></errors>");
		element(sb, "id", id);
		return sb.append("<success>").append(error == null).append("</success></result>").toString();
	}
}
