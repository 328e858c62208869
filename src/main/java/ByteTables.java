/**
 * Indices into MainScreen.texts, one table per use. Each table is a run of consecutive values,
 * and no two runs overlap.
 */
public final class ByteTables
{
  public static final byte[] commandNames = { 7, 8, 9, 10, 11, 12, 13, 14 };

  public static final byte[] mainMenuItems = { 17, 18, 19, 20, 21, 22, 23 };

  public static final byte[] pauseMenuItems = { 24, 25, 26, 27, 28, 29 };

  public static final byte[] settingNames = { 34, 35 };

  public static final byte[] onOffLabels = { 36, 37 };

  public static final byte[] optionOnOffLabels = { 38, 39 };

  public static final byte[] optionOnLines = { 42, 43, 44, 45 };

  public static final byte[] optionOffLines = { 46, 47, 48, 49 };

  public static final byte[] storyPages = { 50, 51, 52, 53, 54, 55 };

  public static final byte[] levelOpenings = { 56, 57, 58, 59 };

  public static final byte[] attackLines = { 60, 61, 62, 63, 64 };

  public static final byte[] battleLines = { 65, 66, 67, 68, 69 };
}
