// Stand-in for the host framework: a two-argument consumer that may throw.
package com.tridium.nre;

@FunctionalInterface
public interface BiConsumerWithException<T, U, E extends Exception>
{
  void accept(T t, U u) throws E;
}
