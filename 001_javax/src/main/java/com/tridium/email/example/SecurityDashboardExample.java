package com.tridium.email.example;

import com.tridium.email.BEmailServiceSecurityDashboardProviderAgent;
import com.tridium.email.BOAuthEmailClientSecretAuthenticator;

import javax.baja.email.BEmailAuthenticatorTypeConfig;
import javax.baja.email.BEmailService;
import javax.baja.email.BIncomingAccount;
import javax.baja.email.BOutgoingAccount;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.sys.BStation;

/**
 * Does the host's part for the security dashboard: a started station with an email service and a
 * few accounts, and the service's dashboard agent given the service as its source; prints the
 * section header with its hyperlink ord, then each item as the dashboard shows it: status, summary
 * naming the accounts, description.
 */
public final class SecurityDashboardExample
{
  public static void main(String[] args) throws Exception
  {
    BOutgoingAccount office = new BOutgoingAccount();
    office.setUseStartTls(true);
    office.setUseAuthentication(true);
    BOutgoingAccount relay = new BOutgoingAccount();
    relay.setDebug(true);
    BOutgoingAccount cloud = new BOutgoingAccount();
    cloud.setUseSsl(true);
    BIncomingAccount archive = new BIncomingAccount();
    archive.setEnabled(false);
    archive.setUseSsl(true);
    archive.setTlsMinProtocol(BSslTlsEnum.tlsv1);
    archive.setAccount("archive");

    BEmailService service = new BEmailService();
    service.add("officeSmtp", office);
    service.add("relaySmtp", relay);
    service.add("cloudSmtp", cloud);
    service.add("archiveImap", archive);
    BStation station = new BStation();
    station.getServices().add("EmailService", service);
    station.start();

    // Started, the outgoing accounts without useAuthentication have no authentication; cloudSmtp
    // then gets OAuth.
    BOAuthEmailClientSecretAuthenticator oauth = new BOAuthEmailClientSecretAuthenticator();
    oauth.setAuthServerMetadataEndpoint("http://login.example.com/.well-known/oauth-authorization-server");
    BEmailAuthenticatorTypeConfig config = cloud.getEmailAuthenticator();
    config.setTypeSpec(oauth.getType().getTypeSpec());
    config.syncFrom(oauth);

    BEmailServiceSecurityDashboardProviderAgent agent = new BEmailServiceSecurityDashboardProviderAgent();
    agent.setSecurityDashboardItemsSource(service);
    System.out.println(agent.getSecurityDashboardSectionHeader(null).format(null) + " (" + agent.getSecurityDashboardSectionHyperlinkOrd() + ")");
    for (SecurityDashboardItem item : agent.getSecurityDashboardItems(null))
    {
      System.out.println(item.getStatus().getTag() + ": " + item.getSummary().format(null));
      System.out.println("    " + item.getDescription().format(null));
    }
    System.exit(0);
  }
}
