/*
 * Outgoing mail authenticator that adds no authentication properties and connects the transport
 * without credentials. Both incoming-side methods throw UnsupportedOperationException, so it can
 * only serve outgoing accounts.
 */
package com.tridium.email;

import java.util.Properties;

import javax.baja.email.BEmailClientAuthenticator;
import javax.baja.email.BIOutgoingAccountClientAuthenticator;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.Transport;

/**
 * Utility Authenticator that just calls the underlying connection's connect method without
 * passing in any credentials.
 *
 */
@NiagaraType
public class BNoAuthEmailClientAuthenticator extends BEmailClientAuthenticator implements BIOutgoingAccountClientAuthenticator {

  /*- Niagara -*/

  //region Niagara
  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BNoAuthEmailClientAuthenticator.class);
  //endregion Niagara

  /*- Java -*/

  //region Java

  public BNoAuthEmailClientAuthenticator() { }

  //endregion Java

  @Override
  public void setOutgoingAuthenticationProperties(Properties outgoingProps) {
    // No Op
  }

  @Override
  public void setIncomingAuthenticationProperties(Properties incomingProps, String providerName) {
    throw new UnsupportedOperationException("NoAuthEmailClientAuthentication cannot be used for BIncomingAccounts");
  }

  /**
   * Calls connect() with no arguments, so the connection uses only what the transport's session
   * already holds. The outgoing properties hook leaves them unchanged.
   */
  @Override
  public void connectOutgoingSession(Transport transport) throws MessagingException {
    transport.connect();
  }

  @Override
  public void connectIncomingSession(Store messageStore, String provider) throws MessagingException {
    throw new UnsupportedOperationException("NoAuthEmailClientAuthentication cannot be used for BIncomingAccounts");
  }
}
