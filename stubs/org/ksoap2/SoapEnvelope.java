/*
 * Stand-in for ksoap2, written for this project: a small SOAP 1.1 client with what WebService.Do
 * calls. SoapEnvelope writes the Envelope and Body around bodyOut and reads the first element of a
 * reply's Body into bodyIn; SoapSerializationEnvelope says how.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class SoapEnvelope {

	public static final int VER10 = 100;
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The version is ignored and no Header is written; ksoap2 picks the envelope namespace by
	 * version and writes headerOut.
	 */
	public String write() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		writeBody(xml);
		return xml.append("</soap:Body></soap:Envelope>").toString();
	}

	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, null);
		while (parser.next() != XmlPullParser.START_TAG || !ENV.equals(parser.getNamespace()) || !"Body".equals(parser.getName())) {
		}
		parser.nextTag();
		bodyIn = parseBody(parser);
	}

	protected abstract void writeBody(StringBuilder xml);

	protected abstract Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
