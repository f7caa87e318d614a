/*
 * Runs a small 128x128 menu system: loadScreen fills the shared static items array and sets mode,
 * itemCount and fontIndex, either from the packed resource "/m" or, for screen 5, from the saved
 * stage progress. update is called once per tick; it reads the soft-key and arrow flags on
 * GameCanvas, moves the selection and the scroll target, and returns a code to the caller. paint
 * eases scrollPos toward scrollTarget, then draws the title, the soft-key labels, the visible rows
 * and the scroll arrows. items[0] holds the title and rows start at items[1], so row k always
 * shows items[k + 1].
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
  /**
   * Indexed by fontIndex: the height of the highlight bar, and the offset used to place the
   * soft-key labels (128 - 11 = 117) and the title (20 - 16 = 4).
   */
  private final int[] baseOffsets = { 16, 11 };
  /**
   * Row spacing in pixels per font; the list area runs from y 44 to y 104.
   */
  private final int[] lineHeights = { 15, 10 };
  Font[] fonts = new Font[2];
  /**
   * Ticks left before the next up or down press is accepted; it is reset to 4 after each press.
   */
  int keyRepeatTimer;
  /**
   * Ticks left before a soft key is accepted; it is reset to 10 after each action and after each
   * load.
   */
  int actionTimer;
  /**
   * Holds one entry while it is read from the resource; an entry, or one wrapped line plus the
   * word being read, must fit in 70 chars.
   */
  char[] textBuffer = new char[70];
  GameCanvas game = null;

  /**
   * Must be 0 or 1, because it indexes fonts, baseOffsets and lineHeights.
   */
  int fontIndex;

  /**
   * The 0-based row under the cursor; on text pages (mode 2) it is the line the scrolling has
   * reached.
   */
  int selectedIndex;



  /**
   * The number of rows; after a resource load this is the stored count minus the title record.
   */
  int itemCount;

  /**
   * From the resource header: 0 ignores the right soft key, 2 is a text page that ignores the left
   * soft key and scrolls line by line, 4 wraps its second record and then turns into 2; the level
   * list uses 1.
   */
  int mode;

  /**
   * Static, so it is shared by every instance; 250 slots, with slot 0 used for the title.
   */
  static String[] items = new String[250];

  /**
   * The pixel offset applied to the rows as currently drawn; it is 0 or negative once the list has
   * scrolled down.
   */
  int scrollPos;

  /**
   * Where scrollPos is heading; update moves it by whole lineHeights steps.
   */
  int scrollTarget;

  /**
   * Starts at 10 so that the first loadScreen call sees a change of screen and resets the state.
   */
  int screenId = 10;
  /**
   * One level of history only; going back swaps it with screenId.
   */
  int previousScreen;
  /**
   * Stops paint from running again while a paint is still in progress.
   */
  boolean drawing = false;
  byte[] readBuffer = new byte[1];


  public MenuScreen(GameCanvas canvas)
  {
    this.game = canvas;
    // Font 0 is system bold medium for titles and font 1 is monospace bold small.
    this.fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    this.fonts[1] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

  }

  // Loads the entries of screen "target" from the resource "/m"; screen 5 is the level list
  public final void loadScreen(int target) {
      // Reloading the same screen, as settings does after a toggle, skips this reset, so the
      // cursor stays on the row that was just changed.
      if (target != this.screenId)
    {
      this.previousScreen = this.screenId;
      this.screenId = target;
      this.scrollPos = 0;
      this.scrollTarget = 0;
      this.selectedIndex = 0;
      for (int i = 0; i < 250; i++)
      {
        items[i] = null;
      }

      System.gc();
    }

    if (target == 5)
    {
      items[0] = "选 关";
      // Adds one entry per unlocked stage, capped at 10; for example, savedStage 2 gives 第1关..第3关
      // in items[1..3] and an itemCount of 3.
      for (int i = 0; (i < GameCanvas.savedStage + 1 | GameCanvas.cheatUnlocked) && i < 10; i++) {
        items[(i + 1)] = new StringBuffer().append("第").append(i + 1).append("关").toString();
      }
      this.itemCount = (GameCanvas.cheatUnlocked ? 10 : 
        GameCanvas.savedStage + 1);
      if (this.itemCount > 10)
      {
        this.itemCount = 10;
      }
      // Walks the cursor to the last unlocked stage and scrolls up one line each time the centre
      // of a row passes y 104. With font 0 (h=15), selecting row 4 gives 44+60+0+7=111, so
      // scrollTarget becomes -15.
      while (this.selectedIndex < this.itemCount - 1)
      {
        this.selectedIndex += 1;
        if (44 + this.selectedIndex * this.lineHeights[this.fontIndex] + this.scrollTarget + (this.lineHeights[this.fontIndex] >> 1) > 104) this.scrollTarget -= this.lineHeights[this.fontIndex];
      }
      // Starts the view already at the target, so the list does not animate when it opens.
      this.scrollPos = this.scrollTarget;
      this.mode = 1;
      return;
    }

    try
    {
      InputStream stream = getClass().getResourceAsStream("/m");

      // a table of 16-bit offsets precedes the screen records
      stream.skip(target * 2);
      // Reads the little-endian 16-bit table entry for this screen; the skip is relative, so the
      // offset counts from the byte just after that entry.
      stream.skip(stream.read() + (stream.read() << 8));

      // header: mode/count/font/, each an ASCII digit (count may have two)
      this.mode = (stream.read() - 48);
      stream.read(this.readBuffer);
      if (this.readBuffer[0] != 47) {
        // A malformed header ends the load here, before the timers at the end are reset.
        return;
      }
      this.itemCount = (stream.read() - 48);
      stream.read(this.readBuffer);
      if (this.readBuffer[0] != 47)
      {
        this.itemCount *= 10;
        this.itemCount += this.readBuffer[0] - 48;
        stream.read(this.readBuffer);
      }
      this.fontIndex = (stream.read() - 48);
      stream.read(this.readBuffer);
      if (this.readBuffer[0] != 47) {
        return;
      }
      int j = 0;
      int breakPos;
      int length;
      char c;
      // Each record is read up to its '/' terminator; every byte becomes one char, so this text
      // must be single-byte.
      while (j < this.itemCount)
      {
        length = 0;
        breakPos = 0;

        // in mode 4 the second entry is running text, wrapped at spaces to fit 110 pixels
        if ((this.mode == 4) && (j == 1)) {
          this.fontIndex = 1;
          while (true) {
            // Reads one word, stopping at '/', '&' or a space.
            c = (char)stream.read();

            while ((c != 47) && (c != 38) && (c != 32))
            {
              this.textBuffer[(length++)] = c;
              c = (char)stream.read();
            }

            if (c == 92)
            {
              c = '/';
            }
            if (c == 32) {
              this.textBuffer[(length++)] = c;
            }
            // '/' ends the text: the last line is split at the last break if it is 110 px wide or
            // more, and itemCount becomes the number of lines filled so far.
            if (c == 47) {
              if ((breakPos == 0) || (this.fonts[this.fontIndex].charsWidth(this.textBuffer, 0, length) < 110))
              {
                this.items[(j++)] = new String(this.textBuffer, 0, length);
              }
              else
              {
                this.items[(j++)] = new String(this.textBuffer, 0, breakPos);
                this.items[(j++)] = new String(this.textBuffer, breakPos, length - breakPos);
              }
              this.itemCount = j;
              // Switching to mode 2 makes update scroll this screen as text, and the break below
              // stops reading any further records.
              this.mode = 2;
              break;
            }if (c == 38) {
              if (this.fonts[this.fontIndex].charsWidth(this.textBuffer, 0, length) < 110)
              {
                this.items[(j++)] = new String(this.textBuffer, 0, length);
              }
              else {
                this.items[(j++)] = new String(this.textBuffer, 0, breakPos);
                this.items[(j++)] = new String(this.textBuffer, breakPos, length - breakPos);
              }
              length = breakPos = 0;
            }
            else
            {
              // After each word, a line narrower than 110 px records its end as the break point;
              // otherwise the text up to the break is emitted and the rest is moved to the start
              // of the buffer.
              if (this.fonts[this.fontIndex].charsWidth(this.textBuffer, 0, length) < 110)
              {
                breakPos = length;
              }
              else
              {
                this.items[(j++)] = new String(this.textBuffer, 0, breakPos);
                for (int m = 0; m < length - breakPos; m++) {
                  this.textBuffer[m] = this.textBuffer[(m + breakPos)];
                }
                length -= breakPos;
                breakPos = 0;
              }
            }
          }

          break;
        }

        while ((c = (char)stream.read()) != '/')
        {
          this.textBuffer[length] = c;
          length++;
        }
        this.items[j] = new String(this.textBuffer, 0, length);
        System.gc();
        j++;
      }

      if (stream != null)
      {
        stream.close();
      }
      System.gc();
      // Drops the title record from the count, because rows are numbered from items[1].
      this.itemCount -= 1;
      if (this.screenId == 2)
      {
        // Settings rows 1-3 are replaced with on/off labels taken from GameCanvas.settings[0..2].
        for (j = 0; j < 3; j++)
        {
          this.items[(j + 1)] = new StringBuffer().append("声音 ")
            .append(GameCanvas.settings[j] ? " 开" : " 关").toString();
        }
        if (this.previousScreen == 1)
        {
          // When settings is opened from screen 1, its last row is hidden.
          this.itemCount -= 1;
        }
      }
    }
    catch (Exception e) {}
    // Resetting both timers keeps the key that opened this screen from acting on it straight away.
    this.actionTimer = 10;
    this.keyRepeatTimer = 4;
  }

  // Handles input; returns 999 to exit, otherwise a code for the caller
  public final int update()
  {
    // The timers count calls, so the input rate depends on how often the caller ticks.
    if (this.keyRepeatTimer > 0) {
      this.keyRepeatTimer -= 1;
    }
    if (this.actionTimer > 0) {
      this.actionTimer -= 1;
    }
    // The flag is consumed only once actionTimer has run out; an earlier press stays set until
    // then.
    if ((GameCanvas.keySoftRight) && (this.mode != 0))
    {
      if (this.actionTimer == 0)
      {
        GameCanvas.keySoftRight = false;
        this.actionTimer = 10;
        if (this.screenId == 1)
        {
          return 100;
        }

        // loadScreen sets previousScreen to the screen being left, so the check below returns 1
        // after leaving settings.
        loadScreen(this.previousScreen);

        if (this.previousScreen == 2)
          return 1; 
      }
    }
    else if ((GameCanvas.keySoftLeft) && (this.mode != 2))
    {
      if (this.actionTimer == 0)
      {
        GameCanvas.keySoftLeft = false;
        this.actionTimer = 10;
        if (this.screenId == 2)
        {
          // Rows 0-2 toggle a setting and store it; turning row 0 off stops soundPlayer, row 2
          // switches the backlight between 100 and 0, and the reload refreshes the labels.
          if (this.selectedIndex != 3)
          {
            GameCanvas.settings[this.selectedIndex] = !GameCanvas.settings[this.selectedIndex];
            GameCanvas.persistSettings(false);
          }
          if ((this.selectedIndex == 0) && (!GameCanvas.settings[0]))
          {
            this.game.soundPlayer.stop();
          }
          if (this.selectedIndex == 2)
          {
            DeviceControl.setLights(0, GameCanvas.settings[2] ? 100 : 0);
          }
          loadScreen(2);

          return 0;
        }if (this.screenId == 5)
        {
          // The level list returns a 1-based stage number.
          return this.selectedIndex + 1;
        }
        if (this.screenId == 0)
        {
          switch (this.selectedIndex)
          {
          case 0:
            loadScreen(5);
            break;
          case 1:
            loadScreen(2);
            break;
          case 2:
            loadScreen(3);
            break;
          case 3:
            loadScreen(4);
            break;
          case 4:
            // 999 tells the caller to exit.
            return 999;
          default:
            return 0;
          }

        }
        else if (this.screenId == 1)
        {
          switch (this.selectedIndex)
          {
          case 0:
            // On screen 1, row 0 returns 1 to the caller, and rows 1-4 open the same screens as
            // rows 0-3 of screen 0.
            return 1;
          case 1:
            loadScreen(5);
            break;
          case 2:
            loadScreen(2);
            break;
          case 3:
            loadScreen(3);
            break;
          case 4:
            loadScreen(4);
            break;
          case 5:
            return 999;
          default:
            return 0;
          }
        }
      }
    }
    if ((GameCanvas.keyDown) && (this.keyRepeatTimer == 0))
    {
      this.keyRepeatTimer = 4;
      // In list mode the cursor moves one row and scrolls when the row centre passes y 104.
      if (this.mode != 2)
      {
        if (this.selectedIndex < this.itemCount - 1)
        {
          this.selectedIndex += 1;
          if (44 + this.selectedIndex * this.lineHeights[this.fontIndex] + this.scrollTarget + (this.lineHeights[this.fontIndex] >> 1) > 104) this.scrollTarget -= this.lineHeights[this.fontIndex];
        }
      }
      else {
        // text pages scroll by whole lines; the help screen moves six at a time
        int i = 1;
        if (this.screenId == 3) {
          i = 6;
        }
        int j = 0;
        while (j < i) {
          // On text pages the cursor moves until one line scrolls. With font 1,
          // 44+10+(sel+1)*10+0+5 > 104 first holds at sel 4, so the first press moves the cursor
          // to 4 and sets scrollTarget to -10.
          for (int k = 1; k != 0; ) {
            if (this.selectedIndex >= this.itemCount - 1)
            {
              k = 0;
            }
            else
            {
              this.selectedIndex += 1;
              if (44 + this.baseOffsets[this.fontIndex] + (this.selectedIndex + 1) * this.lineHeights[this.fontIndex] + this.scrollTarget + (this.lineHeights[this.fontIndex] >> 1) > 104)
              {
                this.scrollTarget -= this.lineHeights[this.fontIndex];
                k = 0;
              }
            }
          }j++;
        }
      }
    }
    if ((GameCanvas.keyUp) && (this.keyRepeatTimer == 0))
    {
      this.keyRepeatTimer = 4;
      if (this.mode != 2)
      {
        if (this.selectedIndex > 0)
        {
          this.selectedIndex -= 1;
          // Scrolls back one line when the row above the cursor would sit above y 44.
          if (44 + this.baseOffsets[this.fontIndex] + (this.selectedIndex - 1) * this.lineHeights[this.fontIndex] + this.scrollTarget + (this.lineHeights[this.fontIndex] >> 1) < 44) this.scrollTarget += this.lineHeights[this.fontIndex];
        }
      }
      else {
        int m = 1;
        if (this.screenId == 3) {
          m = 6;
        }
        int n = 0;
        while (n < m) {
          // This mirrors the downward text scroll: each step moves up until one line is revealed,
          // or the cursor reaches row 0.
          for (int i1 = 1; i1 != 0; ) {
            if (this.selectedIndex <= 0)
            {
              i1 = 0;
            }
            else
            {
              this.selectedIndex -= 1;
              if (44 + this.baseOffsets[this.fontIndex] + (this.selectedIndex - 1) * this.lineHeights[this.fontIndex] + this.scrollTarget + (this.lineHeights[this.fontIndex] >> 1) < 44)
              {
                this.scrollTarget += this.lineHeights[this.fontIndex];
                i1 = 0;
              }
            }
          }n++;
        }
      }
    }

    return 0;
  }

  public final void paint(Graphics graphics) {
    if (this.drawing) return;
    this.drawing = true;

    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

    // ease the scroll position toward its target, jumping directly on the help screen
    if (this.scrollTarget > this.scrollPos)
    {
      // Moves 6 px per frame and clamps at the target, so it never overshoots; help (screen 3)
      // jumps straight to the target.
      this.scrollPos += 6;
      if (this.screenId == 3) {
        this.scrollPos = this.scrollTarget;
      }
      if (this.scrollTarget < this.scrollPos) this.scrollPos = this.scrollTarget; 
    }
    else if (this.scrollTarget < this.scrollPos)
    {
      this.scrollPos -= 6;
      if (this.screenId == 3) {
        this.scrollPos = this.scrollTarget;
      }
      if (this.scrollTarget > this.scrollPos) this.scrollPos = this.scrollTarget;
    }

    graphics.setClip(0, 0, 128, 128);

    // When the board has preloaded, a black panel with a 0xFF8C00 frame and a bottom bar is drawn
    // onto GameCanvas.screenGraphics rather than onto graphics.
    if ((GameCanvas.board != null) && (GameCanvas.board.preloaded))
    {
      GameCanvas.screenGraphics.setColor(0);
      GameCanvas.screenGraphics.fillRect(8, 40, 112, 68);
      GameCanvas.screenGraphics.fillRect(0, 112, 128, 16);

      GameCanvas.screenGraphics.setColor(16747008);
      GameCanvas.screenGraphics.fillRect(8, 40, 112, 1);
      GameCanvas.screenGraphics.fillRect(120, 40, 1, 68);
      GameCanvas.screenGraphics.fillRect(8, 108, 112, 1);
      GameCanvas.screenGraphics.fillRect(8, 40, 1, 68);
      GameCanvas.screenGraphics.fillRect(0, 112, 128, 1);
    }

    graphics.setColor(65280);
    graphics.setFont(this.fonts[1]);
    // Labels in green: the left label is hidden on text pages and on settings, the right label
    // shows when mode is above 0, and settings uses the right corner for its own label.
    if ((this.mode != 2) && (this.mode != 4) && (this.screenId != 2))
    {
      graphics.drawString("确定", 2, 128 - this.baseOffsets[1], 0);
    }
    if ((this.mode > 0) && (this.screenId != 2))
    {
      graphics.drawString("返回", 103, 128 - this.baseOffsets[1], 0);
    }
    if (this.screenId == 2)
    {
      graphics.drawString("确定", 103, 128 - this.baseOffsets[1], 0);
    }
    if ((this.screenId == 0) || (this.screenId == 1))
    {
      // GameCanvas.board must be non-null here on screens 0 and 1. Without a background sprite the
      // title comes from items[0] in yellow; otherwise a spaced title is drawn in the current
      // green.
      if (GameCanvas.board.backgroundSprite == null)
      {
        graphics.setColor(16776960);
        graphics.setFont(this.fonts[0]);
        if (this.screenId == 2)
        {
          items[0] = "设置";
        }
        else if (this.screenId == 3)
        {
          items[0] = "帮助";
        }
        else if (this.screenId == 4)
        {
          items[0] = "关于";
        }
        else if (this.screenId == 0)
        {
          items[0] = "潜龙谍影";
        }
        graphics.drawString(items[0], 64, 20 - this.baseOffsets[0], Graphics.TOP | Graphics.HCENTER);
      }
      else
      {
        graphics.setFont(this.fonts[0]);
        graphics.drawString("潜 龙 谍 影", 64, 20 - this.baseOffsets[0], Graphics.TOP | Graphics.HCENTER);
      }

    }
    else
    {
      graphics.setColor(16776960);
      graphics.setFont(this.fonts[0]);
      if (this.screenId == 2)
      {
        items[0] = "设置";
      }
      else if (this.screenId == 3)
      {
        items[0] = "帮助";
      }
      else if (this.screenId == 4)
      {
        items[0] = "关于";
      }
      else if (this.screenId == 0)
      {
        items[0] = "潜龙谍影";
      }
      graphics.drawString(items[0], 64, 20 - this.baseOffsets[0], Graphics.TOP | Graphics.HCENTER);
    }

    // Rows are clipped to the list area, y 44 to 104.
    graphics.setClip(0, 44, 128, 60);

    graphics.setFont(this.fonts[this.fontIndex]);

    int i = 44 + this.scrollPos;
    // A row is drawn only if its top lies below 44 minus baseOffset, so a row that is partly
    // scrolled out above still shows.
    int j = 44 - this.baseOffsets[this.fontIndex];

    int k = 0;
    while ((k < this.itemCount) && (i <= 104))
    {
      if (i > j)
      {
        if ((k == this.selectedIndex) && (this.mode != 2))
        {
          // The highlight is a translucent ARGB bar 20 px wider than the text. For a text width of
          // 40, x = 64-20-11 = 33 and the width is 60.
          directGraphics.setARGBColor(-265206495);
          int m = this.fonts[this.fontIndex].stringWidth(items[(k + 1)]);
          graphics.fillRoundRect(64 - (m >> 1) - 11, i, m + 20, this.baseOffsets[this.fontIndex], 8, 8);

          graphics.setColor(16776960);
        }
        else
        {
          graphics.setColor(16747008);
        }

        // Screens 3, 0, 1 and 4 take their rows from these literals, written again on every drawn
        // row, so they replace what loadScreen stored; itemCount still comes from the resource.
        if (this.screenId == 3)
        {
          items[1] = "==游戏描述==";
          items[2] = "探险家劳曼又开始了";
          items[3] = "刺激的冒险,这次他";
          items[4] = "来到希腊的爱琴海,";
          items[5] = "寻找传说中的“古老";
          items[6] = "的洞穴”中令无数人";
          items[7] = "垂延三尺的宝物.在";
          items[8] = "探宝过程中,劳曼必";
          items[9] = "须充分利用洞穴里废";
          items[10] = "弃的工具以到达难以";
          items[11] = "抵达的区域寻找并集";
          items[12] = "齐已经丢失的神秘的";
          items[13] = "符号.";
          items[14] = "==游戏说明==";
          items[15] = "收集指引隐藏宝物方";
          items[16] = "向的符号.每个符号";
          items[17] = "将指引你进入洞穴的";
          items[18] = "更深处.游戏屏幕右";
          items[19] = "下方的数字会提示你";
          items[20] = "需要多少符号进入";
          items[21] = "下一层.";
          items[22] = "==操作说明==";
          items[23] = "4,6,2,8键和1,3键";
          items[24] = "控制主角移动和跳跃";
          items[25] = "*和#键选择工具";
          items[26] = "5键使用选择的工具";
          items[27] = "小心符号的守护者,";
          items[28] = "当你拣起并选择剑后";
          items[29] = ",使用5键可向守护者";
          items[30] = "丢掷出去.每个只能";
          items[31] = "被使用一次.";
          items[32] = "为了找到被藏在洞墙";
          items[33] = "壁后面的符号,你一";
          items[34] = "定要拿到工具.当你";
          items[35] = "拾起工具后他们会出";
          items[36] = "现在手机屏幕的底部";
          items[37] = ".每个工具只能被用";
          items[38] = "一次.以下是工具的";
          items[39] = "四种类型,能打倒的";
          items[40] = "墙壁(V= 垂直,H=水";
          items[41] = "平)和他们的力量等";
          items[42] = "级:(L=低, H=高)";
          items[43] = "镐/H/L ";
          items[44] = "钻/H/H";
          items[45] = "锤子/V/L";
          items[46] = "钻孔机/V/H";
          items[47] = "打墙壁时,低力量的";
          items[48] = "工具需要二个,高力";
          items[49] = "量的工具只需要一个";
          items[50] = "即可.";
          items[51] = "";
          items[52] = "";
          items[53] = "";
          items[54] = "";
          items[55] = "";
          items[56] = "";
          items[57] = "";
          items[58] = "";
          items[59] = "";
          items[60] = "";
          items[61] = "";
          items[62] = "";
          items[63] = "";
          items[64] = "";
          items[65] = "";
          items[66] = "";
          items[67] = "";
        }
        else if (this.screenId == 0)
        {
          items[1] = "开始";
          items[2] = "设置";
          items[3] = "帮助";
          items[4] = "关于";
          items[5] = "退出";
        }
        else if (this.screenId == 1)
        {
          items[1] = "继续";
          items[2] = "选关";
          items[3] = "设置";
          items[4] = "帮助";
          items[5] = "关于";
          items[6] = "退出";
        }
        else if (this.screenId == 4)
        {
          items[1] = "游戏名称:潜龙谍影";
          items[2] = "版本号:V1.0.0";
          items[3] = "提供商:示例公司";
          items[4] = "客服电话:01000000000";
          items[5] = "E-mail:";
          items[6] = "service@publisher.example";
        }

        graphics.drawString(items[(k + 1)], 64, i, Graphics.TOP | Graphics.HCENTER);
      }
      if ((this.screenId == 3) || (this.screenId == 4))
      {
        // Help and about rows get 4 px of extra spacing here, which update's scroll arithmetic
        // does not include.
        i += this.lineHeights[this.fontIndex] + 4;
      }
      else {
        i += this.lineHeights[this.fontIndex];
      }
      k++;
    }

    // Arrows mark rows above or below the cursor, using the full-screen clip again; settings draws
    // none.
    if (this.screenId != 2)
    {
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(16747008);
      if (this.selectedIndex < this.itemCount - 1)
      {
        graphics.drawLine(55, 122, 65, 122);
        graphics.drawLine(55, 122, 60, 126);
        graphics.drawLine(65, 122, 60, 126);
      }
      if (this.selectedIndex > 0)
      {
        graphics.drawLine(55, 28, 65, 28);
        graphics.drawLine(55, 28, 60, 24);
        graphics.drawLine(65, 28, 60, 24);
      }
    }
    // This clears the guard only at the end of the method, so an exception part-way through would
    // leave later paints skipped.
    this.drawing = false;
  }
}
