/*
 * Stand-in for the ksoap2-android library, which no package registry serves: the few members that
 * Cloud Vault calls, written for this project. SoapEnvelope holds the SOAP versions and the
 * envelope's namespaces.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
}
