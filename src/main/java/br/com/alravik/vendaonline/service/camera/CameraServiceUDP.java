/*
 * Sends each message as one UDP datagram to the configured host and port. It opens a new socket
 * for every call and closes it in finally.
 */
package br.com.alravik.vendaonline.service.camera;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraServiceUDP implements CameraService {

    private String ip;

    private Integer porta;

    private static final Logger logger = LoggerFactory.getLogger(CameraServiceUDP.class);

    private static final String ENVIAR_MSG_ERRO = "Erro ao tentar enviar mensagem para a câmera";

    public CameraServiceUDP(String ip, Integer porta) {
        this.ip = ip;
        this.porta = porta;
    }

    @Override
    public void enviar(String msg) {
        DatagramSocket socket = null;

        try {
            InetAddress host = InetAddress.getByName(this.ip);
            socket = new DatagramSocket();
            // getBytes uses the platform default charset, so accented text may encode differently
            // on different machines.
            byte[] data = msg.getBytes();

            DatagramPacket packet = new DatagramPacket(data, data.length, host, this.porta);
            socket.send(packet);

        } catch (Exception e) {
            logger.error(ENVIAR_MSG_ERRO, e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

}
