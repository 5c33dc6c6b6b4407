// Stand-in for the host framework: sets the policy's store and grants groups to code sources.
package com.tridium.nre.security.policy;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class NiagaraPolicyUtil
{
  /**
   * The newer entry point. With the setting stubs.policy.legacy=true the stand-in plays an older
   * framework that lacks it: the call fails as a missing method does.
   */
  public static void init(AbstractPermissionGroupStore store, NiagaraPolicy.PolicyType type)
  {
    if (Boolean.getBoolean("stubs.policy.legacy"))
      throw new NoSuchMethodError("NiagaraPolicyUtil.init(AbstractPermissionGroupStore, PolicyType)");
    init(store, type, new IPolicyDelegate[0]);
  }

  public static void init(AbstractPermissionGroupStore store, NiagaraPolicy.PolicyType type, IPolicyDelegate[] delegates)
  {
    NiagaraPolicyUtil.store = store;
  }

  public static void grantPermissionGroup(String codeSource, NiagaraPermissionGroup group)
  {
    if (store == null) throw new IllegalStateException("Policy not initialized");
    store.addPermissionGroup(codeSource, group);
  }

  public static String canonicalizeCodeSource(String codeSource)
  {
    return canonicalizeCodeSource(Paths.get(codeSource));
  }

  /**
   * @return the absolute, normalized path: the key under which a store holds a code source's groups
   */
  public static String canonicalizeCodeSource(Path codeSource)
  {
    return codeSource.toAbsolutePath().normalize().toString();
  }

  static volatile AbstractPermissionGroupStore store;
}
