package com.tridium.email;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.util.ArrayUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.baja.email.BEmailClientAuthenticator;
import javax.baja.email.BIIncomingAccountClientAuthenticator;
import javax.baja.email.BIOutgoingAccountClientAuthenticator;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Store;
import javax.mail.Transport;

@NiagaraType
@NiagaraProperties({
   @NiagaraProperty(
      name="account",
      type="String",
      defaultValue=""
   ),
   @NiagaraProperty(
      name="password",
      type="BPassword",
      defaultValue="BPassword.DEFAULT"
   )
})
public class BBasicEmailClientAuthenticator extends BEmailClientAuthenticator implements BIIncomingAccountClientAuthenticator, BIOutgoingAccountClientAuthenticator
{
  public static final Property account = newProperty(0, "", null);
  
  public String getAccount() { return getString(account); }
  
  public void setAccount(String v) { setString(account, v, null); }
  
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  
  public BPassword getPassword() { return (BPassword)get(password); }
  
  public void setPassword(BPassword v) { set(password, v, null); }
  
  
  @Override
  public Type getType()
  {
    return TYPE;
  }
  
  public static final Type TYPE = Sys.loadType(BBasicEmailClientAuthenticator.class);

  //region BIOutgoingAccountClientAuthenticator
  /**
   * Sets the {@code mail.smtp.auth} property {@code true}.  Does not modify any other properties.
   */
  @Override public void setOutgoingAuthenticationProperties(Properties properties)
  {
    // put overwrites any existing value for this key.
    properties.put("mail.smtp.auth", "true");
  }
  //endregion

  //region BIIncomingAccountClientAuthenticator
  /**
   * Sets the {@code mail.[storetype].auth} property {@code true}.  Does not modify any other properties.
   */
  @Override public void setIncomingAuthenticationProperties(Properties properties, String storeType)
  {
    // storeType is used as given. For example "pop3" yields "mail.pop3.auth".
    properties.put("mail." + storeType + ".auth", "true");
  }
  //endregion

  //region BEmailClientAuthenticator
  @Override public Authenticator getAuthenticator()
  {
    // The returned Authenticator hands out the plain password, so access is checked once here,
    // when it is created. Later password lookups are not checked again.
    checkAuthenticatorAccess();
    return new Authenticator()
    {
      public PasswordAuthentication getPasswordAuthentication()
      {
        // The password is read on each authentication request, so later password changes take
        // effect. getValue runs with this class's permissions rather than those of the mail
        // library frames on the stack.
        return new PasswordAuthentication(getAccount(),AccessController.doPrivileged((PrivilegedAction<String>)getPassword()::getValue));
      }
    };
  }
  //endregion

  //region BIOutgoingAccountClientAuthenticator
  /**
   * Authenticates the specified Transport.  Uses login details specified during object configuration.
   *
   * @param transport the Transport to Connect
   */
  @SuppressWarnings("JavaDoc")
  @Override public void connectOutgoingSession(Transport transport) throws MessagingException
  {
     // With no arguments, JavaMail takes credentials from the session's Authenticator, which it
     // consults because mail.smtp.auth is true.
     transport.connect();
  }
  //endregion

  //region BIIncomingAccountClientAuthenticator
  /**
   * Authenticates the specified Store.  Uses login details specified during object configuration.
   *
   * @param messageStore the Store to Connect
   */
  @SuppressWarnings("JavaDoc")
  @Override public void connectIncomingSession(Store messageStore, String storeType) throws MessagingException
  {
    // Credentials come from the session's Authenticator, as for outgoing sessions.
    messageStore.connect();
  }
  //endregion

  @Override
  public String[] listConfig()
  {
    return (String[]) ArrayUtil.add(super.listConfig(), CONFIGURABLE_PROPERTIES);
  }

  /**
   * Checks that the caller holds the Permission which is necessary to obtain the Authenticator contained in this object.
   */
  private static void checkAuthenticatorAccess()
  {
    // Without an installed SecurityManager no check is made and any caller gets the Authenticator.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) { sm.checkPermission(GET_EMAIL_AUTHENTICATOR); }
  }

  private static final NiagaraBasicPermission GET_EMAIL_AUTHENTICATOR = new NiagaraBasicPermission("GET_EMAIL_AUTHENTICATOR");

  private static final String[] CONFIGURABLE_PROPERTIES =
     {
        account.getName(),
        password.getName()
     };
}
