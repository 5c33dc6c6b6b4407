// Stand-in for the OPC UA stack: a status code value; its text is the name StatusCodes gives it.
package com.prosysopc.ua.stack.builtintypes;

import com.prosysopc.ua.stack.core.StatusCodes;

import java.lang.reflect.Field;

public final class StatusCode
{
  public static final StatusCode GOOD = valueOf(StatusCodes.Good);
  public static final StatusCode BAD = valueOf(StatusCodes.Bad);

  public static StatusCode valueOf(int value) { return new StatusCode(value); }

  private StatusCode(int value) { this.value = value; }

  @Override
  public String toString()
  {
    String name = "";
    try
    {
      for (Field f : StatusCodes.class.getFields())
      {
        if (f.getInt(null) == value) name = f.getName() + " ";
      }
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
    return name + String.format("(0x%08X)", value);
  }

  private final int value;
}
