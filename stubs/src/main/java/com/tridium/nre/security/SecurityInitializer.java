// Stand-in for the host framework: the security settings of this runtime. FIPS mode is the
// setting (system property) niagara.fips.
package com.tridium.nre.security;

public class SecurityInitializer
{
  public static SecurityInitializer getInstance() { return INSTANCE; }

  public boolean isFips() { return Boolean.getBoolean("niagara.fips"); }

  public ISecurityInfoProvider getSecurityInfoProvider() { return SECURITY_INFO; }

  private static final SecurityInitializer INSTANCE = new SecurityInitializer();
  private static final ISecurityInfoProvider SECURITY_INFO = new ISecurityInfoProvider() {};
}
