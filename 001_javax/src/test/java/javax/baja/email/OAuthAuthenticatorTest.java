/*
 * Tests the OAuth 2.0 authenticators of email accounts against a mock authorization server and a
 * GreenMail server. GreenMail takes ann's XOAUTH2 login only with a token signed by that mock
 * server. For the certificate authenticators, a PKCS12 key store with a self-signed certificate is
 * written once for the class and named through system properties. Each test builds an
 * authenticator with shared values, copies it into an account's authenticator config, sends or
 * polls, and reads the token requests the mock server recorded. The tests also cover token errors,
 * an unknown key alias, refusal over POP3 and re-resolving a changed metadata endpoint.
 */
package javax.baja.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.user.UserImpl;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.tridium.email.BAbstractOAuthEmailAuthenticator;
import com.tridium.email.BOAuthEmailClientCertificateAuthenticator;
import com.tridium.email.BOAuthEmailClientSecretAuthenticator;
import com.tridium.oauth2.OAuth2AuthorizationException;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Properties;

import javax.baja.security.BPassword;
import javax.mail.Session;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import okhttp3.mockwebserver.RecordedRequest;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OAuthAuthenticatorTest
  extends EmailTestBase
{
  private final MockOAuth2Server auth = new MockOAuth2Server();
  private static X509Certificate certificate;

  /** A key store with the client's certificate and key under the alias "client". */
  @BeforeAll
  static void keyStore(@TempDir Path dir) throws Exception
  {
    // One RSA key pair serves as both the certificate key and the signing key; the certificate
    // names itself as issuer and is valid for one day, 86400000 ms.
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X500Name name = new X500Name("CN=station");
    certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
      new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    // The key entry password is the same as the store password, and the certificate test passes it
    // as the private key password.
    store.setKeyEntry("client", keys.getPrivate(), "storepass".toCharArray(), new Certificate[] { certificate });
    Path file = dir.resolve("keystore.p12");
    try (OutputStream out = Files.newOutputStream(file))
    {
      store.store(out, "storepass".toCharArray());
    }
    // The certificate authenticators read the store and its password from these properties and
    // look up keys by alias, such as client.
    System.setProperty("niagara.keystore", file.toString());
    System.setProperty("niagara.keystore.password", "storepass");
  }

  @BeforeEach
  void startAuth() { auth.start(); }

  @AfterEach
  void stopAuth() { auth.shutdown(); }

  /** GreenMail takes ann's XOAUTH2 login with a token that an issuer of the mock server signed. */
  private void annAcceptsTokens()
  {
    ((UserImpl)mail.setUser("ann@localhost", "ann", "unused")).setTokenValidator(token -> {
      try
      {
        // The issuer claim must start with the mock server's base URL, and the signature must
        // verify with the first key from that issuer's jwks endpoint; any parse, fetch or verify
        // error rejects the token.
        SignedJWT jwt = SignedJWT.parse(token);
        String issuer = jwt.getJWTClaimsSet().getIssuer();
        return issuer.startsWith(auth.baseUrl().toString()) &&
          jwt.verify(new RSASSAVerifier(JWKSet.load(new URL(issuer + "/jwks")).getKeys().get(0).toRSAKey()));
      }
      catch (Exception e)
      {
        return false;
      }
    });
  }

  /**
   * Fills in the values every authenticator here shares: the default issuer's metadata endpoint,
   * account ann, client station and scope mail.send.
   */
  private <T extends BAbstractOAuthEmailAuthenticator> T values(T a)
  {
    a.setAuthServerMetadataEndpoint(auth.oauth2AuthorizationServerMetadataUrl("default").toString());
    a.setAccount("ann");
    a.setClientId("station");
    a.setScope("mail.send");
    return a;
  }

  private BOAuthEmailClientSecretAuthenticator secret()
  {
    BOAuthEmailClientSecretAuthenticator a = values(new BOAuthEmailClientSecretAuthenticator());
    a.setClientSecret(BPassword.make("s3cret", null));
    return a;
  }

  private BOAuthEmailClientCertificateAuthenticator certificate(String alias, boolean jwtBearer)
  {
    BOAuthEmailClientCertificateAuthenticator a = values(new BOAuthEmailClientCertificateAuthenticator());
    a.setClientCertificate(alias);
    a.setUseJWTBearerAssertion(jwtBearer);
    return a;
  }

  private static <T extends BEmailAccount> T use(T account, BAbstractOAuthEmailAuthenticator a)
  {
    // Sets the type first, then copies the given authenticator's values into the config's instance
    // of that type.
    account.getEmailAuthenticator().setTypeSpec(a.getType().getTypeSpec());
    account.getEmailAuthenticator().syncFrom(a);
    return account;
  }

  private static void send(BOutgoingAccount out, BAbstractOAuthEmailAuthenticator a) throws Exception
  {
    // send only queues the email; the poll that follows does the token exchange and SMTP delivery,
    // so errors from either are thrown here.
    use(out, a).send(new BEmail("ann@localhost", "Hello", "Body text"));
    out.poll();
  }

  private RecordedRequest nextTokenRequest() throws Exception
  {
    RecordedRequest r = auth.takeRequest();
    // Skips metadata, key and other requests by recursing until a path ends in /token; takeRequest
    // blocks while none are waiting.
    return r.getPath().endsWith("/token") ? r : nextTokenRequest();
  }

  @Test
  void clientSecretSendsOverSmtpAndReceivesOverImap() throws Exception
  {
    startMail(ServerSetupTest.SMTP_IMAP);
    annAcceptsTokens();
    BOutgoingAccount out = outgoing(mail.getSmtp().getPort());
    out.setUseAuthentication(true); // basic at first: its values stay in the config
    out.setAccount("ann");
    BIncomingAccount in = incoming(BStore.imap, mail.getImap().getPort());
    IncomingAccountTest.BInbox inbox = new IncomingAccountTest.BInbox();
    station.add("inbox", inbox);
    in.link(BIncomingAccount.received, inbox, IncomingAccountTest.BInbox.received);
    station.start();
    send(out, secret());
    assertEquals(1, mail.getReceivedMessages().length);
    // The token request authenticates the client with a Basic Authorization header, and the test
    // pins its exact value.
    assertEquals("Basic c3RhdGlvbjpzM2NyZXQ=", nextTokenRequest().getHeader("Authorization"));

    // The IMAP account gets a copy of the same secret authenticator; its poll logs in with a token
    // and delivers the sent message.
    use(in, secret()).poll();
    assertEquals("Hello", inbox.emails.get(0).getSubject());
  }

  @Test
  void clientCertificateSignsTheClientAssertionOrTheGrant() throws Exception
  {
    startMail(ServerSetupTest.SMTP);
    annAcceptsTokens();
    BOutgoingAccount out = outgoing(mail.getSmtp().getPort());
    station.start();
    BOAuthEmailClientCertificateAuthenticator withKeyPassword = certificate("client", false);
    // The first send gives the key's password and uses a client assertion; the second gives no
    // password and signs a JWT bearer grant instead.
    withKeyPassword.setPrivateKeyPassword(BPassword.make("storepass", null));
    send(out, withKeyPassword);
    send(out, certificate("client", true));
    assertEquals(2, mail.getReceivedMessages().length);
    // Token requests are taken in send order: the first carries client_assertion and the second
    // carries assertion, and both JWTs must verify with the certificate's public key.
    for (String assertion : new String[] { "client_assertion", "assertion" })
    {
      String jwt = URLUtils.parseParameters(nextTokenRequest().getBody().readUtf8()).get(assertion).get(0);
      assertTrue(SignedJWT.parse(jwt).verify(new RSASSAVerifier((RSAPublicKey)certificate.getPublicKey())));
    }
  }

  @Test
  void tokenErrorAnswerAndUnknownAliasFailThePoll() throws Exception
  {
    startMail(ServerSetupTest.SMTP);
    BOutgoingAccount out = outgoing(mail.getSmtp().getPort());
    station.start();
    BOAuthEmailClientCertificateAuthenticator noScope = certificate("client", true);
    // An empty scope makes the mock server answer invalid_request, which becomes the exception
    // message checked below.
    noScope.setScope("");
    assertEquals("OAuth 2.0 Authorization Request unsuccessful, error response: invalid_request, error description: invalid request",
                 assertThrows(OAuth2AuthorizationException.class, () -> send(out, noScope)).getMessage());

    // The cause names the alias missing from the key store, and no mail is delivered.
    Exception e = assertThrows(OAuth2AuthorizationException.class, () -> send(out, certificate("nobody", false)));
    assertTrue(e.getCause().getMessage().contains("nobody"));
    assertEquals(0, mail.getReceivedMessages().length);
  }

  @Test
  void pop3AccountIsRefused()
  {
    // No server is needed on port 110, because the poll throws UnsupportedOperationException for
    // POP3 with OAuth.
    BIncomingAccount pop3 = incoming(BStore.pop3, 110);
    station.start();
    assertThrows(UnsupportedOperationException.class, use(pop3, secret())::poll);
  }

  @Test
  void changedMetadataEndpointIsResolvedAgainWhileRunning() throws Exception
  {
    startMail(ServerSetupTest.SMTP);
    annAcceptsTokens();
    BOAuthEmailClientSecretAuthenticator a = secret();
    station.add("auth", a);
    station.start();
    // The first request the mock server records is the new endpoint's metadata, fetched while the
    // station runs.
    a.setAuthServerMetadataEndpoint(auth.oauth2AuthorizationServerMetadataUrl("other").toString());
    assertEquals("/other/.well-known/oauth-authorization-server", auth.takeRequest().getPath());
    Properties props = new Properties();
    props.put("mail.smtp.port", "" + mail.getSmtp().getPort());
    // The properties carry only the SMTP port; connecting asks the other issuer's token endpoint,
    // so the re-resolved metadata is in use.
    a.setOutgoingAuthenticationProperties(props);
    a.connectOutgoingSession(Session.getInstance(props).getTransport("smtp"));
    assertEquals("/other/token", auth.takeRequest().getPath());

    // The setter itself refuses a value that isn't a URL.
    String message = assertThrows(OAuth2AuthorizationException.class, () -> a.setAuthServerMetadataEndpoint("endpoint")).getMessage();
    assertTrue(message.contains("'endpoint' is not a valid URL"), message);
  }
}
