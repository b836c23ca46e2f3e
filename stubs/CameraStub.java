/*
 * STAND-IN for the camera server that receives the agent's UDP text (service/camera/CameraServiceUDP),
 * which can't be had here. Listens on the loopback address and prints the text of each datagram
 * it receives, one a line. JDK only, no build step:
 *
 *   java stubs/CameraStub.java <port>
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class CameraStub {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("uso: java stubs/CameraStub.java <porta>");
            System.exit(2);
        }
        try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]), InetAddress.getLoopbackAddress())) {
            System.out.println("Camera stand-in em udp://127.0.0.1:" + args[0]);
            byte[] buf = new byte[65535];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                System.out.println(new String(packet.getData(), 0, packet.getLength()));
            }
        }
    }
}
