/*
 * Plain stand-in for the game's campaign server, which is not part of this project: it listens on
 * the port given as its argument, prints every line a client sends, and sends each line typed on
 * its console to every connected client. It keeps no accounts and answers nothing by itself, so a
 * person at the console plays the server's part in the wire lines.
 */
package campaignserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in campaign server: {@code java -cp target/classes campaignserver.CampaignServer <port>}.
 */
public final class CampaignServer {

    private static final List<PrintWriter> CLIENTS = new CopyOnWriteArrayList<>();

    private CampaignServer() {
    }

    public static void main(final String[] args) throws IOException {
        final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("Campaign server stand-in on port " + server.getLocalPort()
                + "; lines typed here go to the clients.");
        final Thread accept = new Thread(() -> {
            try {
                while (true) {
                    serve(server.accept());
                }
            } catch (IOException e) {
                System.out.println("Stopped taking clients: " + e);
            }
        });
        // Not a daemon: the server keeps taking clients when its console closes.
        accept.start();
        final BufferedReader console = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null;) {
            for (PrintWriter client : CLIENTS) {
                client.println(line);
            }
        }
    }

    /**
     * Prints the client's lines, each after its address, until it goes; on a thread of its own, so
     * a client that fails takes no other with it.
     */
    private static void serve(final Socket socket) {
        final String who = socket.getRemoteSocketAddress().toString();
        final Thread reader = new Thread(() -> {
            PrintWriter out = null;
            try (socket) {
                out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                final BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                CLIENTS.add(out);
                System.out.println(who + " connected");
                for (String line; (line = in.readLine()) != null;) {
                    System.out.println(who + " " + line);
                }
            } catch (IOException e) {
                System.out.println(who + " " + e);
            }
            CLIENTS.remove(out);
            System.out.println(who + " gone");
        });
        reader.start();
    }
}
