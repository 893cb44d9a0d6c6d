/*
 * Sends a frame of about 300,000 characters over a loopback socket to an echo thread built on
 * SimpleSock and expects it back with "!" appended, so SimpleSock must carry frames larger than
 * one buffer both ways. After the peer closes its socket, the next read must give null.
 */
package com.branerix.xmg.msghandler;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SockTest {
  @Test
  void framesLargerThanTheBufferGoBothWays() throws Exception {
    char[] big = new char[300000];
    Arrays.fill(big, 'x');
    String frame = "<a>" + new String(big) + "</a>";
    try (ServerSocket ss = new ServerSocket(0)) {
      Thread echo = new Thread(() -> {
        try {
          SimpleSock peer = new SimpleSock(ss.accept());
          byte[] b = peer.read();
          peer.send(new String(b) + "!");
          peer.closeSocket();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      echo.start();
      SimpleSock sock = new SimpleSock();
      sock.setHost("localhost");
      sock.setPort(ss.getLocalPort());
      assertEquals(0, sock.openSock());
      sock.send(frame);
      assertEquals(frame + "!", new String(sock.read()));
      assertNull(sock.read());
      sock.closeSocket();
      echo.join(10000);
    }
  }
}
