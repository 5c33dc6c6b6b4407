// Stand-in for the OPC UA stack: the description of an application (server or client).
package com.prosysopc.ua.stack.core;

public class ApplicationDescription
{
}
