/*
 * Checks the email service's security dashboard agent: for the accounts under the service it
 * reports items graded OK, Info, Warning or Alert for debug, TLS, minimum TLS version,
 * authenticator type and OAuth endpoint scheme. Tests either add accounts directly or through
 * add(), which sets the enabled state and copies a given authenticator into the account. rows()
 * then renders every item as "status key names" and keeps those whose key matches a prefix
 * pattern. Because of that, one list equality checks grouping, order and which accounts share an
 * item. Account names appear comma-joined inside one item.
 */
package javax.baja.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tridium.email.BAbstractOAuthEmailAuthenticator;
import com.tridium.email.BBasicEmailClientAuthenticator;
import com.tridium.email.BEmailServiceSecurityDashboardProviderAgent;
import com.tridium.email.BNoAuthEmailClientAuthenticator;
import com.tridium.email.BOAuthEmailClientCertificateAuthenticator;
import com.tridium.email.BOAuthEmailClientSecretAuthenticator;

import java.util.List;
import java.util.stream.Collectors;

import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.dashboard.LexiconFormatInfo;

import org.junit.jupiter.api.Test;

class SecurityDashboardAgentTest
  extends EmailTestBase
{
  /**
   * Built directly rather than taken from the station; rows() points it at the service before each
   * read.
   */
  private final BEmailServiceSecurityDashboardProviderAgent agent = new BEmailServiceSecurityDashboardProviderAgent();

  private BEmailAccount add(String name, BEmailAccount a, boolean enabled, BEmailClientAuthenticator auth)
  {
    a.setEnabled(enabled);
    // The slot's type is switched first so that syncFrom copies the given authenticator's
    // properties, such as an OAuth endpoint, into an object of the same type.
    a.getEmailAuthenticator().setTypeSpec(auth.getType().getTypeSpec());
    a.getEmailAuthenticator().syncFrom(auth);
    service.add(name, a);
    return a;
  }

  private static BAbstractOAuthEmailAuthenticator oauth(BAbstractOAuthEmailAuthenticator auth, String endpoint)
  {
    // The agent grades this endpoint's scheme in the oAuthEndpoint items.
    auth.setAuthServerMetadataEndpoint(endpoint);
    return auth;
  }

  /** The items whose key starts with the pattern, as "status key names"; each text is in the lexicon. */
  private List<String> rows(String keyPattern)
  {
    agent.setSecurityDashboardItemsSource(service);
    return agent.getSecurityDashboardItems(null).stream().map(i ->
    {
      LexiconFormatInfo s = i.getSummary();
      // The first summary argument holds the joined account names; items without arguments, such
      // as noEmailAccounts, get no names part.
      String names = s.getArgs().length == 0 ? "" : " " + s.getArgs()[0];
      String text = s.format(null);
      // A formatted text equal to its key is taken as a missing lexicon entry; the summary must
      // also end with the names and the description must resolve too.
      assertFalse(text.equals(s.getKey()) || !text.endsWith(names) || i.getDescription().format(null).equals(i.getDescription().getKey()), text);
      // Cuts fixed prefixes and a fixed suffix so the tag reads e.g. "Alert" and the key e.g.
      // "noTLSForEnabledAccount", as in the expected lists.
      return i.getStatus().getTag().substring(14) + " " + s.getKey().substring(31, s.getKey().length() - 8) + names;
    }).filter(r -> r.split(" ")[1].matches("(" + keyPattern + ").*")).collect(Collectors.toList());
  }

  @Test
  void mixedServiceGivesItemsInOrderWithHeaderAndLink()
  {
    BOutgoingAccount office = new BOutgoingAccount();
    office.setUseStartTls(true);
    office.setUseAuthentication(true);
    service.add("office", office);
    BOutgoingAccount relay = new BOutgoingAccount();
    relay.setDebug(true);
    service.add("relay", relay);
    BIncomingAccount archive = new BIncomingAccount();
    archive.setEnabled(false);
    archive.setUseSsl(true);
    archive.setTlsMinProtocol(BSslTlsEnum.tlsv1);
    archive.setAccount("archive");
    service.add("archive", archive);
    station.start();

    // Items come grouped as debug, TLS, minimum version, then authentication; relay, having no
    // TLS, gets no minimum-version item.
    assertEquals(List.of(
      "Info debugDisabledForDisabledAccount archive",
      "Alert debugEnabledForEnabledAccount relay",
      "OK debugDisabledForEnabledAccount office",
      "Info specifiedTLSForDisabledAccount archive",
      "Alert noTLSForEnabledAccount relay",
      "OK specifiedTLSForEnabledAccount office",
      "Info specifiedMinTlsVersionDeprecatedForDisabledAccount archive",
      "OK specifiedMinTlsVersionRecommendedForEnabledAccount office",
      "Warning basicAuthWithTLSForEnabledAccount office",
      "Info basicAuthWithTLSForDisabledAccount archive",
      "Warning noAuthForEnabledAccount relay"), rows(""));
    assertEquals("Email Service", agent.getSecurityDashboardSectionHeader(null).format(null));
    // The section link resolves back to this very service instance.
    assertSame(service, agent.getSecurityDashboardSectionHyperlinkOrd().resolve(null, null).get());
  }

  @Test
  void noAccountsGivesOneInfoItem()
  {
    // With no accounts the agent yields just one item, and it carries no names.
    assertEquals(List.of("Info noEmailAccounts"), rows(""));
  }

  @Test
  void debugSplitsAccountsByDebugAndEnabled()
  {
    add("a", new BOutgoingAccount(), true, new BNoAuthEmailClientAuthenticator()).setDebug(true);
    add("b", new BIncomingAccount(), true, new BBasicEmailClientAuthenticator());
    add("c", new BOutgoingAccount(), false, new BNoAuthEmailClientAuthenticator()).setDebug(true);
    add("d", new BIncomingAccount(), false, new BBasicEmailClientAuthenticator());
    // In the debug group, the two disabled-account items come first, then the Alert and OK items
    // for enabled accounts.
    assertEquals(List.of(
      "Info debugEnabledForDisabledAccount c",
      "Info debugDisabledForDisabledAccount d",
      "Alert debugEnabledForEnabledAccount a",
      "OK debugDisabledForEnabledAccount b"), rows("debug"));
  }

  @Test
  void tlsAndItsMinimumVersionAreGradedPerAccount()
  {
    BEmailAccount e1 = add("e1", new BOutgoingAccount(), true, new BNoAuthEmailClientAuthenticator());
    e1.setUseSsl(true);
    e1.setTlsMinProtocol(BSslTlsEnum.tlsv1_1);
    add("e2", new BIncomingAccount(), true, new BBasicEmailClientAuthenticator()).setUseStartTls(true);
    add("e3", new BOutgoingAccount(), true, new BNoAuthEmailClientAuthenticator()).setTlsMinProtocol(BSslTlsEnum.tlsv1);
    add("d1", new BIncomingAccount(), false, new BBasicEmailClientAuthenticator()).setUseSsl(true);
    add("d2", new BOutgoingAccount(), false, new BNoAuthEmailClientAuthenticator());
    BEmailAccount d3 = add("d3", new BOutgoingAccount(), false, new BNoAuthEmailClientAuthenticator());
    d3.setUseStartTls(true);
    d3.setTlsMinProtocol(BSslTlsEnum.sslv3);
    // d1 and d3 share one item because both use TLS; e3 sets a minimum version without TLS, so it
    // gets noTLS and no minimum-version item; tlsv1_1 and sslv3 count as deprecated, while the
    // accounts with no minimum set count as recommended.
    assertEquals(List.of(
      "Info noTLSForDisabledAccount d2",
      "Info specifiedTLSForDisabledAccount d1, d3",
      "Alert noTLSForEnabledAccount e3",
      "OK specifiedTLSForEnabledAccount e1, e2",
      "Info specifiedMinTlsVersionDeprecatedForDisabledAccount d3",
      "Info specifiedMinTlsVersionRecommendedForDisabledAccount d1",
      "Alert specifiedMinTlsVersionDeprecatedForEnabledAccount e1",
      "OK specifiedMinTlsVersionRecommendedForEnabledAccount e2"), rows("noTLS|specifiedTLS|specifiedMin"));
  }

  @Test
  void authenticatorsAndOAuthEndpointsAreGradedPerAccount()
  {
    add("b1", new BOutgoingAccount(), true, new BBasicEmailClientAuthenticator()).setUseSsl(true);
    add("b2", new BIncomingAccount(), true, new BBasicEmailClientAuthenticator());
    add("b3", new BIncomingAccount(), false, new BBasicEmailClientAuthenticator()).setUseStartTls(true);
    add("b4", new BOutgoingAccount(), false, new BBasicEmailClientAuthenticator());
    add("o1", new BOutgoingAccount(), true, oauth(new BOAuthEmailClientSecretAuthenticator(), "http://auth.local/meta"));
    add("o2", new BIncomingAccount(), false, oauth(new BOAuthEmailClientCertificateAuthenticator(), "ftp://auth.local/meta"));
    add("o3", new BIncomingAccount(), true, oauth(new BOAuthEmailClientSecretAuthenticator(), " HTTPS://auth.local/meta"));
    add("n1", new BOutgoingAccount(), true, new BNoAuthEmailClientAuthenticator());
    add("n2", new BOutgoingAccount(), false, new BNoAuthEmailClientAuthenticator());
    // Basic auth over SSL is a Warning and without TLS an Alert; o3's endpoint, with a leading
    // space and upper-case HTTPS, raises no endpoint item, while http and ftp do.
    assertEquals(List.of(
      "Warning basicAuthWithTLSForEnabledAccount b1",
      "Alert basicAuthNoTLSForEnabledAccount b2",
      "Info basicAuthWithTLSForDisabledAccount b3",
      "Info basicAuthNoTLSForDisabledAccount b4",
      "OK oAuthForEnabledAccount o1, o3",
      "Info oAuthForDisabledAccount o2",
      "Warning noAuthForEnabledAccount n1",
      "Info noAuthForDisabledAccount n2",
      "Alert oAuthEndpointNoTLSForEnabledAccount o1",
      "Info oAuthEndpointNoTLSForDisabledAccount o2"), rows("basic|oAuth|noAuth"));
  }
}
