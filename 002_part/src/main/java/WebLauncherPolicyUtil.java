import com.tridium.nre.security.policy.AbstractPermissionGroupStore;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;
import com.tridium.security.BasePermissionGroup;
import com.tridium.security.GrantAllPermissionGroupStore;
import com.tridium.sys.module.ManagedModuleFile;
import com.tridium.util.jar.ModuleEntry;
import com.tridium.util.jar.ModuleFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.Policy;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

class WebLauncherPolicyUtil
{
  static void initPolicy()
  {
    // Don't reinitialize
    if (System.getSecurityManager() != null) return;
    try
    {
      /*
       * Load the keyrings through the bootstrap class by reflection. Depending on the installed
       * binaries this call may fail (class not found, method not found, etc.); failures are ignored.
       */
      try
      {
        Class<?> bootstrapClass = Class.forName("com.tridium.nre.bootstrap.Bootstrap");
        Method loadKeyRingsMethod = bootstrapClass.getDeclaredMethod(
            "loadKeyRings",
            String.class,
            String.class,
            boolean.class);
        loadKeyRingsMethod.setAccessible(true);
        String secDir = System.getProperty("niagara.user.home") + "/security";
        // If niagara.user.home is unset, the concatenation yields "null/security". Any failure is
        // swallowed below.
        loadKeyRingsMethod.invoke(bootstrapClass, secDir, ".km", false);
      }
      catch (Exception e)
      {
        // Failed to load keyrings, continue without them
      }
      NiagaraPolicy niagaraPolicy = new NiagaraPolicy();
      niagaraPolicy.bootstrap();
      Policy.setPolicy(niagaraPolicy);
      try
      {
        // Grant everything during bootstrap of the policy through the public API.
        NiagaraPolicyUtil.init(new GrantAllPermissionGroupStore(), NiagaraPolicy.PolicyType.WORKBENCH);
        grantBinExtPermissions();
      }
      catch (Throwable e)
      {
        // If we hit this, that means we didn't find the API we were looking for.
        e.printStackTrace();
        // Set before the reflective calls so that later loadModulePermissions calls take the
        // immediate-grant branch.
        legacy = true;

        // If we don't have the method, then we need to do all the reflection to make sure
        // we can call the method NiagaraPolicyUtil.init with GrantAllPermissionGroupStore
        Class<?> delegateClass = Class.forName("com.tridium.nre.security.policy.IPolicyDelegate");
        // getMethod matches parameter types exactly, so an array instance is needed to get the
        // IPolicyDelegate[] class. Being empty, it passes no delegates.
        Object delegateArray = Array.newInstance(delegateClass, 0); // Empty array of IPolicyDelegate
        Method initMethod = NiagaraPolicyUtil.class.getMethod(
            "init",
            AbstractPermissionGroupStore.class,
            NiagaraPolicy.PolicyType.class,
            delegateArray.getClass());
        // The receiver argument is ignored for a static method. The shared store is passed so that
        // entries later added to its permissionMap take effect.
        initMethod.invoke(NiagaraPolicyUtil.class, store, NiagaraPolicy.PolicyType.WORKBENCH, delegateArray);
        grantBinExtPermissionsLegacy(store);
        // Grants modules that were queued by loadModulePermissions before the manager existed.
        for (File moduleFile : moduleFiles) grantModulePermissions(moduleFile);
      }
      // The security manager is installed only after the policy and every grant are in place. Once
      // installed, later calls return at the guard above, and loadModulePermissions stops queueing
      // files.
      System.setSecurityManager(new SecurityManager());
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Could not initialize Security Manager.", e);
      throw new SecurityException("Could not initialize Security Manager");
    }
  }


  /**
   * Before a security manager exists, files are only queued, and the legacy path grants them
   * during initPolicy. Afterwards they are granted at once, but only in legacy mode. Otherwise
   * this method does nothing.
   */
  static void loadModulePermissions(File moduleFile)
  {
    SecurityManager sm = System.getSecurityManager();
    if (sm == null)
    {
      // Store for later loading
      moduleFiles.add(moduleFile);
    }
    else if (legacy)
    {
      // Need to load this immediately and we haven't found the API, so fallback to legacy
      try
      {
        // Runs with this class's own permissions rather than the caller's stack, which the
        // reflection and file reads in grantModulePermissions need.
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
          grantModulePermissions(moduleFile);
          return null;
        });
      }
      catch (PrivilegedActionException e)
      {
        log.log(Level.SEVERE, String.format("Could not parse permissions for <%s>", moduleFile.getName()), e.getException());
      }
    }
  }


  /**
   * A permission group that implies AllPermission for whichever code source it is mapped to.
   */
  private static class AllPermissionGroup extends BasePermissionGroup
  {

    AllPermissionGroup()
    {
      super(RiskLevel.SEVERE, EnumSet.noneOf(Flags.class), "Grants the module all permissions.");
    }

    public List<ParameterInfo> getParameterInfo()
    {
      // No parameters
      return null;
    }

    @Override
    public String getType()
    {
      return "ALL";
    }

    protected NiagaraPermissionGroup copy()
    {
      return new AllPermissionGroup();
    }

    public Set<Permission> getImpliedPermissions()
    {
      // Every instance returns the same static set, so callers must not modify it.
      return permissionSet;
    }

    private static final Set<Permission> permissionSet = new HashSet<>();

    static
    {
      permissionSet.add(new AllPermission());
    }
  }


  /**
   * An adapter that lets the XML policy parser read a bare module file. Only the names and
   * getManifest are backed by the file. Every other getter returns null, 0 or false.
   */
  private static class WebLauncherManagedModuleFile implements ManagedModuleFile
  {
    File moduleFile;

    public WebLauncherManagedModuleFile(File moduleFile)
    {
      this.moduleFile = moduleFile;
    }


    public boolean describesFile(File aFile)
    {
      return false;
    }

    public RuntimeProfile getRuntimeProfile()
    {
      return null;
    }

    @Override
    public String getModulePartName()
    {
      return moduleFile.getName();
    }

    public Version getBajaVersion()
    {
      return null;
    }

    public String getVendor()
    {
      return null;
    }

    public Version getVendorVersion()
    {
      return null;
    }

    public String getDescription()
    {
      return null;
    }

    public long getBuildTime()
    {
      return 0;
    }

    public boolean isAutoloadModule()
    {
      return false;
    }

    public boolean isReloadableModule()
    {
      return false;
    }

    @Override
    public XElem getManifest()
    {
      // The manifest is reread on each call. Any failure while opening or parsing becomes a
      // SecurityException without the cause.
      try (ModuleFile jar = new ModuleFile(moduleFile))
      {
        ModuleEntry entry = jar.getJarEntry("META-INF/module.xml");
        return XParser.make(new BufferedInputStream(entry.getInputStream())).parse();
      }
      catch (Exception e)
      {
        throw new SecurityException("Could not get module manifest");
      }
    }

    public boolean hasJavaPermissions()
    {
      return false;
    }

    public boolean hasNiagaraPermissions()
    {
      return false;
    }

    public String getFileName()
    {
      return null;
    }

    public long getFileLength()
    {
      return 0;
    }

    public long getFileLastModified()
    {
      return 0;
    }

    public File getFile()
    {
      return null;
    }

    @Override
    public String getModuleName()
    {
      return moduleFile.getName();
    }

    public String getParentPath()
    {
      return null;
    }
  }

  /**
   * Each path is resolved against user.dir, and the file names include library versions. They must
   * match the installed files exactly, or the grant lands on a code source that never loads.
   */
  private static void grantBinExtPermissions() throws IOException
  {
    String home = System.getProperty("user.dir");
    String source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jxbrowser", "jxbrowser-7.33.2.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jxbrowser", "jxbrowser-swing-7.33.2.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "bcstd", "bcprov-jdk18on-1.73.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "bcstd", "bctls-jdk18on-1.73.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "bcstd", "bcutil-jdk18on-1.73.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jetty-all-compact3-9.4.51.v20230217.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "nre.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "wblite.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher.exe"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher_debug.exe"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
  }

  /**
   * Helper method to grant permissions for some of the binaries and libraries that WebLauncher needs.
   * This is not ideal, but this will let us start up WebLauncher (and bootstrap) without a large
   * number of permissions in the current policy.
   *
   * @param permissionGroupStore the GrantAllPermissionGroupStore object to apply permissions to
   */
  private static void grantBinExtPermissionsLegacy(GrantAllPermissionGroupStore permissionGroupStore) throws Exception
  {
    // The legacy store exposes no grant API, so this writes straight into its private
    // permissionMap field. Renaming that field breaks this path. The file list must stay in step
    // with grantBinExtPermissions.
    String home = System.getProperty("user.dir");
    Field permissionsMapField = GrantAllPermissionGroupStore.class.getDeclaredField("permissionMap");
    permissionsMapField.setAccessible(true);
    @SuppressWarnings("unchecked")
    Map<String, Set<NiagaraPermissionGroup>> permissionMap = (Map<String, Set<NiagaraPermissionGroup>>) permissionsMapField.get(permissionGroupStore);

    String source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jxbrowser", "jxbrowser-7.33.2.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jxbrowser", "jxbrowser-swing-7.33.2.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "bcstd", "bcprov-jdk18on-1.73.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "bcstd", "bctls-jdk18on-1.73.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "bcstd", "bcutil-jdk18on-1.73.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jetty-all-compact3-9.4.51.v20230217.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "nre.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "wblite.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher.exe"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher_debug.exe"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());
  }

  /**
   * Helper method to grant permissions for a module using the legacy reflection strategy to
   * add the Java permission group and the Niagara permission group.
   *
   * @param moduleFile the module file to grant permissions for
   */
  private static void grantModulePermissions(File moduleFile) throws Exception
  {
    // The module's Java group and its Niagara groups are both added under one key: the
    // canonicalized canonical path of the module file.
    Field permissionsMapField = GrantAllPermissionGroupStore.class.getDeclaredField("permissionMap");
    permissionsMapField.setAccessible(true);
    @SuppressWarnings("unchecked")
    Map<String, Set<NiagaraPermissionGroup>> permissionMap = (Map<String, Set<NiagaraPermissionGroup>>) permissionsMapField.get(store);
    // For the key in the permission map we use the canonical path to the module file since that is a unique name
    String codeSource = NiagaraPolicyUtil.canonicalizeCodeSource(moduleFile.getCanonicalPath());
    // First let's create our custom loader for the default JavaPermissionGroup
    WebLauncherModulePermissionGroup permissionGroup = new WebLauncherModulePermissionGroup(moduleFile);
    // Let's parse the policy file, so we have what permissions are in the policy file
    permissionGroup.parsePermissions();
    // Now add the group to the permission map
    permissionMap.computeIfAbsent(codeSource, k -> new HashSet<>()).add(permissionGroup);

    // Next we will parse the Niagara XML permissions
    Set<NiagaraPermissionGroup> niagaraPermissionGroups = WebLauncherXmlPolicyParser.parseNiagaraPermissionGroups(new WebLauncherManagedModuleFile(moduleFile));
    if (log.isLoggable(Level.FINER))
    {
      // If we are logging for debugging, let's print out the specified generic permissions if they are present
      for (NiagaraPermissionGroup group : niagaraPermissionGroups)
      {
        log.finer("Found group " + group.getType() + " for module " + moduleFile.getName());
      }
      if (niagaraPermissionGroups.isEmpty())
      {
        log.finer("Did not find permission group for module " + moduleFile.getName());
      }
    }
    // Add generic Niagara permissions
    permissionMap.computeIfAbsent(codeSource, k -> new HashSet<>()).addAll(niagaraPermissionGroups);

  }

  private static final Logger log = Logger.getLogger("security.niagaraPolicy");
  /**
   * The one store used by the legacy init and every later legacy grant.
   */
  private static GrantAllPermissionGroupStore store = new GrantAllPermissionGroupStore();
  /**
   * Holds modules seen before initPolicy. A HashSet drops duplicate File entries.
   */
  private static Set<File> moduleFiles = new HashSet<>();
  /**
   * True only once the public init API has failed. It selects reflective granting for modules
   * loaded afterwards.
   */
  private static boolean legacy = false;
}
