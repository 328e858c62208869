/**
 * Each table is a run of consecutive values, and no two runs overlap.
 */
public final class ByteTables
{
  public static final byte[] codeTable1 = { 7, 8, 9, 10, 11, 12, 13, 14 };

  public static final byte[] codeTable2 = { 17, 18, 19, 20, 21, 22, 23 };

  public static final byte[] codeTable3 = { 24, 25, 26, 27, 28, 29 };

  public static final byte[] codeTable4 = { 34, 35 };

  public static final byte[] codeTable5 = { 36, 37 };

  public static final byte[] codeTable6 = { 38, 39 };

  public static final byte[] codeTable7 = { 42, 43, 44, 45 };

  public static final byte[] codeTable8 = { 46, 47, 48, 49 };

  public static final byte[] codeTable9 = { 50, 51, 52, 53, 54, 55 };

  public static final byte[] codeTable10 = { 56, 57, 58, 59 };

  public static final byte[] codeTable11 = { 60, 61, 62, 63, 64 };

  public static final byte[] codeTable12 = { 65, 66, 67, 68, 69 };
}
