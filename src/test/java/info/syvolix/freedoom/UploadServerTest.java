/*
 * Starts an UploadServer on a temporary folder and sends it raw HTTP over a local socket. The
 * tests check that a valid WAD is stored under its game name and reported to the listener, and
 * that the path token is checked before the method. They also check which lengths, headers and
 * header counts are refused.
 */
package info.syvolix.freedoom;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UploadServerTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private UploadServer server;
  /**
   * Collects the names the listener receives, one per stored file.
   */
  private final List<String> imported = new ArrayList<>();

  @Before public void open() throws IOException {
    server = new UploadServer(folder.getRoot(), 2, imported::add, 1);
  }

  @After public void close() { server.close(); }

  /** Sends a request to the server on this machine, as a browser would, and returns the reply. */
  static String http(int port, String head, byte[] body) throws IOException {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      // The 20 second read timeout turns a server that never answers into a failed test instead of
      // a hang.
      socket.setSoTimeout(20000);
      socket.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
      socket.getOutputStream().write(body);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream in = socket.getInputStream();
      // Reads until the server closes the socket, so a reply ends only when the connection does.
      for (int b; (b = in.read()) != -1;) out.write(b);
      return out.toString("UTF-8");
    }
  }

  static String post(int port, String token, byte[] body) throws IOException {
    // Adds the X-WAD-Upload header and an exact Content-Length; the refusal test shows that a
    // request without that header gets 400.
    return http(port, "POST /" + token + " HTTP/1.1\r\nX-WAD-Upload: 1\r\nContent-Length: "
        + body.length + "\r\n\r\n", body);
  }

  static String page(UploadServer server) throws IOException {
    return http(server.port(), "GET /" + server.token + " HTTP/1.1\r\n\r\n", new byte[0]);
  }

  private String send(String head) throws IOException { return http(server.port(), head, new byte[0]); }

  @Test public void storesAValidWadAndTellsTheListener() throws IOException {
    String reply = post(server.port(), server.token, Data.wad("MAP01"));
    assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith(Texts.get(2, "uploaded")));
    assertEquals(List.of("doom2.wad"), imported);
    assertTrue(new File(folder.getRoot(), "doom2.wad").isFile());
    // Twenty zero bytes pass the length check but are not a WAD, so the answer is 400.
    assertTrue(post(server.port(), server.token, new byte[20]).startsWith("HTTP/1.1 400"));
  }

  @Test public void checksTheTokenBeforeTheMethod() throws IOException {
    // A wrong path gets 404 even for an unsupported method, while the right token with the same
    // method gets 400.
    assertTrue(send("DELETE /wrong HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
    assertTrue(send("DELETE /" + server.token + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400"));
    assertTrue(page(server).contains("accept='.wad'"));
  }

  @Test public void refusesUploadsWithoutTheHeaderChunkedOrOfTheWrongLength() throws IOException {
    String path = "POST /" + server.token + " HTTP/1.1\r\n";
    assertTrue(send(path + "Content-Length: 20\r\n\r\n").startsWith("HTTP/1.1 400"));
    assertTrue(send(path + "X-WAD-Upload: 1\r\nTransfer-Encoding: chunked\r\n\r\n").startsWith("HTTP/1.1 400"));
    // 11 bytes is refused as too short with 413, while the 20 bytes in the first test pass this
    // check; a missing length is also answered with 413.
    assertTrue(send(path + "X-WAD-Upload: 1\r\nContent-Length: 11\r\n\r\n").startsWith("HTTP/1.1 413"));
    assertTrue(send(path + "X-WAD-Upload: 1\r\nContent-Length: " + (WadFiles.MAX_SIZE + 1) + "\r\n\r\n").startsWith("HTTP/1.1 413"));
    assertTrue(send(path + "X-WAD-Upload: 1\r\n\r\n").startsWith("HTTP/1.1 413"));
    assertTrue(imported.isEmpty());
  }

  @Test public void dropsARequestWithTooManyHeaderLines() throws IOException {
    // Counting only lines after the request line, 64 header lines end in a closed connection with
    // no reply at all, while 63 are still served.
    assertEquals("", send("GET /" + server.token + " HTTP/1.1\r\n" + "A: b\r\n".repeat(64) + "\r\n"));
    assertTrue(send("GET /" + server.token + " HTTP/1.1\r\n" + "A: b\r\n".repeat(63) + "\r\n").startsWith("HTTP/1.1 200"));
  }
}
