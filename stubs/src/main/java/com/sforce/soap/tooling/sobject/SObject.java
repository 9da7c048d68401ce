// Stand-in for the Salesforce tooling SOAP API's sobject.SObject, written from its callers. A record
// is written as <sObjects xsi:type="ens:TypeName"> with fieldsToNull, Id and the set fields.
package com.sforce.soap.tooling.sobject;

import com.sforce.ws.bind.CalendarCodec;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.parser.XmlOutputStream;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;

import javax.xml.namespace.QName;

public abstract class SObject extends XmlObject {
	public static final String NS = "urn:sobject.tooling.soap.sforce.com";

	private String[] fieldsToNull;

	public String getId() {
		return (String) getField("Id");
	}

	public void setId(String id) {
		setField("Id", id);
	}

	public String[] getFieldsToNull() {
		return fieldsToNull;
	}

	public void setFieldsToNull(String[] fieldsToNull) {
		this.fieldsToNull = fieldsToNull;
	}

	@Override
	public void write(QName element, XmlOutputStream out, TypeMapper mapper) throws IOException {
		if (out.getPrefix(NS) == null) {
			out.setPrefix("ens", NS);
		}
		out.writeStartTag(element.getNamespaceURI(), element.getLocalPart());
		mapper.writeXsiType(out, NS, getClass().getSimpleName());
		if (fieldsToNull != null) {
			for (String name : fieldsToNull) {
				out.writeStringElement(NS, "fieldsToNull", name);
			}
		}
		if (getId() != null) {
			out.writeStringElement(NS, "Id", getId());
		}
		// Writes the set fields in the order they were set, as text, with dates going through
		// CalendarCodec; the library's generated records write their declared fields in schema
		// order.
		for (Iterator<XmlObject> it = getChildren(); it.hasNext();) {
			XmlObject field = it.next();
			Object value = field.getValue();
			String name = field.getName().getLocalPart();
			if (value != null && !name.equals("Id")) {
				String text = value instanceof Calendar ? new CalendarCodec().getValueAsString(value) : value.toString();
				out.writeStringElement(NS, name, text);
			}
		}
		out.writeEndTag(element.getNamespaceURI(), element.getLocalPart());
	}
}
