package com.velvanix.rambala;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.velvanix.rambala.permission.C2D_MESSAGE";
  }
}
