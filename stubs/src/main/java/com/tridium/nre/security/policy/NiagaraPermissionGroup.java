// Stand-in for the host framework: a named group of permissions that a code source can be granted.
package com.tridium.nre.security.policy;

import java.security.Permission;
import java.util.Set;

public interface NiagaraPermissionGroup
{
  String getType();

  Set<Permission> getImpliedPermissions();

  enum RiskLevel { SEVERE }

  enum Flags {}

  interface ParameterInfo {}
}
