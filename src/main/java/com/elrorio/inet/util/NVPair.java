package com.elrorio.inet.util;

/** A name and its value, as found in a yEnc header line. */
class NVPair
{
  private final String name;
  private final String value;

  /**
   * Both fields are final, so a pair never changes once parsed.
   */
  public NVPair(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }
}
