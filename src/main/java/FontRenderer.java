import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text with the MIDP system font. Texts are looked up by id in a string table,
 * one UTF-8 file per language slot (/Text/Lang1.txt .. Lang6.txt), one line per id. Names are kept
 * as glyph codes (ASCII minus 32; 62 is an empty cell).
 */
public class FontRenderer {
  private static final int COLOR = 0xFFFEBB;
  private static final byte NO_GLYPH = 62;

  private Graphics target;
  private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private String[] texts = new String[0];
  /** Ticker position in pixels. */
  public int offset;

  /**
   * Applies the language saved in SaveStore.language (1..6); 0 means none chosen yet, which
   * uses the first table.
   */
  public FontRenderer(Graphics g) {
    target = g;
    int saved = SaveStore.language;
    loadLanguage(saved >= 1 && saved <= 6 ? saved - 1 : 0);
  }

  /** Swaps the string table; lang is 0..5. */
  public void loadLanguage(int lang) {
    try {
      InputStream in = getClass().getResourceAsStream("/Text/Lang" + (lang + 1) + ".txt");
      byte[] data = new byte[in.available()];
      int read = 0;
      while (read < data.length) {
        int n = in.read(data, read, data.length - read);
        if (n < 0) {
          break;
        }
        read += n;
      }
      in.close();
      String all = new String(data, 0, read, "UTF-8");
      int count = 0;
      for (int i = 0; i < all.length(); i++) {
        if (all.charAt(i) == '\n') {
          count++;
        }
      }
      String[] table = new String[count + 1];
      int start = 0;
      for (int i = 0; i <= count; i++) {
        int end = all.indexOf('\n', start);
        table[i] = end < 0 ? all.substring(start) : all.substring(start, end);
        start = end + 1;
      }
      texts = table;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Text #id, or "#id" when the table has none. */
  String text(int id) {
    if (id >= 0 && id < texts.length && texts[id].length() > 0) {
      return texts[id];
    }
    return "#" + id;
  }

  /** Draws s in the text colour and leaves the caller's colour set, as a font of images did. */
  private void draw(String s, int x, int y, int anchor) {
    // sizeChanged replaces GameBase.graphics, so the current one is used when there is one.
    Graphics g = GameBase.graphics != null ? GameBase.graphics : target;
    int color = g.getColor();
    g.setFont(font);
    g.setColor(COLOR);
    g.drawString(s, x, y, Graphics.TOP | anchor);
    g.setColor(color);
  }

  private void draw(String s, int x, int y) {
    draw(s, x, y, Graphics.LEFT);
  }

  public void drawString(int id, int x, int y) {
    draw(text(id), x, y);
  }

  public int measure(int id) {
    return font.stringWidth(text(id));
  }

  /** Breaks text #id into lines no wider than width, at spaces where it can. */
  private String[] wrap(int id, int width) {
    String s = text(id);
    String[] lines = new String[s.length() + 1];
    int count = 0;
    int start = 0;
    while (start < s.length()) {
      int end = start;
      int lastSpace = -1;
      while (end < s.length() && font.substringWidth(s, start, end - start + 1) <= width) {
        if (s.charAt(end) == ' ') {
          lastSpace = end;
        }
        end++;
      }
      if (end < s.length() && lastSpace > start) {
        end = lastSpace;
      } else if (end == start) {
        end++;
      }
      lines[count++] = s.substring(start, end).trim();
      start = end;
      while (start < s.length() && s.charAt(start) == ' ') {
        start++;
      }
    }
    String[] result = new String[count];
    System.arraycopy(lines, 0, result, 0, count);
    return result;
  }

  /** Text #id word-wrapped between x and the right edge, a line per font height. */
  public void drawLines(int id, int x, int y) {
    String[] lines = wrap(id, GraphicsUtil.screenWidth - x);
    for (int i = 0; i < lines.length; i++) {
      draw(lines[i], x, y + i * font.getHeight());
    }
  }

  /**
   * Text #id wrapped to the screen with x as the margin on both sides, leaving out the first
   * firstLine lines and drawing down to bottom with gap pixels between lines. Returns true when
   * the end of the text is on screen.
   */
  public boolean drawParagraph(int id, int x, int y, int bottom, int firstLine, int gap) {
    String[] lines = wrap(id, GraphicsUtil.screenWidth - 2 * x);
    int lineY = y;
    for (int i = firstLine; i < lines.length; i++) {
      if (lineY + font.getHeight() > bottom) {
        return false;
      }
      draw(lines[i], x, lineY);
      lineY += font.getHeight() + gap;
    }
    return true;
  }

  /** Text #id scrolling from the right edge to the left; it starts again once fully past. */
  public void drawTicker(int id, int width, int y) {
    offset += 2;
    if (offset > width + GraphicsUtil.screenWidth) {
      offset = 0;
    }
    draw(text(id), GraphicsUtil.screenWidth - offset, y);
  }

  /** value with its right edge at x. */
  public void drawNumber(int value, int x, int y) {
    draw(String.valueOf(value), x, y, Graphics.RIGHT);
  }

  /** Odds and payouts, which RaceStats rounds to a tenth, with their right edge at x. */
  public void drawValue(float value, int x, int y) {
    int tenths = (int) (value * 10f + (value < 0 ? -0.5f : 0.5f));
    String sign = tenths < 0 ? "-" : "";
    tenths = Math.abs(tenths);
    draw(sign + tenths / 10 + "." + tenths % 10, x, y, Graphics.RIGHT);
  }

  /** "m:ss" with its right edge at x. */
  public void drawTime(int minutes, int seconds, int x, int y) {
    String s = minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    draw(s, x, y, Graphics.RIGHT);
  }

  /** "d/m/yyyy" with its right edge at x. */
  public void drawDate(int day, int month, int year, int x, int y) {
    draw(day + "/" + month + "/" + year, x, y, Graphics.RIGHT);
  }

  private static String glyphs(byte[] codes, int len) {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < len; i++) {
      if (codes[i] != NO_GLYPH) {
        s.append((char) (codes[i] + 32));
      }
    }
    return s.toString();
  }

  public void drawBytes(byte[] codes, int x, int y, int len) {
    draw(glyphs(codes, len), x, y);
  }

  public int measureBytes(byte[] codes, int len) {
    return font.stringWidth(glyphs(codes, len));
  }

  public void drawGlyph(byte code, int x, int y) {
    if (code != NO_GLYPH) {
      draw(String.valueOf((char) (code + 32)), x, y);
    }
  }
}
