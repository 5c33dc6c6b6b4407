// Stand-in for the host framework: where the policy looks up the groups granted to code sources.
package com.tridium.nre.security.policy;

import java.security.Permission;
import java.util.Set;

public abstract class AbstractPermissionGroupStore
{
  /**
   * @return the groups granted to the code source, empty when it holds none
   */
  public abstract Set<NiagaraPermissionGroup> getPermissionGroups(String codeSource);

  public abstract void addPermissionGroup(String codeSource, NiagaraPermissionGroup group);

  public abstract boolean implies(String codeSource, Permission permission);
}
