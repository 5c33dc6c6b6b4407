package com.tridium.web.example;

import com.tridium.web.js.RequireJsMapper;

import javax.baja.web.WebDev;

/**
 * Maps RequireJS ids to module paths and back, with webdev off and then on.
 */
public final class RequireJsMapperExample
{
  public static void main(String[] args)
  {
    RequireJsMapper mapper = RequireJsMapper.builder()
      .directMapping("jquery", "js/rc/jquery/jquery.min.js")
      .prefixMapping("axui", "axui/rc")
      .webdevMapping("bajaScript", "bajaScript/rc/bs.js", "bajaScript/rc/bs.min.js", "bajaScript")
      .build();
    for (boolean webdev : new boolean[] { false, true })
    {
      // The webdev mapping reads this setting on each lookup, so the bajaScript results change
      // between passes without rebuilding the mapper: bs.min.js when off, bs.js when on.
      WebDev.get("bajaScript").setEnabled(webdev);
      System.out.println("webdev " + (webdev ? "on" : "off") + ":");
      for (String id : new String[] { "jquery", "axui/grid", "bajaScript", "nmodule/alarm/rc/console" })
      {
        System.out.println("  id " + id + " -> " + mapper.requireJsModuleIdToPath(id, "module://"));
      }
      for (String path : new String[] { "module://axui/rc/grid.js", "module://bajaScript/rc/bs.min.js", "module://alarm/rc/console.js" })
      {
        System.out.println("  path " + path + " -> " + mapper.pathToRequireJsModuleId(path));
      }
      mapper.eachPath((id, path) -> System.out.println("  paths: " + id + " = " + path));
    }
  }
}
