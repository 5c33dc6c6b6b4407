// Stand-in for the host framework: the security policy, answering from the store that
// NiagaraPolicyUtil.init sets.
package com.tridium.nre.security.policy;

import java.net.URL;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Set;

public class NiagaraPolicy
  extends Policy
{
  public enum PolicyType { WORKBENCH }

  /**
   * Until a store is set, a bootstrapped policy grants everything; one not bootstrapped, nothing.
   */
  public void bootstrap() { bootstrapped = true; }

  @Override
  public boolean implies(ProtectionDomain domain, Permission permission)
  {
    AbstractPermissionGroupStore store = NiagaraPolicyUtil.store;
    if (store == null) return bootstrapped;
    return store.implies(codeSource(domain.getCodeSource()), permission);
  }

  public Set<NiagaraPermissionGroup> getPermissionGroups(String codeSource)
  {
    AbstractPermissionGroupStore store = NiagaraPolicyUtil.store;
    return store == null ? Collections.emptySet() : store.getPermissionGroups(codeSource);
  }

  /**
   * A file location in the form NiagaraPolicyUtil.canonicalizeCodeSource gives, any other as its URL.
   * Nothing here may ask the security manager: the policy is asked while it checks.
   */
  private static String codeSource(CodeSource codeSource)
  {
    URL url = codeSource == null ? null : codeSource.getLocation();
    if (url == null) return null;
    if (!"file".equals(url.getProtocol())) return url.toString();
    try
    {
      return NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(url.toURI()));
    }
    catch (Exception e)
    {
      return url.toString();
    }
  }

  private boolean bootstrapped;
}
