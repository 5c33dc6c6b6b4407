/*
 * Builds the email section of a security dashboard from an email service's accounts. The dashboard
 * first passes in the service through setSecurityDashboardItemsSource, then asks for the section
 * header, the section link and the items; all three read the stored service, so the source must be
 * set first. To build items, the agent runs a fixed series of predicate checks over the service's
 * email-account children, covering debug, TLS use, the minimum TLS protocol ordinal, the
 * authenticator kind and the scheme of the OAuth metadata endpoint, each split by whether the
 * account is enabled. Every check goes through one shared helper, which puts the display names of
 * all matching accounts into a single item with a status and lexicon keys, or adds nothing when no
 * account matches. When the service has no accounts, a single info item replaces all the checks.
 */
package com.tridium.email;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.baja.email.BEmailAccount;
import javax.baja.email.BEmailService;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.dashboard.BISecurityDashboardProviderAgent;
import javax.baja.security.dashboard.BSecurityItemStatus;
import javax.baja.security.dashboard.LexiconFormatInfo;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/////////////////////////////////////////////////////////////////////////////
// BEmailServiceSecurityDashboardProviderAgent
/////////////////////////////////////////////////////////////////////////////

/**
 * A {@link BISecurityDashboardProviderAgent} for displaying security concerns
 * about the Components that make up the BEmailService.
 *
 */
@NiagaraType(
  agent = @AgentOn( types = {"email:EmailService" })
)
public final class BEmailServiceSecurityDashboardProviderAgent extends BObject implements BISecurityDashboardProviderAgent
{
  /*- Java -*/

  //region Java
  public Type getType() { return TYPE; }

  // Passed as the type for every item and summary built by this agent. The section header is the
  // only text that uses the service's type instead.
  public static final Type TYPE = Sys.loadType(BEmailServiceSecurityDashboardProviderAgent.class);
  //endregion Java

  private BEmailService service;

  ////////////////////////////////////////////////////////////////
  // Properties from the Dashboard .properties file
  ///////////////////////////////////////////////////////////////

  // region Properties

  // Lexicon keys in the securityDashboard lexicon used by the email service checks.

  // when no accounts exist
  private static final String NO_EMAIL_ACCOUNTS_SUMMARY = "securityDashboard.emailService.noEmailAccounts.summary";
  private static final String NO_EMAIL_ACCOUNTS_DESCRIPTION = "securityDashboard.emailService.noEmailAccounts.description";

  // email debug enabled / disabled
  private static final String DEBUG_ENABLED_FOR_DISABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.debugEnabledForDisabledAccount.summary";
  private static final String DEBUG_DISABLED_FOR_DISABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.debugDisabledForDisabledAccount.summary";
  private static final String DEBUG_ENABLED_FOR_ENABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.debugEnabledForEnabledAccount.summary";
  private static final String DEBUG_DISABLED_FOR_ENABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.debugDisabledForEnabledAccount.summary";
  // All four debug checks share this description; only their summaries and statuses differ by
  // debug and enabled state.
  private static final String ENABLING_DEBUG_DESCRIPTION = "securityDashboard.emailService.enablingDebug.description";

  // tls / ssl
  private static final String NO_TLS_FOR_DISABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.noTLSForDisabledAccount.summary";
  private static final String SPECIFIED_TLS_FOR_DISABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.specifiedTLSForDisabledAccount.summary";
  private static final String NO_TLS_FOR_ENABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.noTLSForEnabledAccount.summary";
  private static final String SPECIFIED_TLS_FOR_ENABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.specifiedTLSForEnabledAccount.summary";
  // All four TLS-use checks share this description, whether or not the account has TLS set.
  private static final String DISABLING_TLS_DESCRIPTION = "securityDashboard.emailService.disablingTLS.description";

  // basic auth
  private static final String BASIC_AUTH_WITH_TLS_ON_DISABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.basicAuthWithTLSForDisabledAccount.summary";
  private static final String BASIC_AUTH_NO_TLS_ON_DISABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.basicAuthNoTLSForDisabledAccount.summary";
  private static final String BASIC_AUTH_WITH_TLS_ON_ENABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.basicAuthWithTLSForEnabledAccount.summary";
  private static final String BASIC_AUTH_NO_TLS_ON_ENABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.basicAuthNoTLSForEnabledAccount.summary";

  // auth (OAuth) + auth (NoAuth)
  private static final String OAUTH_ON_ENABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.oAuthForEnabledAccount.summary";
  private static final String OAUTH_ON_DISABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.oAuthForDisabledAccount.summary";
  private static final String NO_AUTH_ON_ENABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.noAuthForEnabledAccount.summary";
  private static final String NO_AUTH_ON_DISABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.noAuthForDisabledAccount.summary";
  // Shared by eight checks: the four basic-auth checks, the two OAuth checks and the two no-auth
  // checks.
  private static final String OUTDATED_AUTHENTICATOR_DESCRIPTION = "securityDashboard.emailService.outdatedAuthenticator.description";

  // Oauth endpoint is not https://
  private static final String OAUTH_ENDPOINT_NO_TLS_ON_ENABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.oAuthEndpointNoTLSForEnabledAccount.summary";
  private static final String OAUTH_ENDPOINT_NO_TLS_ON_DISABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.oAuthEndpointNoTLSForDisabledAccount.summary";
  // Used by both OAuth metadata endpoint checks, enabled and disabled.
  private static final String INSECURE_ENDPOINT_DESCRIPTION = "securityDashboard.emailService.oAuthEndpointInsecure.description";

  // Specified minimum TLS/SSL protocol version deprecated or recommended
  private static final String DEPRECATED_TLS_VERSION_ON_DISABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.specifiedMinTlsVersionDeprecatedForDisabledAccount.summary";
  private static final String RECOMMENDED_TLS_VERSION_ON_DISABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.specifiedMinTlsVersionRecommendedForDisabledAccount.summary";
  private static final String DEPRECATED_TLS_VERSION_ON_ENABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.specifiedMinTlsVersionDeprecatedForEnabledAccount.summary";
  private static final String RECOMMENDED_TLS_VERSION_ON_ENABLED_ACCOUNT_SUMMARY = "securityDashboard.emailService.specifiedMinTlsVersionRecommendedForEnabledAccount.summary";
  // Used by the four minimum-protocol checks on either side of the ordinal threshold.
  private static final String MIN_TLS_VERSION_RECOMMENDATION_DESCRIPTION = "securityDashboard.emailService.minTlsVersionRecommendation.description";

  // endregion

  ////////////////////////////////////////////////////////////////
  // Section in the Security Dashboard (e.g. Email Service)
  ///////////////////////////////////////////////////////////////

  // region Section
  @Override
  public void setSecurityDashboardItemsSource(BIObject source)
  {
    // The cast throws ClassCastException if the source is not a BEmailService. The header, link
    // and item methods all dereference the stored service, so this call must come before them.
    this.service = (BEmailService)source;
  }

  @Override
  public LexiconFormatInfo getSecurityDashboardSectionHeader(Context cx)
  {
    // Unlike the items, which pass this agent's TYPE, the header key is paired with the service's
    // own type.
    return LexiconFormatInfo.make(service.getType(), "securityDashboard.emailService.sectionHeader");
  }

  /**
   * @return an ORD that resolves to the hyperlink for the section on the dashboard
   */
  @Override
  public BOrd getSecurityDashboardSectionHyperlinkOrd()
  {
    // Turns the service's navigation ORD into its session-relative form before the dashboard uses
    // it as the section link.
    return service.getNavOrd().relativizeToSession();
  }
  // endregion

  @Override
  public int getSecurityDashboardItemsVersion()
  {
    // A fixed constant that does not depend on the accounts or their settings.
    return 2;
  }

  // Runs every check against the same snapshot of accounts, and each check adds at most one item.
  // The order of the calls below sets the order of items on the dashboard.
  public List<SecurityDashboardItem> getSecurityDashboardItems(Context cx)
  {
    // A working list that is filled here and wrapped read-only at the end.
    List<SecurityDashboardItem> items = new ArrayList<>();

    // Only children of the service that are BEmailAccount instances are checked; other children
    // are ignored.
    final BEmailAccount[] accounts = service.getChildren(BEmailAccount.class);

    // For all other checks we just return items if the list length != 0, but we do provide
    // a summary if there are no email accounts

    if (accounts.length == 0)
    {
      // This single info item replaces all the checks, so an empty service never yields an OK,
      // warning or alert item.
      items.add(SecurityDashboardItem.makeInfo(TYPE, NO_EMAIL_ACCOUNTS_SUMMARY, NO_EMAIL_ACCOUNTS_DESCRIPTION));
    }
    else
    {
      // The four debug predicates split accounts by debug on/off and enabled/disabled, so each
      // account matches exactly one. Example: A is enabled with debug on and B is disabled with
      // debug off; this gives an info item naming B and an alert item naming A.
      items.addAll(getDebugDisabled(accounts, cx));
      items.addAll(getNoDebugDisabled(accounts, cx));
      items.addAll(getDebugEnabled(accounts, cx));
      items.addAll(getNoDebugEnabled(accounts, cx));

      // TLS counts as set when useSsl or useStartTls is true. The four predicates here again place
      // each account in exactly one check.
      items.addAll(getInsecureDisabled(accounts, cx));
      items.addAll(getSecureDisabled(accounts, cx));
      items.addAll(getInsecureEnabled(accounts, cx));
      items.addAll(getSecureEnabled(accounts, cx));

      // These checks only look at accounts with SSL or STARTTLS set, so an account with both flags
      // off appears in none of them.
      items.addAll(getMinTlsProtocolVersionLowerThanRecommendedDisabled(accounts, cx));
      items.addAll(getMinTlsProtocolVersionRecommendedDisabled(accounts, cx));
      items.addAll(getMinTlsProtocolVersionLowerThanRecommendedEnabled(accounts, cx));
      items.addAll(getMinTlsProtocolVersionRecommendedEnabled(accounts, cx));

      // An account matches here only if its authenticator is basic; OAuth and no-auth accounts are
      // covered by the groups below.
      items.addAll(getSecureBasicAuthOnEnabledAccounts(accounts, cx));
      items.addAll(getInsecureBasicAuthOnEnabledAccounts(accounts, cx));
      items.addAll(getSecureBasicAuthOnDisabledAccounts(accounts, cx));
      items.addAll(getInsecureBasicAuthOnDisabledAccounts(accounts, cx));

      // No TLS flag is checked for OAuth accounts; only their enabled state decides OK versus
      // info.
      items.addAll(getOAuthOnEnabledAccounts(accounts, cx));
      items.addAll(getOAuthOnDisabledAccounts(accounts, cx));

      // The no-auth checks ignore the TLS flags, as the OAuth checks do.
      items.addAll(getNoAuthOnEnabledAccounts(accounts, cx));
      items.addAll(getNoAuthOnDisabledAccounts(accounts, cx));

      // These run only for OAuth accounts and look at the scheme of the metadata endpoint, not at
      // the account's TLS flags.
      items.addAll(getInsecureOauthEndpointOnEnabledAccounts(accounts, cx));
      items.addAll(getInsecureOauthEndpointOnDisabledAccounts(accounts, cx));
    }

    // Callers get a read-only view, so they cannot add or remove items.
    return Collections.unmodifiableList(items);
  }

  ////////////////////////////////////////////////////////////////
  // Helper functions to report on the Security Dashboard
  ///////////////////////////////////////////////////////////////

  // region Security Checks

  // if debug is on for disabled accounts
  // lexicon key: securityDashboard.emailService.debugEnabledForDisabledAccount
  private static List<SecurityDashboardItem> getDebugDisabled(BEmailAccount[] accounts, Context cx)
  {
    // Debug on for an account that is not enabled is only info, because the account is off.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> x.getDebug() && !x.getEnabled(),
                  BSecurityItemStatus.securityStatusInfo,
                  DEBUG_ENABLED_FOR_DISABLED_ACCOUNT_SUMMARY,
                  ENABLING_DEBUG_DESCRIPTION,
                  cx);
  }

  // lexicon key: securityDashboard.emailService.debugDisabledForDisabledAccount
  private static List<SecurityDashboardItem> getNoDebugDisabled(BEmailAccount[] accounts, Context cx)
  {
    // Debug off on a disabled account is also info; it still uses the debugging description key.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> !x.getDebug() && !x.getEnabled(),
                  BSecurityItemStatus.securityStatusInfo,
                  DEBUG_DISABLED_FOR_DISABLED_ACCOUNT_SUMMARY,
                  ENABLING_DEBUG_DESCRIPTION,
                  cx);
  }

  // lexicon key: securityDashboard.emailService.debugEnabledForEnabledAccount
  private static List<SecurityDashboardItem> getDebugEnabled(BEmailAccount[] accounts, Context cx)
  {
    // The only debug combination raised as an alert: debug on for an account that is enabled.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> x.getDebug() && x.getEnabled(),
                  BSecurityItemStatus.securityStatusAlert,
                  DEBUG_ENABLED_FOR_ENABLED_ACCOUNT_SUMMARY,
                  ENABLING_DEBUG_DESCRIPTION,
                  cx);
  }

  // lexicon key: securityDashboard.emailService.debugDisabledForEnabledAccount
  private static List<SecurityDashboardItem> getNoDebugEnabled(BEmailAccount[] accounts, Context cx)
  {
    // An enabled account with debug off is reported as OK.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> !x.getDebug() && x.getEnabled(),
                  BSecurityItemStatus.securityStatusOK,
                  DEBUG_DISABLED_FOR_ENABLED_ACCOUNT_SUMMARY,
                  ENABLING_DEBUG_DESCRIPTION,
                  cx);
  }

  // lexicon key: securityDashboard.emailService.noTLSForDisabledAccount
  private static List<SecurityDashboardItem> getInsecureDisabled(BEmailAccount[] accounts, Context cx)
  {
    // Neither SSL nor STARTTLS is set and the account is not enabled, so this is info only.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> !x.getUseSsl() && !x.getUseStartTls() && !x.getEnabled(),
                  BSecurityItemStatus.securityStatusInfo,
                  NO_TLS_FOR_DISABLED_ACCOUNT_SUMMARY,
                  DISABLING_TLS_DESCRIPTION,
                  cx);
  }

  // Within disabled accounts, this is the complement of the check above: at least one of the two
  // flags is set. Example: useSsl false and useStartTls true still counts as TLS here.
  private static List<SecurityDashboardItem> getSecureDisabled(BEmailAccount[] accounts, Context cx)
  {
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> (x.getUseSsl() || x.getUseStartTls()) && !x.getEnabled(),
                  BSecurityItemStatus.securityStatusInfo,
                  SPECIFIED_TLS_FOR_DISABLED_ACCOUNT_SUMMARY,
                  DISABLING_TLS_DESCRIPTION,
                  cx);
  }

  // lexicon key: securityDashboard.emailService.noTLSForEnabledAccount
  private static List<SecurityDashboardItem> getInsecureEnabled(BEmailAccount[] accounts, Context cx)
  {
    // The alert case of the TLS group: an enabled account with both SSL and STARTTLS off.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> !x.getUseSsl() && !x.getUseStartTls() && x.getEnabled(),
                  BSecurityItemStatus.securityStatusAlert,
                  NO_TLS_FOR_ENABLED_ACCOUNT_SUMMARY,
                  DISABLING_TLS_DESCRIPTION,
                  cx);
  }

  // lexicon key: securityDashboard.emailService.specifiedTLSForEnabledAccount
  private static List<SecurityDashboardItem> getSecureEnabled(BEmailAccount[] accounts, Context cx)
  {
    // An enabled account with either flag set is OK. An account with both flags set also matches
    // here, and it is still named only once.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> (x.getUseSsl() || x.getUseStartTls()) && x.getEnabled(),
                  BSecurityItemStatus.securityStatusOK,
                  SPECIFIED_TLS_FOR_ENABLED_ACCOUNT_SUMMARY,
                  DISABLING_TLS_DESCRIPTION,
                  cx);
  }

  // Disabled accounts stay info-level on both sides of the protocol threshold; only the summary
  // key changes.
  private static List<SecurityDashboardItem> getMinTlsProtocolVersionLowerThanRecommendedDisabled(BEmailAccount[] accounts, Context cx)
  {
    // The threshold is an ordinal comparison on the minimum protocol value. Ordinal 3 lands here,
    // and ordinal 4 or higher goes to the recommended check, so every TLS-using account falls into
    // exactly one of the pair.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> !x.getEnabled() && (x.getUseSsl() || x.getUseStartTls()) && x.getTlsMinProtocol().getOrdinal() < 4,
                  BSecurityItemStatus.securityStatusInfo,
                  DEPRECATED_TLS_VERSION_ON_DISABLED_ACCOUNT_SUMMARY,
                  MIN_TLS_VERSION_RECOMMENDATION_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getMinTlsProtocolVersionRecommendedDisabled(BEmailAccount[] accounts, Context cx)
  {
    // The other side of the same split with >= 4, so for example ordinal 4 or 5 matches here.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> !x.getEnabled() && (x.getUseSsl() || x.getUseStartTls()) && x.getTlsMinProtocol().getOrdinal() >= 4,
                  BSecurityItemStatus.securityStatusInfo,
                  RECOMMENDED_TLS_VERSION_ON_DISABLED_ACCOUNT_SUMMARY,
                  MIN_TLS_VERSION_RECOMMENDATION_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getMinTlsProtocolVersionLowerThanRecommendedEnabled(BEmailAccount[] accounts, Context cx)
  {
    // An enabled TLS account whose minimum protocol ordinal is below 4 is raised as an alert.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> x.getEnabled() && (x.getUseSsl() || x.getUseStartTls()) && x.getTlsMinProtocol().getOrdinal() < 4,
                  BSecurityItemStatus.securityStatusAlert,
                  DEPRECATED_TLS_VERSION_ON_ENABLED_ACCOUNT_SUMMARY,
                  MIN_TLS_VERSION_RECOMMENDATION_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getMinTlsProtocolVersionRecommendedEnabled(BEmailAccount[] accounts, Context cx)
  {
    // An enabled TLS account at ordinal 4 or above is OK.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> x.getEnabled() && (x.getUseSsl() || x.getUseStartTls()) && x.getTlsMinProtocol().getOrdinal() >= 4,
                  BSecurityItemStatus.securityStatusOK,
                  RECOMMENDED_TLS_VERSION_ON_ENABLED_ACCOUNT_SUMMARY,
                  MIN_TLS_VERSION_RECOMMENDATION_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getSecureBasicAuthOnEnabledAccounts(BEmailAccount[] accounts, Context cx)
  {
    // The authenticator test checks the type info of the account's authenticator spec with is(),
    // so subtypes of BBasicEmailClientAuthenticator match too. Basic auth with TLS on an enabled
    // account is a warning, never OK.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> (x.getUseSsl() || x.getUseStartTls()) && x.getEnabled() && x.getEmailAuthenticator().getTypeSpec().getTypeInfo().is(BBasicEmailClientAuthenticator.TYPE),
                  BSecurityItemStatus.securityStatusWarning,
                  BASIC_AUTH_WITH_TLS_ON_ENABLED_ACCOUNT_SUMMARY,
                  OUTDATED_AUTHENTICATOR_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getInsecureBasicAuthOnEnabledAccounts(BEmailAccount[] accounts, Context cx)
  {
    // Basic auth with neither SSL nor STARTTLS on an enabled account is the alert case of this
    // group.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> !x.getUseSsl() && !x.getUseStartTls() && x.getEnabled() && x.getEmailAuthenticator().getTypeSpec().getTypeInfo().is(BBasicEmailClientAuthenticator.TYPE),
                  BSecurityItemStatus.securityStatusAlert,
                  BASIC_AUTH_NO_TLS_ON_ENABLED_ACCOUNT_SUMMARY,
                  OUTDATED_AUTHENTICATOR_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getSecureBasicAuthOnDisabledAccounts(BEmailAccount[] accounts, Context cx)
  {
    // A disabled account using TLS with a basic authenticator is info only.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> (x.getUseSsl() || x.getUseStartTls()) && !x.getEnabled() && x.getEmailAuthenticator().getTypeSpec().getTypeInfo().is(BBasicEmailClientAuthenticator.TYPE),
                  BSecurityItemStatus.securityStatusInfo,
                  BASIC_AUTH_WITH_TLS_ON_DISABLED_ACCOUNT_SUMMARY,
                  OUTDATED_AUTHENTICATOR_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getInsecureBasicAuthOnDisabledAccounts(BEmailAccount[] accounts, Context cx)
  {
    // A disabled account with no TLS and a basic authenticator is also info. Together, the four
    // basic-auth predicates split basic-auth accounts by TLS use and enabled state.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> !x.getUseSsl() && !x.getUseStartTls() && !x.getEnabled() && x.getEmailAuthenticator().getTypeSpec().getTypeInfo().is(BBasicEmailClientAuthenticator.TYPE),
                  BSecurityItemStatus.securityStatusInfo,
                  BASIC_AUTH_NO_TLS_ON_DISABLED_ACCOUNT_SUMMARY,
                  OUTDATED_AUTHENTICATOR_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getOAuthOnEnabledAccounts(BEmailAccount[] accounts, Context cx)
  {
    // The is() test also matches every subtype of BAbstractOAuthEmailAuthenticator, so any OAuth
    // variant on an enabled account counts as OK here.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> x.getEnabled() && x.getEmailAuthenticator().getTypeSpec().getTypeInfo().is(BAbstractOAuthEmailAuthenticator.TYPE),
                  BSecurityItemStatus.securityStatusOK,
                  OAUTH_ON_ENABLED_ACCOUNT_SUMMARY,
                  OUTDATED_AUTHENTICATOR_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getOAuthOnDisabledAccounts(BEmailAccount[] accounts, Context cx)
  {
    // A disabled OAuth account is reported as info.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> !x.getEnabled() && x.getEmailAuthenticator().getTypeSpec().getTypeInfo().is(BAbstractOAuthEmailAuthenticator.TYPE),
                  BSecurityItemStatus.securityStatusInfo,
                  OAUTH_ON_DISABLED_ACCOUNT_SUMMARY,
                  OUTDATED_AUTHENTICATOR_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getNoAuthOnEnabledAccounts(BEmailAccount[] accounts, Context cx)
  {
    // An enabled account that uses the no-credential authenticator gets a warning, whatever its
    // TLS flags are.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> x.getEnabled() && x.getEmailAuthenticator().getTypeSpec().getTypeInfo().is(BNoAuthEmailClientAuthenticator.TYPE),
                  BSecurityItemStatus.securityStatusWarning,
                  NO_AUTH_ON_ENABLED_ACCOUNT_SUMMARY,
                  OUTDATED_AUTHENTICATOR_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getNoAuthOnDisabledAccounts(BEmailAccount[] accounts, Context cx)
  {
    // A disabled no-auth account is info only.
    return getSecurityDashboardItemsForFilter(accounts,
                  x -> !x.getEnabled() && x.getEmailAuthenticator().getTypeSpec().getTypeInfo().is(BNoAuthEmailClientAuthenticator.TYPE),
                  BSecurityItemStatus.securityStatusInfo,
                  NO_AUTH_ON_DISABLED_ACCOUNT_SUMMARY,
                  OUTDATED_AUTHENTICATOR_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getInsecureOauthEndpointOnEnabledAccounts(BEmailAccount[] accounts, Context cx)
  {
    // The type test comes before the cast, and && stops early, so the cast is only reached for
    // OAuth authenticators. The endpoint is read from the object that make() returns for the
    // account's authenticator spec.
    return getSecurityDashboardItemsForFilter(accounts,
                  a -> a.getEnabled()
                       && a.getEmailAuthenticator().getTypeSpec().getTypeInfo().is(BAbstractOAuthEmailAuthenticator.TYPE)
                       && hasInsecureOauthEndpoint((BAbstractOAuthEmailAuthenticator)a.getEmailAuthenticator().make()),
                  BSecurityItemStatus.securityStatusAlert,
                  OAUTH_ENDPOINT_NO_TLS_ON_ENABLED_ACCOUNT_SUMMARY,
                  INSECURE_ENDPOINT_DESCRIPTION,
                  cx);
  }

  private static List<SecurityDashboardItem> getInsecureOauthEndpointOnDisabledAccounts(BEmailAccount[] accounts, Context cx)
  {
    // Same test as the enabled version, but for disabled accounts and with info status.
    return getSecurityDashboardItemsForFilter(accounts,
                  a -> !a.getEnabled()
                       && a.getEmailAuthenticator().getTypeSpec().getTypeInfo().is(BAbstractOAuthEmailAuthenticator.TYPE)
                       && hasInsecureOauthEndpoint((BAbstractOAuthEmailAuthenticator)a.getEmailAuthenticator().make()),
                  BSecurityItemStatus.securityStatusInfo,
                  OAUTH_ENDPOINT_NO_TLS_ON_DISABLED_ACCOUNT_SUMMARY,
                  INSECURE_ENDPOINT_DESCRIPTION,
                  cx);
  }

  private static boolean hasInsecureOauthEndpoint(BAbstractOAuthEmailAuthenticator emailAuthenticator)
  {
    return !emailAuthenticator.getAuthServerMetadataEndpoint().trim().toLowerCase().startsWith("https:");
  }

  ///////////////////////////////////////////////////////////
  // Other internal helper methods
  ///////////////////////////////////////////////////////////

  // region Helper Functions

  /**
   * Returns a {@link List} holding one {@link SecurityDashboardItem} that names every {@link BEmailAccount}
   * matching the filter.
   *
   * @param accounts            the array of email accounts to filter
   * @param accountFilter       identifies which email accounts to report
   * @param securityItemStatus  the item status code associated with this filtered issue
   * @param summaryKey          the issue summary lexicon key
   * @param descKey             the issue description lexicon key
   * @param cx                  the context used for display name lookup
   *
   * @return a list with one item if there's at least one email account that matches the filter, otherwise an empty list
   */
  private static List<SecurityDashboardItem> getSecurityDashboardItemsForFilter(BEmailAccount[] accounts,
                                                                                Predicate<BEmailAccount> accountFilter,
                                                                                BSecurityItemStatus securityItemStatus,
                                                                                String summaryKey,
                                                                                String descKey,
                                                                                Context cx)
  {
    // A new list on each call, holding at most one item.
    final List<SecurityDashboardItem> items = new ArrayList<>();

    // Names follow the order of the accounts array, and each is resolved with cx so the shown name
    // follows the caller's context.
    final List<String> matchingEmailAccountNames = Arrays.stream(accounts).filter(accountFilter)
                                                          .map(x -> x.getDisplayName(cx)).collect(Collectors.toList());
    // With no match the list stays empty, so the caller's addAll adds nothing and this check
    // leaves no row on the dashboard.
    if (!matchingEmailAccountNames.isEmpty())
    {
      // All matching accounts share one item. The comma-joined names are the summary's format
      // argument, so accounts "Office" and "Alarms" give "Office, Alarms"; the description is
      // passed as a plain key.
      items.add(SecurityDashboardItem.make(TYPE,
                LexiconFormatInfo.make(TYPE, summaryKey, String.join(", ", matchingEmailAccountNames)),
                descKey,
                securityItemStatus));
    }

    // The returned list can still be changed; the caller only copies from it into its own list.
    return items;
  }
  // endregion
}
