// Stand-in for the host framework: the runtime's security information.
package com.tridium.nre.security;

public interface ISecurityInfoProvider
{
}
