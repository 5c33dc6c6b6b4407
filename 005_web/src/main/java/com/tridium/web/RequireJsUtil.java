package com.tridium.web;

import java.util.regex.Pattern;

/**
 * Patterns shared by the RequireJS id and path mapping.
 */
public final class RequireJsUtil
{
  /**
   * The nmodule/ prefix of a RequireJS id, which stands for the module prefix of a path.
   */
  public static final Pattern NMODULE_PATTERN = Pattern.compile("^nmodule/");

  /**
   * The module prefix of a path, such as module://.
   */
  public static final Pattern MODULE_PREFIX_PATTERN = Pattern.compile("^module://");

  private RequireJsUtil()
  {
  }
}
