/*
 * Runs the accounts against GreenMail's TLS servers. Setup starts every GreenMail protocol, adds
 * the user ann and loads GreenMail's bundled PKCS12 key store. It then writes that store's
 * certificate as the only entry of a PEM trust file named by niagara.truststore. Tests send over
 * SMTPS, and over STARTTLS through a small local proxy, and read over POP3S and IMAPS. They also
 * check that an untrusted certificate, or a minimum protocol the server cannot meet, leaves a
 * failure cause on both accounts.
 */
package javax.baja.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.baja.security.BPassword;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.BRelTime;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GreenMail's TLS ports with its certificate in the station's trust store; the server side speaks
 * TLSv1.2 only (surefire's argLine sets jdk.tls.server.protocols).
 */
class TlsTest
  extends EmailTestBase
{
  /**
   * Opens both the greenmail.p12 store and its private key, which the proxy needs to act as
   * GreenMail.
   */
  private static final char[] GREENMAIL_PASSWORD = "changeit".toCharArray();

  @TempDir
  Path dir;

  private KeyStore greenmailKeys;

  @BeforeEach
  void trustGreenMail() throws Exception
  {
    startMail(ServerSetupTest.ALL);
    // The login tlsIncoming uses for POP3S and IMAPS.
    mail.setUser("ann@localhost", "ann", "secret");
    greenmailKeys = KeyStore.getInstance("PKCS12");
    try (InputStream in = GreenMailUtil.class.getClassLoader().getResourceAsStream("greenmail.p12"))
    {
      greenmailKeys.load(in, GREENMAIL_PASSWORD);
    }
    trustOnly(greenmailKeys.getCertificate("greenmail"));
  }

  private void trustOnly(Certificate certificate) throws Exception
  {
    Path file = dir.resolve("truststore.pem");
    // The MIME encoder breaks the Base64 into 76-character lines, the layout PEM files use.
    Files.writeString(file, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
      + "\n-----END CERTIFICATE-----\n");
    // Each call replaces the property, so a later trustOnly call swaps out what the station
    // trusts.
    System.setProperty("niagara.truststore", file.toString());
  }

  private BOutgoingAccount tlsOutgoing(int port, boolean ssl)
  {
    BOutgoingAccount account = outgoing(port);
    account.setUseSsl(ssl);
    // SSL and STARTTLS are set as opposites: true means TLS from the first byte, false means
    // upgrading a plain connection.
    account.setUseStartTls(!ssl);
    return account;
  }

  private BIncomingAccount tlsIncoming(BStore store, int port)
  {
    BIncomingAccount account = incoming(store, port);
    account.setUseSsl(true);
    account.setAccount("ann");
    account.setPassword(BPassword.make("secret", null));
    return account;
  }

  @Test
  void outgoingOverSslAndStartTls() throws Exception
  {
    BOutgoingAccount ssl = tlsOutgoing(mail.getSmtps().getPort(), true);
    station.start();
    ssl.send(new BEmail("ann@localhost", "over ssl", "1"));
    ssl.poll();

    // The account connects to the proxy, which performs the STARTTLS step before passing traffic
    // to GreenMail's plain SMTP port.
    try (ServerSocket proxy = startTlsProxy())
    {
      BOutgoingAccount startTls = tlsOutgoing(proxy.getLocalPort(), false);
      startTls.send(new BEmail("ann@localhost", "over starttls", "2"));
      startTls.poll();
    }
    // Passing the discard cause as the message shows why a send was dropped if the count is off.
    assertEquals(2, mail.getReceivedMessages().length, ssl.getLastDiscardCause());
    assertEquals("over starttls", mail.getReceivedMessages()[1].getSubject());
  }

  @Test
  void incomingOverPop3sAndImaps() throws Exception
  {
    BIncomingAccount pop3s = tlsIncoming(BStore.pop3, mail.getPop3s().getPort());
    BIncomingAccount imaps = tlsIncoming(BStore.imap, mail.getImaps().getPort());
    station.start();
    GreenMailUtil.sendTextEmail("ann@localhost", "bob@localhost", "one", "1", mail.getSmtp().getServerSetup());
    pop3s.poll();
    GreenMailUtil.sendTextEmail("ann@localhost", "bob@localhost", "two", "2", mail.getSmtp().getServerSetup());
    imaps.poll();
    // Both test emails go to ann, and the assertion expects none left after the two polls.
    assertEquals(0, mail.getReceivedMessages().length);
  }

  @Test
  void untrustedCertificateFailsTheSendAndThePoll() throws Exception
  {
    // Loads the JDK's default CA store with its usual password and trusts its first certificate
    // instead of GreenMail's, so path validation fails, hence the "PKIX" checks.
    KeyStore jdk = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
    trustOnly(jdk.getCertificate(jdk.aliases().nextElement()));
    BOutgoingAccount out = tlsOutgoing(mail.getSmtps().getPort(), true);
    // A one-second poll rate lets the running station try on its own within the 1500 ms sleep.
    out.setPollrate(BRelTime.makeSeconds(1));
    BIncomingAccount in = tlsIncoming(BStore.imap, mail.getImaps().getPort());
    in.setPollrate(BRelTime.makeSeconds(1));
    station.start();
    out.send(new BEmail("ann@localhost", "s", "b"));
    Thread.sleep(1500);
    assertTrue(out.getLastPollFailureCause().contains("PKIX"), out.getLastPollFailureCause());
    assertTrue(in.getLastPollFailureCause().contains("PKIX"), in.getLastPollFailureCause());
    // The failed send leaves the email queued.
    assertEquals(1, out.getQueueSize());
  }

  @Test
  void minimumProtocolAboveTheServersFailsTheSendAndThePoll() throws Exception
  {
    BOutgoingAccount out = tlsOutgoing(mail.getSmtps().getPort(), true);
    // Above the TLSv1.2 the server allows, so the handshake fails with a message containing
    // "protocol".
    out.setTlsMinProtocol(BSslTlsEnum.tlsv1_3);
    out.setPollrate(BRelTime.makeSeconds(1));
    BIncomingAccount in = tlsIncoming(BStore.pop3, mail.getPop3s().getPort());
    in.setTlsMinProtocol(BSslTlsEnum.tlsv1_3);
    in.setPollrate(BRelTime.makeSeconds(1));
    station.start();
    out.send(new BEmail("ann@localhost", "s", "b"));
    Thread.sleep(1500);
    assertTrue(out.getLastPollFailureCause().contains("protocol"), out.getLastPollFailureCause());
    assertTrue(in.getLastPollFailureCause().contains("protocol"), in.getLastPollFailureCause());
    assertEquals(0, mail.getReceivedMessages().length);
  }

  /**
   * A plain SMTP front that offers STARTTLS, turns the connection into TLS with GreenMail's key
   * and then relays it to GreenMail's plain SMTP port.
   */
  private ServerSocket startTlsProxy() throws Exception
  {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(greenmailKeys, GREENMAIL_PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    // Port 0 lets the OS pick a free port, read back through getLocalPort.
    ServerSocket server = new ServerSocket(0);
    Thread t = new Thread(() -> {
      try (Socket plain = server.accept())
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(plain.getInputStream(), StandardCharsets.US_ASCII));
        OutputStream out = plain.getOutputStream();
        out.write("220 proxy\r\n".getBytes());
        // Answers every command before STARTTLS, e.g. EHLO, with a capability list that offers
        // STARTTLS; a closed connection ends in a caught exception.
        for (String line = in.readLine(); !line.equalsIgnoreCase("STARTTLS"); line = in.readLine())
        {
          out.write("250-proxy\r\n250 STARTTLS\r\n".getBytes());
        }
        out.write("220 go ahead\r\n".getBytes());
        // Wraps the accepted socket in server mode with autoClose false, using the key managers
        // built from GreenMail's store.
        SSLSocket tls = (SSLSocket)context.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
        tls.setUseClientMode(false);
        Socket smtp = new Socket("localhost", mail.getSmtp().getPort());
        // Swallows GreenMail's own greeting, since the client has already been greeted by the
        // proxy.
        new BufferedReader(new InputStreamReader(smtp.getInputStream())).readLine();
        // One thread copies client to GreenMail while this one copies back; join waits until both
        // directions end.
        Thread up = new Thread(() -> relay(tls, smtp));
        up.start();
        relay(smtp, tls);
        up.join();
      }
      catch (Exception e)
      {
        // the account closed the connection
      }
    });
    // Daemon so a proxy still blocked in accept cannot keep the JVM alive.
    t.setDaemon(true);
    t.start();
    return server;
  }

  private static void relay(Socket from, Socket to)
  {
    try
    {
      from.getInputStream().transferTo(to.getOutputStream());
      // Closing the other side once this direction reaches end of stream makes the opposite relay
      // finish too.
      to.close();
    }
    catch (Exception e)
    {
      // either side closed
    }
  }
}
