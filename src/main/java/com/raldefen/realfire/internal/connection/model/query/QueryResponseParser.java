/*
 * Reads a SOAP query response with a StAX pull reader and builds a RecordGroup from it, passing
 * progress to an optional callback on the UI thread. parse checks the Envelope and Body, turns a
 * Fault into a session-expired exception or a failure callback, and then checks for the response
 * element that matches the query mode. parseRecordGroup and parseRecord then walk the result.
 * Elements whose xsi:type is sObject are flattened into dotted field names by parseParentObject,
 * and elements typed QueryResult become nested RecordGroups through recursion. Every method shares
 * the single reader field, which parse sets, so each parse call reads one stream from its start.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.connection.SessionExpiredException;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class QueryResponseParser {
	private XMLStreamReader reader = null;
	QueryExecutorCallback callback = null;
	private boolean queryMore;
	RecordGroup recordGroup;
	private QueryExecutorResponse response = null;
	private boolean queryAll;

	public QueryResponseParser(QueryExecutorResponse response, QueryExecutorCallback callback, RecordGroup recordGroup, boolean queryMore, boolean queryAll) {
		this.callback = callback;
		this.recordGroup = recordGroup;
		this.queryMore = queryMore;
		this.response = response;
		this.queryAll = queryAll;
	}

	/**
	 * Parses Query Response and returns RecordGroup.
	 * 
	 * Each <records> element is stored as a Record. For child (sub)queries we newly create
	 * a RecordGroup for each child result, and the 'object' of the RecordGroup is set from the record type.
	 */
	public RecordGroup parse(InputStream in, IProgressMonitor monitor) {
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// SOAP responses carry no DTD, so DTDs and external entities are not processed
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			reader = factory.createXMLStreamReader(in);
			checkNextElement("Envelope");
			while (!isNextElement("Body"));
			// A Fault, when present, is the first element inside Body.
			if (isNextElement("Fault")) {
				String errorMsg = getElementText("faultstring");
				// Session errors become SessionExpiredException, which the catch below rethrows
				// unchanged so callers can tell them apart from other failures.
				if(errorMsg.startsWith("INVALID_SESSION_ID")) {
					throw new SessionExpiredException();
				}
				
				this.response.setErrorMessage(errorMsg);
				
				Utils.runInUiThread(() -> {
					if(callback != null) {
						callback.queryExecutionFailed(errorMsg);
					}
				});
				
				// A null result signals failure; the message is kept on the response object.
				return null;
			}
			
			if (queryMore) {
				checkElement("QueryMoreResponse");
			} else if (queryAll){
				checkElement("QueryAllResponse");
				
			} else {
				checkElement("QueryResponse");
			}
			checkNextElement("Result");
			// A group passed to the constructor is reused, so records from a follow-up page are
			// added to the same group.
			if(recordGroup == null) {
				recordGroup = new RecordGroup();
			}
			recordGroup = parseRecordGroup(callback, recordGroup, monitor);
			// Count-only queries return a size but no records, for example size 42 with no records
			// element; a single record with field Count set to "42" is added so there is still
			// something to show.
			if(recordGroup.getRecords().isEmpty() && recordGroup.getSize() > 0) {
				Record record = new Record();
				record.addField("Count", recordGroup.getSize()+"");
				recordGroup.addRecord(record);
				if(callback != null) {
					Utils.runInUiThread(new Runnable() {
						public void run() {
							callback.handleMessage(record);
						}
					});
				}
			}
			
		} catch (QueryExecutionException sse){
			throw sse;
		}catch (SessionExpiredException se) {
			throw se;
		} catch (Throwable e) {
			throw new SystemException(e.getMessage(), e);
		}
		return recordGroup;
	}

	protected RecordGroup parseRecordGroup(QueryExecutorCallback callback, RecordGroup recordGroup, IProgressMonitor monitor) {
		// The end tag is the local name of the current start element (Result, or a child
		// relationship element), so the loop stops at the first matching end tag.
		String endTag = reader.getLocalName();
		if(callback != null) {
			Utils.runInUiThread(new Runnable() {
				public void run() {
					callback.onRecordGroupInit(recordGroup);
				}
			});
		}
		
		// If cancelled, the loop stops and the records parsed so far are returned.
		while (!monitor.isCanceled()) {
			if (!moveToNextElement(endTag)) {
				break;
			}
			if (isElement("done")) {
				boolean done = getBooleanValue();
				recordGroup.setDone(done);
			} else if (isElement("querylocator")) {
				recordGroup.setQueryLocator(getTextValue());
			} else if (isElement("size")) {
				int size = Integer.parseInt(getTextValue());
				recordGroup.setSize(size);
			} else if (isElement("records")) {
				Record record = parseRecord(recordGroup, monitor);
				recordGroup.addRecord(record);
				if(callback != null) {
					Utils.runInUiThread(new Runnable() {
						public void run() {
							callback.onRecordRetrieved(recordGroup, record);
						}
					});
					
				}
				
			} 
		}
		return recordGroup;
	}

	private Record parseRecord(RecordGroup recordGroup, IProgressMonitor monitor) {
		String endTag = reader.getLocalName();
		Record record = new Record();
		while (!monitor.isCanceled()) {
			if (!moveToNextElement(endTag)) {
				break;
			}
			if (isElement("type")) {
				String name = reader.getLocalName();
				String value = getTextValue();
				// Only the first type element sets the record type and the group's object name;
				// any later type element is stored as an ordinary field.
				if (StringUtils.isEmpty(record.getType())) {
					record.setType(value);
					recordGroup.setObject(record.getType());
				} else {
					record.addField(name, value);
				}
				
			} else if (isElement("id")) {
				// An id with xsi:nil set to true is skipped, so the record keeps no id.
				if(!isNil()) {
					String name = reader.getLocalName();
					String value = getTextValue();
					record.setId(value);
					record.addField(name, value);
				}
				
			} else if (isParentObject()) {
				parseParentObject(record, reader.getLocalName());
			} else if (isChildObject()) {
				String childName = reader.getLocalName();
				recordGroup.addChildColumn(childName);
				// The nested group is built with a null callback, so child records do not fire UI
				// callbacks; the column name is recorded on the outer group.
				RecordGroup base = parseRecordGroup(null, new RecordGroup(), monitor);
				record.addField(childName, base);
			} else {
				record.addField(reader.getLocalName(), getTextValue());
			}
		}

		return record;
	}

	private boolean isChildObject() {
		return isType("QueryResult");
	}

	/**
	 * Flattens a related object into dotted fields on the same record. For example, an Account
	 * element typed sObject that holds Name Acme gives the field "Account.Name" = "Acme", and
	 * deeper levels extend the prefix, as in "Account.Owner.Name". Its type element is skipped.
	 */
	private void parseParentObject(Record record, String prefix) {
		String endTag = reader.getLocalName();
		while (moveToNextElement(endTag)) {
			if (isParentObject()) {
				parseParentObject(record, prefix + "." + reader.getLocalName());
			} else if ("type".equals(reader.getLocalName())) {
				continue;
			} else if (isElement("id")) {
				if(!isNil()) {
					record.addField(prefix + "." + reader.getLocalName(), getTextValue());
				}
			} else {
				record.addField(prefix + "." + reader.getLocalName(), getTextValue());
			}
		}
	}

	private boolean moveToNextElement(String endTag) {
		try {
			while (true) {
				reader.next();
				// Event 2 is END_ELEMENT, 1 is START_ELEMENT and 8 is END_DOCUMENT in the StAX
				// constants; end tags that do not match are passed over.
				if (reader.getEventType() == 2) {
					if (isElement(endTag)) {
						return false;
					}
				}
				if (reader.getEventType() == 1) {
					return true;
				}
				if (reader.getEventType() == 8) {
					throw new ParserException("Expected to move to next element but end of document reached!");
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	protected boolean isParentObject() {
		return isType("sf:sObject");
	}

	private boolean isType(String type) {
		// The xsi:type value is compared without regard to case; a missing attribute gives false.
		return type
				.equalsIgnoreCase(reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type"));
	}
	
	private boolean isNil() {
		// Only the text "true" (in any case) counts as nil; a missing attribute gives false.
		return new Boolean(reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil"));
	}
	
	protected boolean getBooleanValue() {
		try {
			// When the reader is on the start tag, it steps onto the text event before reading it.
			if (reader.getEventType() == 1) {
				reader.next();
			}
			return new Boolean(reader.getText());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	protected String getTextValue() {
		try {
			if(isNil()) { // element is nil, then return null
				return null;
			}
			// getElementText reads up to the end tag and leaves the reader on it, so the next move
			// continues after this element.
			if (reader.getEventType() == 1) {
				return reader.getElementText();
			}
			return reader.getText();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	private boolean isElement(String name) {
		if (reader.getEventType() != XMLEvent.START_ELEMENT && reader.getEventType() != XMLEvent.END_ELEMENT) {
			return false;
		}
		return reader.getLocalName().equalsIgnoreCase(name);
	}

	/**
	 * Scans forward to the next start tag with this name, wherever it is nested, and requires the
	 * event right after it to be text.
	 */
	private String getElementText(String name) throws XMLStreamException {
		while(!isNextElement(name));
		reader.next();
		if (reader.getEventType() != XMLEvent.CHARACTERS) {
			throw new ParserException("Expected text for element '" + name + "'");
		}
		return reader.getText();
	}

	/**
	 * Unlike the overload above, this one never stops at an end tag; it moves only forward to the
	 * next start tag.
	 */
	protected void moveToNextElement() throws XMLStreamException {
		while (true) {
			reader.next();
			if (reader.getEventType() == 1) {
				return;
			}
			if (reader.getEventType() == 8) {
				throw new ParserException("Expected to move to next element but end of document reached!");
			}
		}
	}

	protected boolean isNextElement(String name) throws XMLStreamException {
		moveToNextElement();
		return isElement(name);
	}

	protected void checkNextElement(String name) throws XMLStreamException {
		moveToNextElement();
		checkElement(name);
	}

	protected void checkElement(String name) {
		if (!name.equalsIgnoreCase(reader.getLocalName())) {
			throw new ParserException("Expected '" + name + "' element but found " + reader.getLocalName());
		}
	}

	public static void main(String[] args) {
		new QueryResponseParser(null, null, null, false, true).parse(null, null);
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
