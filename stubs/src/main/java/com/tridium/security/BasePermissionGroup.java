// Stand-in for the host framework: base of the permission groups.
package com.tridium.security;

import java.util.Set;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

public abstract class BasePermissionGroup
  implements NiagaraPermissionGroup
{
  protected BasePermissionGroup(RiskLevel riskLevel, Set<Flags> flags, String description)
  {
  }
}
