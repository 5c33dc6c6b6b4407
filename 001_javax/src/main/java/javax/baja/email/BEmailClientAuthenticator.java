package javax.baja.email;

import java.util.Properties;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BTypeConfig;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.Transport;

/**
 * BEmailClientAuthenticator is the container for a configurable JavaMail
 * {@link Authenticator} object, which is responsible for authenticating the connection
 * to the email servers (including SMTP, POP3, and IMAP). Authentication through this component
 * allows each account to use a different form of authentication for each protocol.
 * 
 */
@NiagaraType
public abstract class BEmailClientAuthenticator
  extends BComponent
  implements BIRestrictedComponent, BTypeConfig.IConfigurable
{
  
  // ------------------------------------------------------------
  // BObject
  // ------------------------------------------------------------
  
  /**
   * @return Returns {@link #TYPE}.
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }
  
  /**
   * Set the transport's authentication properties prior to opening an outgoing connection.
   * @param transportProps is a set of JavaMail Properties used when establishing a connection
   * to the SMTP server.
   */
  public abstract void setOutgoingAuthenticationProperties(Properties transportProps);

  /**
   * Set the appropriate properties to be used for an incoming connection (POP3, IMAP, etc).
   * @param storeProps is a {@link Properties} object used when opening the store.
   * @param storeProtocol is the protocol used to connect to the store (POP3, IMAP, etc).
   */
  public abstract void setIncomingAuthenticationProperties(Properties storeProps, String storeProtocol);

  /**
   * @return an {@link Authenticator}, or null if the outgoing and incoming authentication
   * properties are enough to authenticate. This default implementation returns null.
   */
  public Authenticator getAuthenticator()
  {
    // Callers must handle null, which means the credentials have to travel in the properties set
    // by the two set...AuthenticationProperties methods.
    return null;
  }

  /**
   * Connect using the appropriate protocol (SMTP, SMTPS, ESMTP).
   * @param transport is the JavaMail Transport object responsible for sending email.
   */
  public abstract void connectOutgoingSession(Transport transport) throws MessagingException;

  /**
   * Connect using the appropriate protocol (POP3, IMAP, and so on).
   * @param store is the JavaMail Store object responsible for receiving email.
   */
  public abstract void connectIncomingSession(Store store, String storeProtocol)
    throws MessagingException;
  
  /**
   * @return Returns empty configuration property list.
   */
  public String[] listConfig()
  {
    // Returns a shared zero-length array. Subclasses with settings override this to list their
    // config names.
    return EMPTY_CONFIG_LIST;
  }
  
  public BValue getConfig(String name)
  {
    // Config names are this component's slot names, read and written through plain get and set.
    return get(name);
  }
  
  public BFacets getConfigFacets(String name)
  {
    return getSlotFacets(getSlot(name));
  }
  
  public void setConfig(String name, BValue value)
  {
    set(name, value);
  }
  
  
  // ------------------------------------------------------------
  // Private Attributes
  // ------------------------------------------------------------

  private static final String[] EMPTY_CONFIG_LIST = new String[0];
  
  
  // ------------------------------------------------------------
  // Static
  // ------------------------------------------------------------

  public static final Type TYPE = Sys.loadType(BEmailClientAuthenticator.class);
}
