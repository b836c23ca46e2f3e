/*
 * Answers GET with a JSON snapshot of the agent: StatusService counters, state and last error, JVM
 * heap figures, start and current time, version, interface name and multi-store flag.
 */
package br.com.alravik.vendaonline.http;

import br.com.alravik.vendaonline.service.ConfiguracaoService;
import br.com.alravik.vendaonline.service.StatusService;
import br.com.alravik.vendaonline.service.VendaOnlineFactory;
import br.com.alravik.vendaonline.to.Status;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		StatusService statusService = VendaOnlineFactory.getInstance(StatusService.class);
		ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
		Status status = new Status();
		status.setEnviados(statusService.getEnviados());
		status.setFila(statusService.getFila());
		status.setXmlEnviados(statusService.getXmlEnviados());
		status.setXmlFila(statusService.getXmlFila());
		status.setEstado(statusService.getEstado().toString());
		status.setOperacao(statusService.getOperacao().toString());
		status.setErro(statusService.getErro());
		// freeMemory is the unused part of the heap already reserved, not of the maximum the JVM
		// may grow to.
		status.setMemFree(Runtime.getRuntime().freeMemory());
		// Used heap is reserved minus free: 256 MB reserved with 100 MB free reports 156 MB.
		status.setMemUsed(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
		// Main sets horaInicio before it starts HttpService, so it is already set when the agent
		// starts through Main.
		status.setHoraInicio(configuracaoService.getHoraInicio().getTime());
		// Both times are epoch milliseconds, so a client gets uptime as horaAtual minus
		// horaInicio.
		status.setHoraAtual(System.currentTimeMillis());
		status.setVersao(configuracaoService.getVersion());
		status.setIntName(configuracaoService.getInterfaceVersion());
		status.setMultiloja(configuracaoService.isMultiLoja());

		resp.setContentType("application/json");
		ObjectMapper om = new ObjectMapper();
		om.writeValue(resp.getWriter(), status);
	}
}
