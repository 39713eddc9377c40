/*
 * Serves one proxy client on its own thread, started by the constructor. run reads the request
 * header, parses it with HttpRequest, then either opens a CONNECT tunnel that relays bytes both
 * ways with pipe on two threads, or forwards a plain request with its body and streams the
 * server's reply back. Failures end quietly and the client socket is closed last.
 */
package com.galbemex.netshare;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProxyConnection extends Thread {
    /**
     * Applied only to the header part, so body text cannot match; the leading CRLF keeps the
     * request line from matching, and case is ignored.
     */
    private static final Pattern CONTENT_LENGTH = Pattern.compile("\r\nContent-Length: *(\\d+)", Pattern.CASE_INSENSITIVE);
    private Socket clientSocket;

    public ProxyConnection(Socket clientSocket) {
        this.clientSocket = clientSocket;
        this.start();
    }

    /**
     * Copies in 4096-byte chunks until end of stream, flushing only when no more input is ready so
     * a burst goes out together. A failed write is ignored and reading goes on; a failed read ends
     * the copy.
     */
    final static void pipe(final InputStream inFromServer, final OutputStream outToClient) {
        final byte[] buffer = new byte[4096];
        try {
            int bytesRead;
            while ( (bytesRead = inFromServer.read(buffer)) != -1) {
                try {
                    outToClient.write(buffer, 0, bytesRead);
                    if (inFromServer.available() <= 0) {
                        outToClient.flush();
                    }
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
        }
    }

    @Override
    public final void run() {
        String data = "";
        byte[] byteData = new byte[4096];
        int n;
        try {
            // inFromClient is the inputstream from the client
            InputStream inFromClient = clientSocket.getInputStream();
            // outToClient is the outputstream to the client
            OutputStream outToClient = clientSocket.getOutputStream();

            // read the whole header, in however many segments it comes; ISO-8859-1 keeps each byte of a body one char
            while ((n = inFromClient.read(byteData)) != -1) {
                data += new String(byteData, 0, n, StandardCharsets.ISO_8859_1);
                // Searches the whole accumulated string, so a CRLFCRLF split across two reads is
                // still found.
                if (data.contains("\r\n\r\n")) {
                    break;
                }
            }
            HttpRequest httpRequest = new HttpRequest(data);
            if (httpRequest.valid) {
                Socket server;
                if (httpRequest.method.equals("CONNECT")) {
                    try {
                        server = new Socket(httpRequest.host, httpRequest.port);
                        try {
                            // The status line echoes the client's HTTP version; after it the
                            // client sends raw tunnel bytes.
                            String reply = httpRequest.version + " 200 Connection established\r\nProxy-agent: LocalHost/1.0\r\n\r\n";
                            outToClient.write(reply.getBytes());
                            outToClient.flush();
                            OutputStream outToServer;
                            try {
                                outToServer = server.getOutputStream();
                                // Client-to-server runs on a second thread while this one copies
                                // server-to-client; closing a socket's output stream closes the
                                // socket, which also ends the read loop here.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        pipe(inFromClient, outToServer);
                                        try {
                                            outToServer.close();
                                        }catch (IOException err){
                                        }
                                    }
                                }.start();
                                try {
                                    InputStream inFromServer = server.getInputStream();
                                    // Blocks until the server ends the stream or the socket
                                    // closes, then releases the server socket.
                                    pipe(inFromServer, outToClient);
                                    try {
                                        inFromServer.close();
                                    } catch (IOException err) {
                                    }
                                    try {
                                        server.close();
                                    } catch (IOException err) {
                                    }
                                } catch (IOException err) {
                                }
                            }catch (IOException err){
                            }
                        }catch (IOException err){
                            // The 200 reply could not be written, so the newly opened server
                            // socket is released.
                            try {
                                server.close();
                            } catch (IOException closeErr) {
                            }
                        }
                    }catch (IOException err){
                    }
                } else {
                    try {
                        // We create a simple socket to the host
                        server = new Socket(httpRequest.host, httpRequest.port);
                        try {
                            OutputStream outToServer = server.getOutputStream(); // outputstream to the host
                            // Sends the header exactly as received plus any body bytes already
                            // read; ISO-8859-1 turns each char back into its original byte.
                            outToServer.write(data.getBytes(StandardCharsets.ISO_8859_1));
                            // then the rest of the body that the header's Content-Length gives, as it comes
                            int headerEnd = data.indexOf("\r\n\r\n") + 4;
                            Matcher length = CONTENT_LENGTH.matcher(data.substring(0, headerEnd));
                            // Example: CRLFCRLF at index 116 gives headerEnd 120; with
                            // Content-Length 500 and 200 chars read, 80 body bytes are sent, so
                            // rest is 420. No Content-Length means rest 0.
                            long rest = length.find() ? Long.parseLong(length.group(1)) - (data.length() - headerEnd) : 0;
                            // Each read is capped at rest so bytes past the body are not
                            // forwarded; a client closing early ends the loop.
                            while (rest > 0 && (n = inFromClient.read(byteData, 0, (int) Math.min(rest, byteData.length))) != -1) {
                                outToServer.write(byteData, 0, n);
                                rest -= n;
                            }
                            outToServer.flush();
                            try {
                                // inFromServer is the
                                // inputstream from the server
                                InputStream inFromServer = server.getInputStream();
                                // Streams until the server closes, so each client connection
                                // carries one request.
                                pipe(inFromServer, outToClient);
                                try {
                                    inFromServer.close();
                                }catch (IOException err){
                                }
                            }catch (IOException err){
                            }
                        }catch (IOException err){
                        }
                        try {
                            server.close();
                        }catch (IOException err){
                        }
                    }catch (IOException err){
                    }
                }
            }
        }catch (IOException | RuntimeException err){
        }

        try {
            clientSocket.close();
        }catch (IOException err){
        }
    }
}
