/*
 * Checks RequireJsMapper with a direct, a prefix and a webdev mapping. Ids map to paths under a
 * given prefix, with .js added to prefix and fallback paths, and paths map back with their
 * extension dropped. Unmapped nmodule ids fall back to the module path, prefixes match only whole
 * segments, the first registered mapping wins on reverse lookup, and the webdev choice follows the
 * WebDev setting at call time.
 */
package com.tridium.web.js;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.baja.web.WebDev;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RequireJsMapperTest
{
  private final RequireJsMapper mapper = RequireJsMapper.builder()
    .directMapping("jquery", "js/jquery.min.js")
    .prefixMapping("axui", "axui/rc")
    .webdevMapping("bs", "bs/rc/bs.js", "bs/rc/bs.min.js", "bsDev")
    .build();

  @AfterEach
  void webdevOff()
  {
    // WebDev settings are global by key, so bsDev is reset after each test and the next test
    // starts on the minified path.
    WebDev.get("bsDev").setEnabled(false);
  }

  @Test
  void mapsIdsToPathsAndBack()
  {
    assertEquals("module://js/jquery.min.js", mapper.requireJsModuleIdToPath("jquery", "module://"));
    // The axui prefix becomes axui/rc with the rest of the id kept and .js appended, so
    // axui/grid/table becomes axui/rc/grid/table.js.
    assertEquals("module://axui/rc/grid/table.js", mapper.requireJsModuleIdToPath("axui/grid/table", "module://"));
    assertEquals("module://bs/rc/bs.min.js", mapper.requireJsModuleIdToPath("bs", "module://"));
    // nmodule/ is replaced by the given prefix and .js is appended.
    assertEquals("module://alarm/rc/console.js", mapper.requireJsModuleIdToPath("nmodule/alarm/rc/console", "module://"));

    assertEquals("jquery", mapper.pathToRequireJsModuleId("module://js/jquery.min.js"));
    assertEquals("axui/grid/table", mapper.pathToRequireJsModuleId("module://axui/rc/grid/table.js"));
    // The dev path maps back to bs even with webdev off.
    assertEquals("bs", mapper.pathToRequireJsModuleId("module://bs/rc/bs.js"));
    assertEquals("nmodule/alarm/rc/console", mapper.pathToRequireJsModuleId("module://alarm/rc/console.CSS"));

    Map<String, String> paths = new HashMap<>();
    mapper.eachPath(paths::put);
    // The prefix mapping is listed as its folder with no .js, and the webdev mapping by its path
    // for the current setting, which is off here.
    assertEquals(Map.of("jquery", "js/jquery.min.js", "axui", "axui/rc", "bs", "bs/rc/bs.min.js"), paths);
  }

  @Test
  void prefixMatchesWholeSegmentsAndFirstRegisteredPathMappingWins()
  {
    // "axuix" only shares the prefix's letters, so it takes the nmodule fallback.
    assertEquals("module://axuix/a.js", mapper.requireJsModuleIdToPath("nmodule/axuix/a", "module://"));
    // The bare prefix id maps to its folder with .js appended.
    assertEquals("module://axui/rc.js", mapper.requireJsModuleIdToPath("axui", "module://"));
    // An id under a prefix that has its own mapping takes that mapping.
    RequireJsMapper nested = RequireJsMapper.builder()
      .prefixMapping("axui", "axui/rc").directMapping("axui/grid", "vendor/grid.js").build();
    assertEquals("module://vendor/grid.js", nested.requireJsModuleIdToPath("axui/grid", "module://"));

    RequireJsMapper prefixFirst = RequireJsMapper.builder()
      .prefixMapping("axui", "axui/rc").directMapping("grid", "axui/rc/grid.js").build();
    RequireJsMapper directFirst = RequireJsMapper.builder()
      .directMapping("grid", "axui/rc/grid.js").prefixMapping("axui", "axui/rc").build();
    // Both mappers hold the same two mappings in opposite orders; the reverse lookup of one path
    // gives the id of whichever mapping was registered first.
    assertEquals("axui/grid", prefixFirst.pathToRequireJsModuleId("module://axui/rc/grid.js"));
    assertEquals("grid", directFirst.pathToRequireJsModuleId("module://axui/rc/grid.js"));
  }

  @Test
  void webdevSettingIsReadOnEveryLookup()
  {
    WebDev.get("bsDev").setEnabled(true);
    assertEquals("module://bs/rc/bs.js", mapper.requireJsModuleIdToPath("bs", "module://"));
    Map<String, String> paths = new HashMap<>();
    mapper.eachPath(paths::put);
    // eachPath follows the setting too, listing the dev path while webdev is on.
    assertEquals("bs/rc/bs.js", paths.get("bs"));
    WebDev.get("bsDev").setEnabled(false);
    assertEquals("module://bs/rc/bs.min.js", mapper.requireJsModuleIdToPath("bs", "module://"));
  }
}
