/*
 * Parses a proxy request's header block into method, host and port, and sets valid to false when
 * it cannot be used. The request line comes from the first CRLF-separated line; later lines are
 * scanned only for Host, whose value gives the port or leaves it to a default chosen by method.
 */
package com.galbemex.netshare;

public final class HttpRequest {
    boolean valid = true;
    String method;
    private String path;
    String version;
    String host;
    int port;

    public HttpRequest(String thisLine) {
        String[] lines = thisLine.split("\r\n");
        // split drops trailing empty strings, so a request line alone, even ending in CRLFCRLF, or
        // an empty string gives one element and is rejected.
        if (lines.length > 1) {
            for (int i = 0; i < lines.length; i++) {
                if (i == 0) {
                    String[] infos = lines[i].split(" ");
                    if (infos.length >= 3) {
                        this.method = infos[0];
                        this.path = infos[1];
                        this.version = infos[2];
                    } else {
                        this.valid = false;
                        break;
                    }
                } else {
                    String[] hostLine = lines[i].split(": ");
                    // Only a header named exactly Host, case-sensitive, is used; other headers are
                    // skipped.
                    if (hostLine[0].equals("Host")) {
                        byte[] bytes = hostLine[1].getBytes();
                        if (bytes.length > 0) {
                            if (bytes[bytes.length - 1] == '\r') {
                                this.host = new String(bytes, 0, bytes.length - 1);
                            } else {
                                this.host = hostLine[1];
                            }
                            // split at the last colon, unless an IPv6 literal's ']' follows it
                            String[] hostAndPort = this.host.split(":(?=[^:\\]]*$)");
                            // For example "example.com:8080" gives host example.com and port 8080;
                            // "[::1]:443" gives host "[::1]" with brackets kept and port 443;
                            // "[::1]" does not split.
                            if (hostAndPort.length > 1) {
                                this.host = hostAndPort[0];
                                try {
                                    this.port = Integer.parseInt(hostAndPort[1]);
                                } catch (NumberFormatException e) {
                                    this.valid = false;
                                }
                            } else {
                                // With no explicit port, a CONNECT tunnel defaults to 443 and any
                                // other method to 80.
                                if (this.method.equals("CONNECT")) {
                                    this.port = 443;
                                } else {
                                    this.port = 80;
                                }
                            }
                            // Stops at the first Host header, so later lines are never examined.
                            break;
                        } else {
                            this.valid = false;
                            break;
                        }
                    }
                }
            }
        } else {
            this.valid = false;
        }
    }
}
