// Stand-in for the host framework: one row of the security dashboard: status, summary and
// description.
package javax.baja.security.dashboard;

import javax.baja.sys.Type;

public final class SecurityDashboardItem
{
  public static SecurityDashboardItem make(Type type, LexiconFormatInfo summary, String descriptionKey, BSecurityItemStatus status)
  {
    return new SecurityDashboardItem(summary, LexiconFormatInfo.make(type, descriptionKey), status);
  }

  public static SecurityDashboardItem makeInfo(Type type, String summaryKey, String descriptionKey)
  {
    return make(type, LexiconFormatInfo.make(type, summaryKey), descriptionKey, BSecurityItemStatus.securityStatusInfo);
  }

  private SecurityDashboardItem(LexiconFormatInfo summary, LexiconFormatInfo description, BSecurityItemStatus status)
  {
    this.summary = summary;
    this.description = description;
    this.status = status;
  }

  public LexiconFormatInfo getSummary() { return summary; }

  public LexiconFormatInfo getDescription() { return description; }

  public BSecurityItemStatus getStatus() { return status; }

  private final LexiconFormatInfo summary;
  private final LexiconFormatInfo description;
  private final BSecurityItemStatus status;
}
