/*
 * Relays a message from request parameters to a camera server over UDP, answering 400 when
 * anything fails.
 */
package br.com.alravik.vendaonline.http;

import br.com.alravik.vendaonline.service.camera.CameraService;
import br.com.alravik.vendaonline.service.camera.CameraServiceUDP;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraServlet extends HttpServlet {

	private static final Logger logger = LoggerFactory.getLogger(CameraServlet.class);

	private static final String PARAMETROS_INVALIDOS_ERRO = "O ip do servidor e a porta são parâmetros obrigatórios!";

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			String ipServidorCamera = req.getParameter("ipServidorCamera");
			// A missing or non-numeric port throws NumberFormatException, which lands in the catch
			// below.
			Integer porta = Integer.parseInt(req.getParameter("portaServidorCamera"));
			String msg = req.getParameter("msg");
			// A new UDP client is built for every request from the given host and port.
			CameraService cameraService = new CameraServiceUDP(ipServidorCamera, porta);
			cameraService.enviar(msg);
			// CORS headers are added only after a successful send, so error responses carry none.
			response.addHeader("Access-Control-Allow-Origin", "*");
			response.addHeader("Access-Control-Allow-Headers", "x-requested-with");
		} catch (Exception e) {
			logger.error(PARAMETROS_INVALIDOS_ERRO, e);
			// Any exception, including a send failure, gets the same parameters-missing message.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, PARAMETROS_INVALIDOS_ERRO);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// GET delegates to POST so the parameters can also come in the query string.
		doPost(req, resp);
	}

}
