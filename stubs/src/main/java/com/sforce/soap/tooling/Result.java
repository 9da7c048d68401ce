// Stand-in for part of the Salesforce tooling SOAP API (com.sforce.soap.tooling), which no registry
// serves; written from its callers. Base of the result types: they read their values from the
// element tree that force-wsc's XmlObject loaded from the response.
package com.sforce.soap.tooling;

import com.sforce.ws.bind.XmlObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

abstract class Result {
	private final XmlObject xml;

	Result(XmlObject xml) {
		this.xml = xml;
	}

	String text(String name) {
		Object value = xml.getField(name);
		return value == null ? null : value.toString();
	}

	boolean flag(String name) {
		return Boolean.parseBoolean(text(name));
	}

	int number(String name) {
		String value = text(name);
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	XmlObject xml() {
		return xml;
	}

	static <T> T[] list(XmlObject parent, String name, Function<XmlObject, T> make, IntFunction<T[]> array) {
		List<T> items = new ArrayList<>();
		parent.getChildren(name).forEachRemaining(x -> items.add(make.apply(x)));
		return items.toArray(array.apply(0));
	}
}
