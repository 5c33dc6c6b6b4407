// Stand-in for the OPC UA stack: the answer of a certificate validation listener.
package com.prosysopc.ua.stack.cert;

public enum ValidationResult
{
  AcceptPermanently, AcceptOnce, Reject
}
