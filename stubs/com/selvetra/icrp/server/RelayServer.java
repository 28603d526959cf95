/*
 * Stand-in for the certificate relay server (an outside server that can't be had): a small socket
 * server on 127.0.0.1 that hands out 12-digit approval numbers to the app (IMPORT1), takes the
 * certificate and key a PC sends for a number (export), and passes them on once to the app that
 * asks with that number (IMPORT2). Each connection carries one request; strings and byte arrays
 * go as data streams, and every answer starts with a code and a message.
 */
package com.selvetra.icrp.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class RelayServer {

    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    /** Approval number → {certificate, key} once the PC sent them, null until then. */
    private final Map<String, byte[][]> numbers = new HashMap<>();

    public RelayServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    }

    public void start() {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
                } catch (IOException e) {
                    // closed by stop(), or the client went away: wait for the next one
                }
            }
        }, "relay");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The PC side: sends the certificate and key for an approval number; false for a number not handed out. */
    public synchronized boolean export(String number, byte[] cert, byte[] key) {
        if (!numbers.containsKey(number)) {
            return false;
        }
        numbers.put(number, new byte[][] {cert, key});
        return true;
    }

    private void answer(DataInputStream in, DataOutputStream out) throws IOException {
        String request = in.readUTF();
        if ("IMPORT1".equals(request)) {
            String number = newNumber();
            out.writeUTF("SC200");
            out.writeUTF("승인번호가 생성되었습니다.");
            out.writeUTF(number);
        } else if ("IMPORT2".equals(request)) {
            String number = in.readUTF();
            boolean known;
            byte[][] pair;
            synchronized (this) {
                known = numbers.containsKey(number);
                pair = numbers.get(number);
                if (pair != null) {
                    numbers.remove(number);
                }
            }
            if (pair != null) {
                out.writeUTF("SC201");
                out.writeUTF("인증서를 가져왔습니다.");
                for (byte[] data : pair) {
                    out.writeInt(data.length);
                    out.write(data);
                }
            } else if (known) {
                out.writeUTF("PT115");
                out.writeUTF("PC에서 인증서를 아직 보내지 않았습니다.");
            } else {
                out.writeUTF("PT116");
                out.writeUTF("승인번호가 올바르지 않습니다.");
            }
        } else {
            out.writeUTF("PT100");
            out.writeUTF("알 수 없는 요청입니다.");
        }
        out.flush();
    }

    private synchronized String newNumber() {
        String number;
        do {
            number = String.format("%012d", Math.floorMod(random.nextLong(), 1_000_000_000_000L));
        } while (numbers.containsKey(number));
        numbers.put(number, null);
        return number;
    }
}
