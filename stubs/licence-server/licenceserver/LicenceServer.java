// Stand-in for the licence web service (wsServicos.asmx): a tiny local SOAP 1.2 server
// that ALWAYS refuses. getCodigoInstalacao -> Codigo 1, getLicenca -> Codigo 3. It grants nothing.
// Run alone: java stubs/licence-server/licenceserver/LicenceServer.java [port]
package licenceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenceServer {

    private static final String INSTALL_REFUSED =
            "{\"Codigo\":\"1\",\"Descricao\":\"C\u00f3digo de instala\u00e7\u00e3o n\u00e3o reconhecido\"}";
    private static final String LICENCE_BLOCKED =
            "{\"Codigo\":\"3\",\"Descricao\":\"Licen\u00e7a bloqueada\"}";

    private final HttpServer server;

    private LicenceServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Port 0 lets the system pick a free port, and url() reports whichever port was actually
     * bound.
     */
    public static LicenceServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenceServer::handle);
        server.start();
        return new LicenceServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/wsServicos.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String request = new String(readAll(exchange.getRequestBody()), "UTF-8");
        String method;
        String json;
        // getCodigoInstalacao is checked first, so a body naming both methods gets the install
        // refusal.
        if (request.contains("getCodigoInstalacao")) {
            method = "getCodigoInstalacao";
            json = INSTALL_REFUSED;
        } else if (request.contains("getLicenca")) {
            method = "getLicenca";
            json = LICENCE_BLOCKED;
        } else {
            reply(exchange, 400, "text/plain; charset=utf-8", "Unknown method");
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<" + method + "Response xmlns=\"http://tempuri.org/\">"
                + "<" + method + "Result>" + escape(json) + "</" + method + "Result>"
                + "</" + method + "Response></soap:Body></soap:Envelope>";
        reply(exchange, 200, "application/soap+xml; charset=utf-8", xml);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        LicenceServer server = start(port);
        System.out.println("Licence stand-in (always refuses) at " + server.url());
    }
}
