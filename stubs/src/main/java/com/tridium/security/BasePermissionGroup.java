// Stand-in for the host framework: base of the permission groups, with their risk and flags.
package com.tridium.security;

import java.util.Set;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

public abstract class BasePermissionGroup
  implements NiagaraPermissionGroup
{
  protected BasePermissionGroup(RiskLevel riskLevel, Set<Flags> flags, String description)
  {
    this.riskLevel = riskLevel;
    this.flags = flags;
    this.description = description;
  }

  private final RiskLevel riskLevel;
  private final Set<Flags> flags;
  private final String description;
}
