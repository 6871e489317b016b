package com.ixsarix.taskScheduler;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the XML reply read by ServerRequestSender: the text of the UserId and
 * UserToken elements (names compared without case) goes into a ParsedResponse.
 */
public class ResponseXmlHandler extends DefaultHandler {
	private final ParsedResponse parsedResponse = new ParsedResponse();
	private final StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = (localName != null && localName.length() > 0) ? localName : qName;
		if ("UserId".equalsIgnoreCase(name)) {
			parsedResponse.setUserId(text.toString().trim());
		} else if ("UserToken".equalsIgnoreCase(name)) {
			parsedResponse.setUserToken(text.toString().trim());
		}
		text.setLength(0);
	}

	public ParsedResponse getParsedResponse() {
		return parsedResponse;
	}
}
