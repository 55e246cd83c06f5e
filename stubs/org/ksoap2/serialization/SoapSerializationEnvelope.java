/*
 * Stand-in for ksoap2, written for this project: writes bodyOut (a SoapObject) as the Body's element,
 * its properties as child elements holding their text; with dotNet the children are in the request's
 * namespace, as .NET services expect. Reads the reply's element into a SoapObject.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	@Override
	protected void writeBody(StringBuilder xml) {
		SoapObject request = (SoapObject) bodyOut;
		String tag = dotNet ? request.getName() : "n0:" + request.getName();
		xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(request.getNamespace())).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			Object value = request.getProperty(i);
			xml.append('<').append(request.getPropertyName(i)).append('>');
			if (value != null) {
				xml.append(escape(value.toString()));
			}
			xml.append("</").append(request.getPropertyName(i)).append('>');
		}
		xml.append("</").append(tag).append('>');
	}

	@Override
	protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		return read(parser, true);
	}

	private Object read(XmlPullParser parser, boolean complex) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				complex = true;
				object.addProperty(parser.getName(), read(parser, false));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		// A leaf element comes back as a plain String here, while ksoap2 gives a SoapPrimitive
		// whose toString is that text.
		return complex ? object : text.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
