/*
 * Stand-in for ksoap2-android's HttpTransportSE (see org.ksoap2.SoapEnvelope): posts an envelope
 * to the service URL with its SOAPAction header and hands the reply back to the envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

    /**
     * debug is never read in this stub; in ksoap2 it makes call keep requestDump and responseDump.
     */
    public boolean debug;
    final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] body = envelope.write().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty("SOAPAction", soapAction);
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream os = conn.getOutputStream();
        os.write(body);
        os.close();
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        try {
            envelope.parse(in);
        } finally {
            in.close();
            conn.disconnect();
        }
    }
}
