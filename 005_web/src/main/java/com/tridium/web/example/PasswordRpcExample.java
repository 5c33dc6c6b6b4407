/*
 * Builds a station in memory with a web service and a Device component holding a password and a
 * certificate alias with its password, then starts it. It calls BPasswordRpc on that component by
 * its ord: it sets the password in a secure context, sets the alias and password together, tries
 * again with Context.NULL and prints the refusal along with the unchanged password, and prints the
 * default password strength.
 */
package com.tridium.web.example;

import com.tridium.web.rpc.BChangeUserPasswordRpc;
import com.tridium.web.rpc.BPasswordRpc;

import javax.baja.security.BCertificateAliasAndPassword;
import javax.baja.security.BPassword;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.web.BWebService;

/**
 * Does the station's part for BPasswordRpc: a running station with a web service and a component
 * holding a password and a certificate alias, then calls the RPCs over a secure and an insecure
 * connection.
 */
public final class PasswordRpcExample
{
  public static void main(String[] args) throws Exception
  {
    BStation station = new BStation();
    // BPasswordRpcTest shows that calls without the secure facet are refused while this service
    // runs and requires https, so it is added to show that refusal.
    station.getServices().add("WebService", new BWebService());
    BComponent device = new BComponent();
    device.add("password", BPassword.DEFAULT);
    device.add("certificate", new BCertificateAliasAndPassword("old", BPassword.DEFAULT));
    station.add("Device", device);
    station.start();

    // The RPC learns the connection is secure from the isSecure facet of the context, not from a
    // real connection.
    Context secure = new BasicContext(BFacets.make("isSecure", BBoolean.TRUE));
    BPasswordRpc.setPassword("s3cret", "password", "station:|slot:/Device", false, secure);
    System.out.println("setPassword over https: password = " + ((BPassword)device.get("password")).getValue());

    // Going by BPasswordRpcTest, the last two flags choose whether the alias and the password are
    // set, and the flag before them empties the password when true; here both are set from the
    // arguments.
    BPasswordRpc.setCertificateAliasAndPassword("server", "keypass", "certificate", "station:|slot:/Device", false, true, true, secure);
    BCertificateAliasAndPassword cert = (BCertificateAliasAndPassword)device.get("certificate");
    System.out.println("setCertificateAliasAndPassword: alias = " + cert.getAlias() + ", password = " + cert.getPassword().getValue());

    try
    {
      // Context.NULL has no isSecure facet, so with the running web service requiring https the
      // call throws JSONParseableException.
      BPasswordRpc.setPassword("other", "password", "station:|slot:/Device", false, Context.NULL);
    }
    catch (BChangeUserPasswordRpc.JSONParseableException e)
    {
      System.out.println("setPassword over http: " + e.getMessage() + " (password still " + ((BPassword)device.get("password")).getValue() + ")");
    }
    System.out.println("getDefaultPasswordStrength: " + BPasswordRpc.getDefaultPasswordStrength(secure));
  }
}
