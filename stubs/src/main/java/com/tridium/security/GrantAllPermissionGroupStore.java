// Stand-in for the host framework: a store that grants everything to the code sources it holds
// no groups for, and to the others what their groups imply.
package com.tridium.security;

import java.security.Permission;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.tridium.nre.security.policy.AbstractPermissionGroupStore;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

public class GrantAllPermissionGroupStore
  extends AbstractPermissionGroupStore
{
  @Override
  public Set<NiagaraPermissionGroup> getPermissionGroups(String codeSource)
  {
    return permissionMap.getOrDefault(codeSource, Collections.emptySet());
  }

  @Override
  public void addPermissionGroup(String codeSource, NiagaraPermissionGroup group)
  {
    permissionMap.computeIfAbsent(codeSource, k -> new HashSet<>()).add(group);
  }

  @Override
  public boolean implies(String codeSource, Permission permission)
  {
    Set<NiagaraPermissionGroup> groups = permissionMap.get(codeSource);
    if (groups == null) return true;
    for (NiagaraPermissionGroup group : groups)
    {
      for (Permission p : group.getImpliedPermissions())
      {
        if (p.implies(permission)) return true;
      }
    }
    return false;
  }

  private final Map<String, Set<NiagaraPermissionGroup>> permissionMap = new HashMap<>();
}
