/*
 * Stops the whole JVM on a GET from a loopback address and rejects any other caller with 403.
 */
package br.com.alravik.vendaonline.http;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShutdownServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only a caller on this machine may stop the agent.
        if (!InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress()) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The JVM exits inside the request, so even a local caller should not expect a normal
        // response.
        System.exit(0);
    }

}
