/*
 * Exercises OpcUaCertificateValidator, built for one server address, on generated EC certificates.
 * Trust comes from a one-CA PEM trust store written to a temp folder, and exemptions go to a
 * properties file beside it; both are named through system properties before any test runs. Each
 * test checks the returned status code, compared as text, and what the exemption store holds under
 * the address's host:port key: a trusted certificate for the right host, one for another host, a
 * self-signed one before and after approval, an expired one, and null.
 */
package com.tridium.opcUaClient.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prosysopc.ua.UaAddress;
import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.core.StatusCodes;
import com.prosysopc.ua.stack.transport.security.Cert;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpcUaCertificateValidatorTest
{
  /**
   * Shared by all tests, so the store files persist between them; each test uses its own port so
   * that exemption keys never collide.
   */
  @TempDir
  static Path dir;
  static KeyPair caKeys;
  static final long DAY = 86_400_000L;

  @BeforeAll
  static void stores() throws Exception
  {
    caKeys = keys();
    X509Certificate ca = cert("TestCA", caKeys, "TestCA", caKeys, 0);
    Files.writeString(dir.resolve("ca.pem"), "-----BEGIN CERTIFICATE-----\n"
      + Base64.getMimeEncoder().encodeToString(ca.getEncoded()) + "\n-----END CERTIFICATE-----\n");
    // The paths are set in @BeforeAll, ahead of any validator or exemption store use in the tests.
    System.setProperty("niagara.truststore", dir.resolve("ca.pem").toString());
    System.setProperty("niagara.exemptions", dir.resolve("exemptions.properties").toString());
  }

  static KeyPair keys() throws Exception
  {
    return KeyPairGenerator.getInstance("EC").generateKeyPair();
  }

  /** A certificate for host cn signed by issuer, valid for a day either side of daysAgo days back. */
  static X509Certificate cert(String cn, KeyPair subject, String issuer, KeyPair issuerKeys, int daysAgo) throws Exception
  {
    // This is the centre of validity: with daysAgo 30 it lies 30 days back, so validity runs from
    // 31 to 29 days ago and has ended; with 0 it spans yesterday to tomorrow. The same millis
    // value serves as the serial number.
    long now = System.currentTimeMillis() - daysAgo * DAY;
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer), BigInteger.valueOf(now),
      new Date(now - DAY), new Date(now + DAY), new X500Name("CN=" + cn), subject.getPublic());
    // The host name goes in a DNS subject alternative name as well as in the CN.
    b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, cn)));
    return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate())));
  }

  /**
   * @return the status code's text, its name and value, to compare with the expected one's
   */
  static String validate(String address, X509Certificate cert)
  {
    // A null certificate is passed on as null rather than wrapped in Cert.
    return new OpcUaCertificateValidator(new UaAddress(address)).validateCertificate(cert == null ? null : new Cert(cert)).toString();
  }

  static ICoreExemptionStore exemptions() { return CoreCryptoManager.get().getExemptionStore(); }

  @Test
  void trustedCertificateForTheServersHostIsGood() throws Exception
  {
    assertEquals(StatusCode.GOOD.toString(), validate("opc.tcp://localhost:4840", cert("localhost", keys(), "TestCA", caKeys, 0)));
    // A successful validation records no exemption.
    assertNull(exemptions().getExemption("localhost:4840"));
  }

  @Test
  void trustedCertificateForAnotherHostFailsAndRecordsAnExemption() throws Exception
  {
    // The certificate is CA-signed and trusted, but it is issued for localhost while the address
    // names otherhost, so the security checks fail.
    assertEquals(StatusCode.valueOf(StatusCodes.Bad_SecurityChecksFailed).toString(),
      validate("opc.tcp://otherhost:4841", cert("localhost", keys(), "TestCA", caKeys, 0)));
    assertFalse(exemptions().getExemption("otherhost:4841").isApproved());
  }

  @Test
  void selfSignedCertificateIsBadUntilItsExemptionIsApproved() throws Exception
  {
    KeyPair k = keys();
    X509Certificate self = cert("localhost", k, "localhost", k, 0);
    assertEquals(StatusCode.BAD.toString(), validate("opc.tcp://localhost:4842", self));
    NHostExemption exemption = exemptions().getExemption("localhost:4842");
    assertFalse(exemption.isApproved());
    // The properties file already holds the entry, with the key's colon escaped as properties
    // files require and false for not approved.
    assertTrue(Files.readString(dir.resolve("exemptions.properties")).contains("localhost\\:4842=false"));

    assertEquals(StatusCode.BAD.toString(), validate("opc.tcp://localhost:4842", self));
    // Validating again keeps the same exemption object rather than making a new one.
    assertSame(exemption, exemptions().getExemption("localhost:4842"));

    // Approval replaces the exemption with one made from the same certificate and key and approved
    // true, as the approve command of ValidateServerCertificates does.
    exemptions().setExemption(NHostExemption.make(exemption.getCertificate(), "localhost:4842", true));
    assertEquals(StatusCode.GOOD.toString(), validate("opc.tcp://localhost:4842", self));
  }

  @Test
  void expiredCertificateIsTimeInvalid() throws Exception
  {
    KeyPair k = keys();
    // The certificate is self-signed and expired 29 days ago; the time-invalid code is expected
    // rather than the plain BAD a current self-signed one gets.
    assertEquals(StatusCode.valueOf(StatusCodes.Bad_CertificateTimeInvalid).toString(),
      validate("opc.tcp://localhost:4843", cert("localhost", k, "localhost", k, 30)));
  }

  @Test
  void nullCertificateIsGood()
  {
    assertEquals(StatusCode.GOOD.toString(), validate("opc.tcp://localhost:4844", null));
  }
}
