/*
 * Runs BPasswordRpc against a station built fresh for each test, with a web service and a Device
 * component holding a default password and a certificate alias "old" with password "oldpass",
 * addressed by one ord. Covers setting and clearing a password, and refusal without the isSecure
 * facet unless the web service allows insecure changes or is stopped. Also covers an ord that
 * names nothing, setting a certificate's alias and password apart or together, and the default
 * strength with and without FIPS mode.
 */
package com.tridium.web.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.baja.security.BCertificateAliasAndPassword;
import javax.baja.security.BPassword;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.user.BPasswordStrength;
import javax.baja.web.BWebService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BPasswordRpcTest
{
  private static final Context SECURE = new BasicContext(BFacets.make("isSecure", BBoolean.TRUE));
  private static final String ORD = "station:|slot:/Device";

  /**
   * JUnit makes a new instance for each test by default, so each test gets its own station and
   * component.
   */
  private final BStation station = new BStation();
  private final BWebService web = new BWebService();
  private final BComponent device = new BComponent();

  @BeforeEach
  void startStation()
  {
    station.getServices().add("WebService", web);
    device.add("password", BPassword.DEFAULT);
    device.add("certificate", new BCertificateAliasAndPassword("old", BPassword.make("oldpass", null)));
    station.add("Device", device);
    station.start();
  }

  @AfterEach
  void stopStation()
  {
    station.stop();
    // Clears the FIPS property set by defaultStrengthFollowsFipsMode so that other tests see the
    // default strength.
    System.clearProperty("niagara.fips");
  }

  private String password() { return ((BPassword)device.get("password")).getValue(); }

  private BCertificateAliasAndPassword certificate() { return (BCertificateAliasAndPassword)device.get("certificate"); }

  @Test
  void setsPasswordOverSecureConnection() throws Exception
  {
    BPasswordRpc.setPassword("s3cret", "password", ORD, false, SECURE);
    assertEquals("s3cret", password());
    // With the clear flag true the given password is ignored and the password is emptied.
    BPasswordRpc.setPassword("ignored", "password", ORD, true, SECURE);
    assertEquals("", password());
  }

  @Test
  void insecureConnectionIsRefusedUnlessTheWebServiceAllowsIt() throws Exception
  {
    assertThrows(BChangeUserPasswordRpc.JSONParseableException.class,
      () -> BPasswordRpc.setPassword("x", "password", ORD, false, Context.NULL));
    // The refused call leaves the password at BPassword.DEFAULT, whose value is empty.
    assertEquals("", password());

    web.setRequireHttpsForPasswords(false);
    BPasswordRpc.setPassword("x", "password", ORD, false, Context.NULL);
    assertEquals("x", password());

    web.setRequireHttpsForPasswords(true);
    // Once the service is stopped the https requirement is not applied, even though it has been
    // set again.
    web.stop();
    BPasswordRpc.setPassword("y", "password", ORD, false, Context.NULL);
    assertEquals("y", password());
  }

  @Test
  void ordThatNamesNothingFails()
  {
    assertThrows(BChangeUserPasswordRpc.JSONParseableException.class,
      () -> BPasswordRpc.setPassword("x", "password", "station:|slot:/Missing", false, SECURE));
  }

  @Test
  void setsAliasAndPasswordTogetherOrApart() throws Exception
  {
    // Only the alias flag is on: the alias becomes server and the password stays oldpass; the
    // empty password argument is not applied.
    BPasswordRpc.setCertificateAliasAndPassword("server", "", "certificate", ORD, false, true, false, SECURE);
    assertEquals("server", certificate().getAlias());
    assertEquals("oldpass", certificate().getPassword().getValue());

    // Only the password flag is on: the alias argument is ignored and the password becomes
    // keypass.
    BPasswordRpc.setCertificateAliasAndPassword("ignored", "keypass", "certificate", ORD, false, false, true, SECURE);
    assertEquals("server", certificate().getAlias());
    assertEquals("keypass", certificate().getPassword().getValue());

    // With the clear flag and both flags on, the alias changes and the password is emptied rather
    // than taken from the argument.
    BPasswordRpc.setCertificateAliasAndPassword("client", "", "certificate", ORD, true, true, true, SECURE);
    assertEquals("client", certificate().getAlias());
    assertEquals("", certificate().getPassword().getValue());
  }

  @Test
  void defaultStrengthFollowsFipsMode()
  {
    assertEquals(BPasswordStrength.DEFAULT, BPasswordRpc.getDefaultPasswordStrength(SECURE));
    System.setProperty("niagara.fips", "true");
    assertEquals(BPasswordStrength.FIPS_1, BPasswordRpc.getDefaultPasswordStrength(SECURE));
  }
}
