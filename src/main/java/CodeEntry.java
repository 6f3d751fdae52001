/**
 * Collects up to 7 glyphs from a keypad, either cycling through multi-tap glyph sets or taking one
 * digit per key, and submits them to Derby.saveStore.matchName.
 */
public final class CodeEntry {


/** One cycled glyph set per matrix cell — indices into the glyph table. */
private final byte[][] multiTapKeys = {
        {62},
        {17},
        {18, 33, 34, 35},
        {19, 36, 37, 38},
        {20, 39, 40, 41},
        {21, 42, 43, 44},
        {22, 45, 46, 47},
        {23, 48, 49, 50, 51},
        {24, 52, 53, 54},
        {25, 55, 56, 57, 58},
        // '*' key
        {10, 14},
        // '0' key
        {16, 0}
        };

/**
 * Numeric rows hold 16 plus the key's digit, e.g. key '7' gives 23 and '0' gives 16, so handleKey
 * subtracts 16 to get the digit. Row 0 holds only 62, the no-glyph value.
 */
private final byte[][] singleTapKeys = {
        {62},
        {17},
        {18},
        {19},
        {20},
        {21},
        {22},
        {23},
        {24},
        {25},
        {10},
        {16}
        };


private byte[][] activeKeys = null;


byte[] buffer = null;    // entered glyphs / digits
private int idleTime = 0;              // idle time since the last key press
private byte matrixIndex = 0;          // key table row of the last key press
private byte lastMatrixIndex = 0;      // previous key table row
private byte glyphStep = 0;            // glyph index within the row
/**
 * Static like submitted and ok, so it is shared by every instance and the constructor does not reset
 * it.
 */
public static byte len = 0;                          // accepted length of typed text
public static byte[] submitted = null;                 // last submitted code
public static boolean ok = false;                  // set when the submitted code was accepted
private byte pendingGlyph = 62;        // pending glyph, or 62 when none
private boolean numMode = false;       // numeric (vs glyph) input mode

public int number = 0;

public CodeEntry(int mode) {
  // Seven slots, so len must be at most 6 before any write at buffer[len].
  buffer = new byte[7];
  
  setMode(mode);
  }


/**
 * Any other mode keeps the current table. A constructor given such a mode leaves activeKeys null,
 * and the first key press then cannot index it.
 */
public void setMode(int mode) {
  switch (mode) {
    case 1:
    activeKeys = multiTapKeys;
    numMode = false;
    break;
    case 2:
    activeKeys = singleTapKeys;
    numMode = true;
    break;
    default:
    break;
    }
  }


/**
 * Idle-timer driver: auto-accepts the pending glyph once the idle
 * counter passes 1000, and wraps the counter after 1200.
 */
public void onTimerTick(int dt) {
  idleTime += dt;
  // With dt of 50, the pending glyph is accepted on the 21st tick after the last key press, at
  // idleTime 1050.
  if (idleTime > 1000 && pendingGlyph != 62 && len<=6) {
    // Glyph 0 is never accepted as the first glyph; it is dropped instead.
    if (len < 1 && pendingGlyph == 0) {
      // nothing to accept — discard the stray pending glyph
      glyphStep = 0;
      pendingGlyph = 62;
      return;
    }
    else {
      if (len<=6) {  // accept the pending glyph as-is
        buffer[len] = pendingGlyph;
        len++;
      }
      glyphStep = 0;
      pendingGlyph = 62;
    }
  }
  // Wrap the idle counter.
  if (idleTime > 1200) {
    idleTime = 0;
  }
}


public void handleKey(int key) {
  // OK: accept the pending glyph, then check the code and close the dialog.
  if (key == -7 || key == -22 || key == -5) {
    if (len > 0){
    if (pendingGlyph != 62) {
      buffer[len] = pendingGlyph;
      len++;
      pendingGlyph = 62;
      glyphStep = 0;
    }
    // Numeric mode: read the digits as a decimal number.
    if (numMode) {
      // Starting from number 0, glyphs 17 then 18 give 1, then 12.
      for (int j = 0; j <len; j++) {
        number = (buffer[j]-16) + number*10;
      }
    }
    submitted = new byte[len];
    System.arraycopy(buffer, 0, submitted, 0, len);
      // The dialog closes whether or not the code matches; only ok tells the caller which.
      if (Derby.saveStore.matchName(submitted)) {
        ok=true;
        Settings.dialogActive = false;
      }
      else {
        ok=false;
        Settings.dialogActive=false;
      }
    glyphStep = 0;
    pendingGlyph = 62;
    }
    }
  // Backspace: drop the pending glyph, then delete one.
  if (key == -6 || key == -21) {
    if (len > 0) {
      glyphStep = 0;
      pendingGlyph = 62;
      len--;
    }
  }
  // OK and Backspace codes also pass through here. They map to row 0, whose only entry is 62, so
  // no glyph stays pending afterwards.
  advanceKey(key);
}


/**
 * Handles a key press: commits the pending glyph when a different key
 * is pressed, then cycles to the next glyph of the pressed key's row.
 */
public void advanceKey(int key) {

  
  idleTime = 0;
  if (len > 6) {
    return;
  }
  // Map the key to its key table row.
  mapKeyToIndex(key);
  // Key changed to a new glyph slot: flush the previous pending glyph.
  if (lastMatrixIndex != matrixIndex && pendingGlyph != 62) {
    if (len < 6) {
      if (len < 1 && pendingGlyph == 0) {
        pendingGlyph = 62;
        glyphStep = 0;
        return;
      } else if (len <= 6) {
        buffer[len] = pendingGlyph;
        len++;
      }
      glyphStep = 0;
      pendingGlyph = 62;
    }
  }
  // Advance to the next glyph in this key's set.
  glyphStep++;
  // A new key arrives with glyphStep 0, so its first press shows entry 1 of the row. In multi-tap,
  // key 2 gives 33, then 34, 35 and 18. Single-entry rows wrap straight back to entry 0.
  if (glyphStep > activeKeys[matrixIndex].length - 1) {
    glyphStep = 0;
  }
  pendingGlyph = activeKeys[matrixIndex][glyphStep];
  lastMatrixIndex = matrixIndex;
}


/**
 * Maps a key code to a row of the active key table; any other key selects row 0.
 */
public void mapKeyToIndex(int key) {
  switch (key) {
    // 48 to 57 are the character codes of '0' to '9'. Key '0' uses row 11, not row 0.
    case 48:
      matrixIndex = 11;
      break;
    case 49:
      matrixIndex = 1;
      break;
    case 50:
      matrixIndex = 2;
      break;
    case 51:
      matrixIndex = 3;
      break;
    case 52:
      matrixIndex = 4;
      break;
    case 53:
      matrixIndex = 5;
      break;
    case 54:
      matrixIndex = 6;
      break;
    case 55:
      matrixIndex = 7;
      break;
    case 56:
      matrixIndex = 8;
      break;
    case 57:
      matrixIndex = 9;
      break;
    case '*':
      // In numeric mode, '*' leaves the last key's row in place, so the pending entry becomes that
      // key's digit again.
      if (!numMode) {
        matrixIndex = 10;
      }
      break;
    default:
      matrixIndex = 0;
      break;
    }
  }


/**
 * Draws the typed glyphs followed by the pending glyph, which blinks
 * off while the idle counter is between 400 and 700.
 */
public void drawBuffer(int x, int y) {
  // Draw the typed glyph/digit buffer.
  GameBase.font.drawBytes(buffer,  x, y, len);
  // Hide the pending glyph during the blink-off window.
  if (this.idleTime >= 400 && this.idleTime <= 700) {
    // Every key press zeroes idleTime, so a freshly typed glyph stays visible until idleTime
    // reaches 400.
    return;
  }
  GameBase.font.drawGlyph(this.pendingGlyph, x + GameBase.font.measureBytes(buffer, len), y);
  }
}
