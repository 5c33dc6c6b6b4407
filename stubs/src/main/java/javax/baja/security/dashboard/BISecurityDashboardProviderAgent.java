// Stand-in for the host framework: an agent that gives the security dashboard the items of one
// section, built from the object set as its source.
package javax.baja.security.dashboard;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

public interface BISecurityDashboardProviderAgent
  extends BInterface
{
  void setSecurityDashboardItemsSource(BIObject source);

  LexiconFormatInfo getSecurityDashboardSectionHeader(Context cx);

  BOrd getSecurityDashboardSectionHyperlinkOrd();

  int getSecurityDashboardItemsVersion();
}
