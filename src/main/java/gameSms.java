/*
 * Runs a paid text-message purchase flow, plus a number-entry page that uploads the level score by
 * text message. GoSmsPage picks a purchase id and shows its notice. keyPressedSmsPage either
 * sends, through sendSms, which starts an SmsSender thread, or leaves through backToApp; smsResult
 * then moves the page to the success or fail state. drawSmsPage and keyPressedSmsPage branch on
 * smsState and use the shared static textPager, which is rebuilt at each state change. The number
 * page needs goQQPage before drawQQPage or keyPressedQQPage, and keyPressedUpdataPage hands the
 * typed number to submitQQScore, which builds smsCode and sends it through GoSmsPage(-1).
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class gameSms extends MIDlet
{
  public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public int TXT_H = this.font.getHeight();
  /**
   * Width of one CJK glyph. TXT_H is the line height used to size every TextPager here.
   */
  public int TXT_W = this.font.stringWidth("瑞");
  public int SmsID = 0;
  public int smsState = 0;
  /**
   * These are the values of smsState; the switches below use the literal numbers 0 to 3.
   */
  public static final int SMS_ASK = 0;
  public static final int SMS_SEND = 1;
  public static final int SMS_FAIL = 2;
  public static final int SMS_SUCCESS = 3;
  public static int NUM_NITRO_BOOST = 1;
  public static int NUM_FIX_IT = 1;
  public static int NUM_SOLID = 1;
  public static boolean isOfficeVersion = false;
  public static final int page_width = 240;
  public static final int page_height = 320;
  public static byte activeTime = 0;
  /**
   * Set by GoSmsPage and cleared at the end of backToApp.
   */
  public static boolean showSms = false;
  /**
   * Replaced at each state change by a pager for that state's text; drawInfo and keyPressedSmsPage
   * use whichever one is current.
   */
  public static TextPager textPager = null;
  public String sendingText = "短信发送中，请等待...";
  public String failText = "发送失败，请重试。";
  /**
   * Indexed by SmsID when a send succeeds.
   */
  public String[] successTexts = { 
    "购买成功，请继续游戏。在敌人背后攻击，攻击性增强", 
    "购买成功，请继续游戏。别让敌人背后攻击你", 
    "购买成功，请继续游戏。魔法攻击强敌人", 
    "购买成功，请继续游戏。钥匙可以打破罐子拿到", 
    "购买成功，请继续游戏。让你的队友临近较强的敌人,你可以攻击弱小的敌人", 
    "购买成功，请继续游戏。别让敌人背后攻击你", 
    "购买成功，请继续游戏。魔法攻击强敌人", 
    "购买成功，请继续游戏。让你的队友临近较强的敌人,你可以攻击弱小的敌人", 
    "购买成功，请继续游戏。敌人背后攻击", 
    "购买成功，请继续游戏。别让敌人背后攻击你", 
    "购买成功，请继续游戏。钥匙可以打破罐子拿到", 
    "购买成功，请继续游戏。让你的队友临近较强的敌人,你可以攻击弱小的敌人", 
    "购买成功，请继续游戏。" };
  /**
   * Message body handed to SmsSender. GoSmsPage sets it for ids 0 and up, and submitQQScore sets
   * it for id -1.
   */
  public String smsCode;
  public String smsChannel = null;
  public static final String FAMILYID = "34";
  public static final String buyDrops = "01";
  public static final String onLineScore = "02";
  public static final String buyLevel = "03";
  public static final String buyMap = "04";
  public static final String buyPassLevel = "05";
  public static final String buyLife = "06";
  public static final String buyOther = "99";
  /**
   * Notice shown in the ask state, indexed by SmsID 0 to 5; each id has its own branch in
   * backToApp.
   */
  public static final String[] SMS_INFO = { 
    "点击“确定”，可激活精彩关卡，一次激活永久使用。信息费2元/条（分1条，合计2元），不含通信费。\n客服电话：\n010-55550100", 
    "点击“确定”，可读取记录，一次激活永久使用。信息费2元/条（分1条，合计2元），不含通信费。\n客服电话：\n010-55550100", 
    "点击“确定”，可遇怪无敌，一次激活永久使用。信息费2元/条（分1条，合计2元），不含通信费。\n客服电话：\n010-55550100", 
    "点击“确定”，可获得钥匙。信息费2元/条（分1条，合计2元），不含通信费。\n客服电话：\n010-55550100", 
    "点击“确定”，可原地复活。信息费2元/条（分1条，合计2元），不含通信费。\n客服电话：\n010-55550100", 
    "点击“确定”，可快速过关。信息费2元/条（分1条，合计2元），不含通信费。\n客服电话：\n010-55550100" };
  public static final int leftDistanceX = 2;
  public static boolean enterQQ = false;
  public static int gameScore = 0;
  public static final int trans = 10;
  /**
   * Only indices 0 to QQ_CURSOR hold typed digits, and getQQString returns just that prefix.
   */
  public char[] QQ_NUM = null;
  public int QQ_CURSOR = 0;
  public final int QQ_MAXNUM = 13;
  public int FIELD_WIDTH = 0;
  public int FIELD_HEIGHT = 0;
  public int CHAR_WIDTH = 0;
  public int CHAR_HEIGHT = 0;
  public String qq = null;
  public boolean IsCancel = false;
  /**
   * Left x of the scrolling line in showScrollText, moved 3 px per call.
   */
  public static int scrollIndex = -3;

  public void GoSmsPage(int id)
  {
    this.SmsID = id;
    showSms = true;

    this.smsChannel = "106600000";

    // The score message of submitQQScore is already in smsCode.
    if (id == -1)
    {
      sendSms();
      return;
    }
    this.smsCode = "SMS_CODE_PLACEHOLDER";
    this.smsState = 0;
    // The pager is 232 px wide on the 240 px page, and the line count leaves two text lines free;
    // for example, TXT_H 16 gives (320 - 32) / 16 = 18 lines.
    textPager = new TextPager(this.SMS_INFO[this.SmsID], 232, this.TXT_H, (320 - this.TXT_H * 2) / this.TXT_H, this.font);
    textPager.configure((byte)0, 16777215, 16777215, 1);
  }

  /**
   * Maps SmsID to a purchase-type code: 0 gives buyLevel "03", 1 and 2 give buyOther "99", 3 gives
   * buyDrops "01", 4 gives buyLife "06" and 5 gives buyPassLevel "05"; any other id gives null.
   */
  public String getPayMode(int id)
  {
    String payMode = null;
    switch (id)
    {
    case 3:
      payMode = "01";
      break;
    case 1:
    case 2:
      payMode = "99";
      break;
    case 5:
      payMode = "05";
      break;
    case 0:
      payMode = "03";
      break;
    case 4:
      payMode = "06";
    }
    return payMode;
  }

  public void keyPressedSmsPage(int keyCode)
  {
    switch (this.smsState)
    {
    case 0:
    case 2:
      // -21 sends and -22 goes back, matching the left and right labels drawn by drawSoftKeyLabel.
      if (keyCode == -21)
        sendSms();
      else if (keyCode == -22)
        backToApp(false);
      // This runs after sendSms, which has already replaced textPager, so the key reaches the new
      // pager.
      textPager.handleKey(0, keyCode, (byte)1);
      break;
    // In the success state only -22 acts. The case falls through into the sending state's break,
    // which ignores every key.
    case 3:
      if (keyCode == -22)
        backToApp(true);
    case 1:
      break;
    }
  }

  public void drawSmsPage(Graphics graphics)
  {
    graphics.setFont(this.font);
    graphics.setColor(0);
    // Clears the whole page to black before each state draws.
    graphics.fillRect(0, 0, page_width, page_height);
    switch (this.smsState)
    {
    case 0:
      drawInfo(graphics, this.SMS_INFO[this.SmsID]);
      drawSoftKeyLabel(graphics, "确定", "返回");
      break;
    case 1:
      drawInfo(graphics, this.sendingText);
      drawSoftKeyLabel(graphics, null, null);
      break;
    case 2:
      drawInfo(graphics, this.failText);
      drawSoftKeyLabel(graphics, "重试", "返回");
      break;
    case 3:
      drawInfo(graphics, this.successTexts[this.SmsID]);
      drawSoftKeyLabel(graphics, null, "返回");
    }
  }

  public void drawInfo(Graphics graphics, String text)
  {
    // Draws one text line down at x 2; the pager was built with the current state's text when that
    // state began.
    textPager.draw(graphics, 2, this.TXT_H);
  }

  public void drawSoftKeyLabel(Graphics graphics, String leftLabel, String rightLabel)
  {
    // Resets the clip, which drawQQPage narrows. Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT,
    // which pins the labels to the lower corners.
    graphics.setClip(0, 0, page_width, page_height);
    graphics.setColor(16777215);
    if (leftLabel != null)
      graphics.drawString(leftLabel, 0, page_height, 36);
    if (rightLabel != null)
      graphics.drawString(rightLabel, page_width, page_height, 40);
  }

  public void backToApp(boolean success)
  {
    // Applies the outcome for each SmsID and saves purchases through Preferences. Id -1 has no
    // branch and only hides the page.
    switch (this.SmsID)
    {
    case 0:
      if (success)
      {
        GameState.mainScreen.setState((byte)11);
        Preferences.activated = 1;
        Preferences.saveInt("actieve", Preferences.activated);
      }
      else
      {
        GameState.mainScreen.requestLoad((byte)2);
      }
      break;
    case 1:
      if (success)
      {
        GameState.mainScreen.menuClosing = true;
        Preferences.storeBought = 2;
        Preferences.saveInt("store", Preferences.storeBought);
      }
      break;
    case 2:
      if (success)
      {
        GameState.mainScreen.enterProgress();
        Preferences.wudiBought = 3;
        Preferences.saveInt("wudi", Preferences.wudiBought);
      }
      else
      {
        GameState.mainScreen.enterProgress();
      }
      break;
    case 3:
    case 4:
      if (success)
      {
        // Restores each unit on side 0 to 100 hp.
        for (int i = 0; i < GameState.activeGame.units.length; i++)
          if (GameState.activeGame.units[i].side == 0)
            GameState.activeGame.units[i].hp = 100;
      }
      else
        Settings.adMode = 1;
      break;
    case 5:
      if (success)
        GameState.quickPassGranted = 1;
      else
        GameState.quickPassGranted = 0;
      break;
    }
    showSms = false;
  }

  private void sendSms()
  {
    // State 1 shows the sending text with no soft keys, and keyPressedSmsPage ignores input until
    // the state changes.
    this.smsState = 1;
    textPager = new TextPager(this.sendingText, 232, this.TXT_H, (320 - this.TXT_H * 2) / this.TXT_H, this.font);
    textPager.configure((byte)0, 16777215, 16777215, 1);

    // The send runs on its own thread so the UI keeps drawing; SmsSender receives this object, the
    // channel and smsCode.
    new Thread(new SmsSender(this, this.smsChannel, this.smsCode)).start();
  }

  public void smsResult(boolean success)
  {
    try
    {
      // Success shows successTexts[SmsID] with only a back key. Failure shows failText with retry,
      // where -21 calls sendSms again, and back.
      if (success)
      {
        this.smsState = 3;
        textPager = new TextPager(this.successTexts[this.SmsID], 232, this.TXT_H, (320 - this.TXT_H * 2) / this.TXT_H, this.font);
        textPager.configure((byte)0, 16777215, 16777215, 1);
      }
      else
      {
        this.smsState = 2;
        textPager = new TextPager(this.failText, 232, this.TXT_H, (320 - this.TXT_H * 2) / this.TXT_H, this.font);
        textPager.configure((byte)0, 16777215, 16777215, 1);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The score the level set, capped at 100.
   */
  public int getGameScore()
  {
    // Writes the capped value back, so after a call the field itself is at most 100.
    gameScore = gameScore > 100 ? 100 : gameScore;
    return gameScore;
  }

  public void goQQPage()
  {
    // Starts with one '0' under the cursor; the other slots are filled as the cursor moves right.
    this.QQ_NUM = new char[QQ_MAXNUM];
    this.QQ_NUM[0] = '0';
    this.QQ_CURSOR = 0;
    this.CHAR_WIDTH = 11;
    this.CHAR_HEIGHT = this.font.getHeight();
    // The field is (11 + 2) * 13 = 169 px wide, with one 13 px cell per digit.
    this.FIELD_WIDTH = (this.CHAR_WIDTH + 2) * QQ_MAXNUM;
    this.FIELD_HEIGHT = this.CHAR_HEIGHT + 6;
  }

  public void drawQQPage(Graphics graphics)
  {
    try
    {
      graphics.setFont(this.font);
      graphics.setClip(0, 0, page_width, page_height);
      graphics.setColor(16777215);
      // Centres the field: on the 240 px page the cells start at x 35, and digit i is centred at
      // 35 + 6 + 13i. Anchor 17 is TOP|HCENTER.
      for (int i = 0; i < this.QQ_CURSOR + 1; i++)
        graphics.drawChar(this.QQ_NUM[i], (page_width - this.FIELD_WIDTH) / 2 + (this.CHAR_WIDTH + 2) / 2 + i * (this.CHAR_WIDTH + 2), (page_height - this.FIELD_HEIGHT) / 2 + 3, 17);
      Image arrowImage = null;
      try
      {
        // Loaded on every draw. If loading fails, arrowImage stays null and drawImage throws,
        // which the outer catch absorbs.
        arrowImage = Image.createImage("/ah.png");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // An 11 by 7 clip above the cursor cell. Drawing the image 11 px left of the clip shows its
      // columns 11 to 21.
      graphics.setClip((page_width - this.FIELD_WIDTH) / 2 + this.QQ_CURSOR * (this.CHAR_WIDTH + 2) + 1, (page_height - this.FIELD_HEIGHT) / 2 - 2 - 7, 11, 7);

      graphics.drawImage(arrowImage, (page_width - this.FIELD_WIDTH) / 2 + this.QQ_CURSOR * (this.CHAR_WIDTH + 2) + 1 - 11, (page_height - this.FIELD_HEIGHT) / 2 - 2 - 7, 20);

      // A clip of the same size below the field, with the image at the clip's left edge, shows its
      // columns 0 to 10.
      graphics.setClip((page_width - this.FIELD_WIDTH) / 2 + this.QQ_CURSOR * (this.CHAR_WIDTH + 2) + 1, (page_height - this.FIELD_HEIGHT) / 2 + this.FIELD_HEIGHT + 2, 11, 7);

      graphics.drawImage(arrowImage, (page_width - this.FIELD_WIDTH) / 2 + this.QQ_CURSOR * (this.CHAR_WIDTH + 2) + 1, (page_height - this.FIELD_HEIGHT) / 2 + this.FIELD_HEIGHT + 2, 20);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void keyPressedQQPage(int keyCode)
  {
    switch (keyCode)
    {
    // -2 raises and -1 lowers the digit under the cursor, which is kept between '0' and '9'.
    case -2:
      if (this.QQ_NUM[this.QQ_CURSOR] < '9')
        this.QQ_NUM[this.QQ_CURSOR] += 1;
      break;
    case -1:
      if (this.QQ_NUM[this.QQ_CURSOR] > '0')
      {
        this.QQ_NUM[this.QQ_CURSOR] -= 1;
      }
      break;
    // Moving right resets the new digit to '0', and moving left shortens the number. With "12"
    // typed, -3 gives "1" and -4 then gives "10".
    case -4:
      if (this.QQ_CURSOR < QQ_MAXNUM - 1)
      {
        this.QQ_CURSOR += 1;
        this.QQ_NUM[this.QQ_CURSOR] = '0';
      }
      break;
    case -3:
      if (this.QQ_CURSOR > 0)
        this.QQ_CURSOR -= 1;
      break;
    }
  }

  public void keyPressedUpdataPage(int keyCode)
  {
    switch (keyCode)
    {
    // -5 submits the typed number.
    case -5:
      submitQQScore(getQQString());
      break;
    }
  }

  public String getQQString()
  {
    // A cancelled entry submits "0" in place of the number.
    if (this.IsCancel)
      return "0";
    return new String(this.QQ_NUM, 0, this.QQ_CURSOR + 1);
  }

  /**
   * The encoded score must be at least 2 characters long, or substring throws. GoSmsPage(-1) then
   * sends the message with no confirmation page.
   */
  private void submitQQScore(String qqNumber)
  {
    ScoreEncoder encoder = new ScoreEncoder();
    String encoded = encoder.encode(String.valueOf(getGameScore()));

    // check code: first two and last two characters of the encoded score
    String checkCode = encoded.substring(0, 2);
    // Example: encoded "ABCDEF" gives check code "ABEF", and number 12345 with score 80 makes the
    // message "66 65 005 12345 80 ABEF#Z600".
    checkCode = checkCode + encoded.substring(encoded.length() - 2, encoded.length());

    // the upload message, sent as the SMS text
    this.smsCode = "66 65 005 " + qqNumber + " " + getGameScore() + " " + checkCode + "#Z600";

    enterQQ = true;

    GoSmsPage(-1);
  }

  public void startApp()
  {
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
  }

  /**
   * Draws the line with its bottom at bottom. Once the line is fully off the left edge, this call
   * still draws at the old x and the next starts at resetX - 3; for example, resetX 240 gives 237.
   */
  public static void showScrollText(Graphics graphics, int bottom, int resetX)
  {
    String text = "过关后可查看QQ游戏积分，并免费上传最高积分！";
    int x = scrollIndex;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    graphics.setFont(font);
    if (x + font.stringWidth(text) < 0)
      scrollIndex = resetX;
    graphics.setColor(16777215);
    graphics.drawString(text, x, bottom - font.getHeight(), 0);
    scrollIndex -= 3;
  }

  public static void resetData()
  {
    // Restores the three item counts to 1.
    NUM_NITRO_BOOST = 1;
    NUM_FIX_IT = 1;
    NUM_SOLID = 1;
  }
}
