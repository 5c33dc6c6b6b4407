// Stand-in for the host framework: a module file as the module manager describes it.
package com.tridium.sys.module;

import java.io.File;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

public interface ManagedModuleFile
{
  boolean describesFile(File aFile);

  RuntimeProfile getRuntimeProfile();

  String getModulePartName();

  Version getBajaVersion();

  String getVendor();

  Version getVendorVersion();

  String getDescription();

  long getBuildTime();

  boolean isAutoloadModule();

  boolean isReloadableModule();

  /**
   * @return the root of the module's META-INF/module.xml
   */
  XElem getManifest();

  boolean hasJavaPermissions();

  boolean hasNiagaraPermissions();

  String getFileName();

  long getFileLength();

  long getFileLastModified();

  File getFile();

  String getModuleName();

  String getParentPath();
}
