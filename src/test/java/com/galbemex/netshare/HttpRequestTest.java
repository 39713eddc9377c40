/*
 * Checks how HttpRequest parses raw request text. It reads the method and version from the first
 * line and takes a host and port, with the port defaulting to 80 or, for CONNECT, to 443. Requests
 * missing a Host line, a full first line or a numeric port are marked invalid.
 */
package com.galbemex.netshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpRequestTest {

    @Test
    public void readsMethodVersionHostAndPort() {
        HttpRequest request = new HttpRequest("GET http://example.org:8080/a HTTP/1.1\r\nAccept: */*\r\nHost: example.org:8080\r\n\r\n");
        assertTrue(request.valid);
        assertEquals("GET", request.method);
        assertEquals("HTTP/1.1", request.version);
        assertEquals("example.org", request.host);
        assertEquals(8080, request.port);

        // A bracketed IPv6 host keeps its brackets, and only the colon after the closing bracket
        // starts the port, so "[::1]:8080" gives port 8080 and "[::1]" falls back to 80.
        HttpRequest ipv6 = new HttpRequest("GET http://[::1]:8080/a HTTP/1.1\r\nHost: [::1]:8080\r\n\r\n");
        assertEquals("[::1]", ipv6.host);
        assertEquals(8080, ipv6.port);
        assertEquals(80, new HttpRequest("GET http://[::1]/a HTTP/1.1\r\nHost: [::1]\r\n\r\n").port);
    }

    @Test
    public void defaultPortIs80AndForConnect443() {
        assertEquals(80, new HttpRequest("GET http://example.org/ HTTP/1.1\r\nHost: example.org\r\n\r\n").port);
        // The CONNECT target has no scheme and no port, so the default here is 443 rather than 80.
        HttpRequest connect = new HttpRequest("CONNECT example.org HTTP/1.1\r\nHost: example.org\r\n\r\n");
        assertTrue(connect.valid);
        assertEquals("example.org", connect.host);
        assertEquals(443, connect.port);
    }

    @Test
    public void oneLineShortFirstLineOrBadPortIsInvalid() {
        // Each request lacks one thing: a Host line, a version on the first line, any target and
        // version, or a numeric port.
        assertFalse(new HttpRequest("GET http://example.org/ HTTP/1.1\r\n\r\n").valid);
        assertFalse(new HttpRequest("GET /\r\nHost: example.org\r\n\r\n").valid);
        assertFalse(new HttpRequest("HELLO\r\nHost: example.org\r\n\r\n").valid);
        assertFalse(new HttpRequest("GET http://example.org:x/ HTTP/1.1\r\nHost: example.org:x\r\n\r\n").valid);
    }
}
