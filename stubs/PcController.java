// Stand-in for the PC controller program, not part of this project: answers discovery on UDP
// port 5179 and prints every other datagram (the commands).
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

public class PcController {
    public static void main(String[] args) throws Exception {
        Random random = new Random();
        String pairCode = String.valueOf(100000 + random.nextInt(900000));
        byte[] reply = ("{\"port\":5179,\"pairCode\":\"" + pairCode + "\",\"pairToken\":\"" + Long.toHexString(random.nextLong())
            + "\",\"pcName\":\"" + InetAddress.getLocalHost().getHostName()
            + "\",\"sceneNames\":" + names(args, 0) + ",\"chaseNames\":" + names(args, 1) + "}").getBytes("UTF-8");
        DatagramSocket socket = new DatagramSocket(5179);
        System.out.println("Pairing code " + pairCode);
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[16384], 16384);
            socket.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            if (text.equals("ruby-dust-remote-discover")) {
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } else {
                System.out.println(text);
            }
        }
    }

    private static String names(String[] args, int index) {
        return index < args.length && !args[index].isEmpty() ? "[\"" + String.join("\",\"", args[index].split(",")) + "\"]" : "[]";
    }
}
