// Stand-in for the crypto core: the exemption approver of a runtime with no one to ask.
package com.tridium.crypto.core.cert;

import javax.baja.nre.security.ExemptionApprover;

public class DefaultExemptionApprover
  implements ExemptionApprover
{
}
