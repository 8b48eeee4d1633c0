/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (see org.ksoap2.SoapEnvelope): writes
 * the request as a SOAP 1.1 envelope and reads the result out of the reply.
 */
package org.ksoap2.serialization;

import android.util.Base64;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

public class SoapSerializationEnvelope {

    /**
     * dotNet is never read in this stub, unlike ksoap2, where it changes how element namespaces
     * are written.
     */
    public boolean dotNet;
    boolean base64;
    /**
     * version is stored but ignored, so write always produces a SOAP 1.1 envelope, whereas ksoap2
     * uses the SOAP 1.2 namespace for VER12.
     */
    final int version;
    Object request;
    Object response;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object request) {
        this.request = request;
    }

    /**
     * The response is a plain String here, where ksoap2 gives a SoapPrimitive or SoapObject.
     */
    public Object getResponse() {
        return response;
    }

    public String write() throws IOException {
        SoapObject body = (SoapObject) request;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(SoapEnvelope.ENV).append("\"><soap:Body>");
        xml.append('<').append(body.name).append(" xmlns=\"").append(escape(body.namespace)).append("\">");
        for (int i = 0; i < body.names.size(); i++) {
            Object value = body.values.get(i);
            String text;
            if (value instanceof byte[]) {
                if (!base64) {
                    throw new IOException("Cannot serialize: byte[] without MarshalBase64");
                }
                text = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
            } else {
                text = value == null ? "" : escape(value.toString());
            }
            xml.append('<').append(body.names.get(i)).append('>').append(text)
                    .append("</").append(body.names.get(i)).append('>');
        }
        xml.append("</").append(body.name).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    // The response is the text of the first element below the <name>Response element; a fault
    // becomes an IOException with its faultstring.
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);
        String current = null;
        boolean inResponse = false;
        StringBuilder text = new StringBuilder();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                current = parser.getName();
                text.setLength(0);
                if (current.endsWith("Response")) {
                    inResponse = true;
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                if ("faultstring".equals(parser.getName())) {
                    throw new IOException(text.toString());
                }
                if (inResponse && parser.getName().equals(current)) {
                    response = text.toString();
                    return;
                }
            }
        }
        throw new IOException("No response in the reply");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
