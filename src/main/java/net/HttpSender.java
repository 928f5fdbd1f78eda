/*
 * Speaks minimal HTTP/1.0 over a raw socket. connect opens it with a single timeout for connecting
 * and reading, send writes a POST, and receiveBody parses the status line and headers by hand,
 * then streams the body into memory or a file. Each step records its outcome in errorCode and
 * errorText instead of throwing. listener starts as the object itself, so a subclass can override
 * onProgress and onTotalBytes, or another HttpSender can be set.
 */
package net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP client: after connect, one request (send) and its answer (receive, readResponse or
 * receiveFile). It is also the progress listener of receiveFile; this one ignores the progress.
 */
public class HttpSender {
    Socket socket;
    String host = "";
    /**
     * Milliseconds, used both for the connect attempt and as the socket's read timeout, so it must
     * be set before connect.
     */
    int timeout = 10000;
    int errorCode = 0;
    String errorText = "";
    HttpSender listener = this;

    public void setTimeout(int millis) {
        timeout = millis;
    }

    public void setListener(HttpSender listener) {
        this.listener = listener;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    void fail(int code, String text) {
        errorCode = code;
        errorText = text;
    }

    public boolean connect(String host, int port) {
        this.host = host;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            fail(0, "");
            return true;
        } catch (IOException e) {
            fail(-1, "connect: " + e);
            return false;
        }
    }

    /**
     * Posts the text as the request body.
     */
    public boolean send(String data) {
        if (socket == null) return false;
        try {
            byte[] body = data.getBytes(StandardCharsets.UTF_8);
            // Content-Length counts the UTF-8 bytes of the body, not its characters: "é" is one
            // character but two bytes.
            String head = "POST / HTTP/1.0\r\nHost: " + host + "\r\nContent-Type: text/plain; charset=utf-8\r\n"
                    + "Content-Length: " + body.length + "\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            return true;
        } catch (IOException e) {
            fail(-2, "send: " + e);
            return false;
        }
    }

    /**
     * The answer's body, trimmed; "" when there is none or it failed.
     */
    public String receive() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (!receiveBody(body)) return "";
        return new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    public String readResponse() {
        return receive();
    }

    /**
     * Writes the answer's body into the file.
     */
    public boolean receiveFile(File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return receiveBody(out);
        } catch (IOException e) {
            fail(-3, "file: " + e);
            return false;
        }
    }

    boolean receiveBody(OutputStream out) {
        if (socket == null) {
            fail(-1, "not connected");
            return false;
        }
        try {
            InputStream in = socket.getInputStream();
            String status = readLine(in);
            int length = -1;
            // Headers are read up to the empty line that ends them; a stream that closes early
            // also yields "", which ends the loop.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                // The match ignores case, and substring(15) skips the 15 characters of
                // "content-length:".
                if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[1].equals("200")) {
                // "HTTP/1.0 404 Not Found" sets code 404, with the whole status line as the text;
                // a code that is not a number throws and is reported below as -4.
                fail(parts.length < 2 ? -4 : Integer.parseInt(parts[1]), status);
                return false;
            }
            if (length >= 0) listener.onTotalBytes(length);
            byte[] buf = new byte[1024];
            int total = 0;
            // With a known length, reading stops after that many bytes; without one, it runs until
            // the server closes. The length test comes first, so no read is made once the body is
            // complete.
            for (int n; (length < 0 || total < length) && (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                total += n;
                listener.onProgress(total, length);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            fail(-4, "receive: " + e);
            return false;
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // A line ends at '\n' or at the end of the stream, and '\r' is dropped wherever it
        // appears.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    public void onProgress(int bytes, int max) {
    }

    public void onTotalBytes(int total) {
    }
}
