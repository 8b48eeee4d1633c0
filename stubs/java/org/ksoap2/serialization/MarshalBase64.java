/*
 * Stand-in for ksoap2-android's MarshalBase64 (see org.ksoap2.SoapEnvelope): registering it lets
 * an envelope write byte[] properties as base64 text.
 */
package org.ksoap2.serialization;

public class MarshalBase64 {

    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = true;
    }
}
