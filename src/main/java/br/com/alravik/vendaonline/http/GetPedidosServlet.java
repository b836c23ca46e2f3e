/*
 * Answers each GET by running baixarPedidos once on a new BaixaPedidosService; the order download
 * finishes before doGet returns, and nothing is written to the response.
 */
package br.com.alravik.vendaonline.http;

import br.com.alravik.vendaonline.service.BaixaPedidosService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetPedidosServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		new BaixaPedidosService().baixarPedidos();
	}

}
