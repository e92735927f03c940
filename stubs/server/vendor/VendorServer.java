// Stand-in for the vendor's server (a server that can't be had here): speaks DProtocolClient's
// protocol for real on the loopback addresses of a host name, for the start and the tests.
package vendor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class VendorServer {

    /** One packet: the header's first field, its two sections as text, and the key text it was sealed with. */
    static final class Packet {
        final String code;
        final String data;
        final String meta;
        String key;

        Packet(String code, String data, String meta, String key) {
            this.code = code;
            this.data = data;
            this.meta = meta;
            this.key = key;
        }
    }

    private final Map<String, String> accounts;
    private final Map<String, BlockingQueue<Packet>> queued = new ConcurrentHashMap<>();
    private final List<ServerSocket> sockets = new ArrayList<>();
    private int port;

    /** Listens on each loopback address of host (one that can't be bound is skipped), on port (0: any free one). */
    public VendorServer(String host, int port, Map<String, String> accounts) throws IOException {
        this.accounts = accounts;
        this.port = port;
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (!address.isLoopbackAddress()) {
                continue;
            }
            try {
                ServerSocket socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(address, this.port));
                this.port = socket.getLocalPort();
                sockets.add(socket);
                Thread acceptor = new Thread(() -> accept(socket), "vendor-accept");
                acceptor.setDaemon(true);
                acceptor.start();
            } catch (IOException cannotBind) {
                log("skipping " + address.getHostAddress() + ": " + cannotBind.getMessage());
            }
        }
        if (sockets.isEmpty()) {
            throw new IOException("no loopback address of " + host + " could be bound");
        }
    }

    public int getPort() {
        return port;
    }

    /** Queues a message that the account's next listen call receives. */
    public void queue(String uuid, String status, String data, String meta) {
        queued.computeIfAbsent(uuid, k -> new LinkedBlockingQueue<>()).add(new Packet(status, data, meta, null));
    }

    public void close() throws IOException {
        for (ServerSocket socket : sockets) {
            socket.close();
        }
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket connection = server.accept();
                Thread worker = new Thread(() -> serve(connection), "vendor-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket connection) {
        try (Socket socket = connection) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                Packet request = read(in);
                if (request == null) {
                    return;
                }
                Packet answer = answer(request, socket.getInetAddress().getHostAddress());
                answer.key = request.key;
                out.write(write(answer));
                out.flush();
            }
        } catch (Exception error) {
            log("connection ended: " + error);
        }
    }

    private Packet answer(Packet request, String peer) throws Exception {
        if (request.code.equals("LOGIN")) {
            JSONObject login = new JSONObject(request.data);
            String uuid = login.optString("uuid");
            String key = accounts.get(uuid);
            boolean ok = key != null && login.optString("key").equals(hex(md5(uuid + key)));
            log("LOGIN " + uuid + ": " + (ok ? "OK" : "DENIED"));
            return new Packet(ok ? "OK" : "DENIED", "{}", "", null);
        }
        JSONObject command = request.data.startsWith("{") ? new JSONObject(request.data) : new JSONObject();
        if (request.code.equals("APP") && command.optString("action").equals("listen")) {
            String uuid = accountOf(request.key);
            log("listen " + uuid + " first_call=" + command.optString("first_call"));
            if (command.optString("first_call").equals("true")) {
                JSONObject meta = new JSONObject()
                        .put("account", new JSONObject().put("uuid", uuid))
                        .put("nodes", new JSONObject())
                        .put("premium", "free");
                return new Packet("META", meta.toString(), "", null);
            }
            Packet message = queued.computeIfAbsent(uuid, k -> new LinkedBlockingQueue<>()).poll(2, TimeUnit.SECONDS);
            return message != null ? message : new Packet("NOOP", "{}", "", null);
        }
        if (request.code.startsWith("APP/") && command.optString("action").equals("getmyip")) {
            log("getmyip " + peer);
            return new Packet("OK", new JSONObject().put("ip", peer).toString(), "", null);
        }
        log("echo " + request.code);
        return new Packet("OK", request.data, request.meta, null);
    }

    private String accountOf(String key) {
        for (Map.Entry<String, String> account : accounts.entrySet()) {
            if (account.getValue().equals(key)) {
                return account.getKey();
            }
        }
        return "";
    }

    /** Reads one request, or null at the end of the stream. */
    private Packet read(DataInputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return null;
            }
            line.write(b);
        }
        String header = line.toString(StandardCharsets.US_ASCII);
        String[] fields = header.substring(1).split("\\.");
        if (header.charAt(0) != 'D' || fields.length != 5) {
            throw new IOException("malformed header: " + header);
        }
        byte[] iv = new byte[16];
        boolean encrypted = fields[4].equals("1");
        if (encrypted) {
            in.readFully(iv);
        }
        byte[] data = new byte[Integer.parseInt(fields[2])];
        byte[] meta = new byte[Integer.parseInt(fields[3])];
        in.readFully(data);
        in.readFully(meta);
        if (!encrypted) {
            return new Packet(fields[0], gunzip(data), gunzip(meta), null);
        }
        // The request names no account: the key is the one of the known accounts that opens it.
        for (String key : accounts.values()) {
            try {
                return new Packet(fields[0], gunzip(aes(Cipher.DECRYPT_MODE, key, iv, data)),
                        gunzip(aes(Cipher.DECRYPT_MODE, key, iv, meta)), key);
            } catch (Exception wrongKey) {
                // try the next account
            }
        }
        throw new IOException("no account's key opens the request");
    }

    /** The packet as DProtocolClient.parseResponse reads it. */
    static byte[] write(Packet packet) throws Exception {
        byte[] data = gzip(packet.data);
        byte[] meta = packet.meta.isEmpty() ? new byte[0] : gzip(packet.meta);
        byte[] iv = new byte[0];
        if (packet.key != null) {
            iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            data = aes(Cipher.ENCRYPT_MODE, packet.key, iv, data);
            meta = aes(Cipher.ENCRYPT_MODE, packet.key, iv, meta);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("D" + packet.code + ".1." + data.length + "." + meta.length + "."
                + (packet.key != null ? "1" : "0") + "\n").getBytes(StandardCharsets.US_ASCII));
        out.write(iv);
        out.write(data);
        out.write(meta);
        return out.toByteArray();
    }

    private static byte[] aes(int mode, String key, byte[] iv, byte[] input) throws Exception {
        if (input.length == 0) {
            return input;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(md5(key), "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }

    private static byte[] md5(String text) throws Exception {
        return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static String gunzip(byte[] bytes) throws IOException {
        if (bytes.length == 0) {
            return "";
        }
        try (InputStream zip = new GZIPInputStream(new java.io.ByteArrayInputStream(bytes))) {
            return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void log(String message) {
        System.out.println("vendor stand-in: " + message);
    }
}
