// Stand-in for the ksoap2 library (org.ksoap2): only what LicenseWebService uses.
// Writes a SOAP 1.2 (.NET style) request and reads back the text of <method>Result.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Writes every request as SOAP 1.2 with the method's namespace as the default for its child
 * elements, and ignores the version argument, the dotNet flag and property types, which ksoap2
 * uses when serializing.
 */
public class SoapSerializationEnvelope {

    public static final int VER12 = 120;

    public boolean dotNet;
    private final int version;
    private SoapObject bodyOut;
    private Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /**
     * Returns the Result element's text as a String, or null before a successful parseResponse,
     * where ksoap2 would return a SoapPrimitive or SoapObject.
     */
    public Object getResponse() {
        return bodyIn;
    }

    /** Request XML for the output object (used by the transport). */
    public String createRequestXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">")
                .append("<soap12:Body>")
                .append('<').append(bodyOut.getName())
                .append(" xmlns=\"").append(escape(bodyOut.getNamespace())).append("\">");
        for (PropertyInfo property : bodyOut.properties) {
            xml.append('<').append(property.getName()).append('>');
            if (property.getValue() != null) {
                xml.append(escape(property.getValue().toString()));
            }
            xml.append("</").append(property.getName()).append('>');
        }
        xml.append("</").append(bodyOut.getName()).append('>')
                .append("</soap12:Body></soap12:Envelope>");
        return xml.toString();
    }

    /** Reads the response XML and keeps the text of the method's Result element. */
    public void parseResponse(InputStream in) throws IOException {
        String resultName = bodyOut.getName() + "Result";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            NodeList nodes = document.getElementsByTagNameNS("*", resultName);
            if (nodes.getLength() == 0) {
                throw new IOException("Resposta SOAP sem o elemento " + resultName);
            }
            bodyIn = nodes.item(0).getTextContent();
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Resposta SOAP inválida: " + ex.getMessage(), ex);
        }
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
