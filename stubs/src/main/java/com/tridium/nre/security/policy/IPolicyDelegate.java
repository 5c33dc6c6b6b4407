// Stand-in for the host framework: a delegate handed to the policy when it is initialized.
package com.tridium.nre.security.policy;

public interface IPolicyDelegate
{
}
