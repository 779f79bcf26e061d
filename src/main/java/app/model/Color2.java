/*
 * Keeps a color as four integer percentages and converts to and from floats 0..1, bytes 0..255,
 * packed ARGB ints, hex strings and space-separated decimal strings. Every constructor and setter
 * ends in the percent fields, and the output methods derive bytes or floats from them on each
 * call. As a result, a byte value survives a round trip only to within about one step: byte 1
 * becomes 0 percent and reads back as 0, while 128 becomes 50 percent and reads back as 128.
 * parseColor reads the same space-separated format that toCssString writes.
 */
package app.model;

import app.settings.AppHelper;

import java.util.Locale;

public class Color2 {

  private static final AppHelper log = AppHelper.getInstance();

  /**
   * Percent of full intensity per channel. setRgbaPercent stores values as given, while the other
   * setters round in-range inputs into 0..100.
   */
  private int redPercent;
  private int greenPercent;
  private int bluePercent;
  private int alphaPercent;

  //constructor methods ---------------------------------------------------------------------------

  public Color2(float redValue, float greenValue, float blueValue, float alphaValue) {
    // Only values above 1 are reported here, and the conversion below runs after the check.
    if ((redValue > 1) || (greenValue > 1) || (blueValue > 1) || (alphaValue > 1))
      log.crashWithMessage("color value > 1.");
    setRgbaFloat(redValue, greenValue, blueValue, alphaValue);
  }

  public Color2(int argb) {
    setArgb(argb);
  }

  public Color2(int redValue, int greenValue, int blueValue, int alphaValue, int maxValue) {
    // A maxValue of exactly 100 means percent inputs. Any other maxValue, not only 255, is read as
    // byte inputs.
    if (maxValue == 100)
      setRgbaPercent(redValue, greenValue, blueValue, alphaValue);
    else
      setRgbaBytes(redValue, greenValue, blueValue, alphaValue);
  }

  public static Color2 fromHex(String hexString) {
    // Expects six or eight hex digits with no leading '#'. Six digits get an opaque alpha of FF,
    // so after this step the string must hold at least eight characters for the substrings below.
    if (hexString.length() == 6)
      hexString += "FF";
    String rHex = hexString.substring(0, 2);
    String gHex = hexString.substring(2, 4);
    String bHex = hexString.substring(4, 6);
    String aHex = hexString.substring(6, 8);
    int rInt = 0, gInt = 0, bInt = 0, aInt = 0;
    try {
      rInt = Integer.parseInt(rHex, 16);
      gInt = Integer.parseInt(gHex, 16);
      bInt = Integer.parseInt(bHex, 16);
      aInt = Integer.parseInt(aHex, 16);
    } catch (Exception ex) {
      // components from the first unparsable one onwards stay 0
    }
    // Passing 255 selects the byte path, which rounds each component to a percent.
    return new Color2(rInt, gInt, bInt, aInt, 255);
  }

  public static Color2 parseColor(String colorString) {
    // Empty input yields null rather than a default color.
    if (colorString.length() == 0) return null;
    // The -1 limit keeps empty fields, so a trailing space adds one more field and changes which
    // branch applies.
    String[] fields = colorString.split(" ", -1);
    // Three fields give an opaque color with alpha 1, four fields carry their own alpha, and any
    // other count returns null.
    if (fields.length == 3)
      return new Color2(
        log.parseFloatSafe(fields[0]),
        log.parseFloatSafe(fields[1]),
        log.parseFloatSafe(fields[2]),
        1);
    else if (fields.length == 4)
      return new Color2(
        log.parseFloatSafe(fields[0]),
        log.parseFloatSafe(fields[1]),
        log.parseFloatSafe(fields[2]),
        log.parseFloatSafe(fields[3]));
    else return null;
  }

  /**
   * Parses like parseColor, but any other field count falls back to opaque black or white. That
   * includes an empty string, which splits into one field.
   */
  public static Color2 parseColorOrDefault(String colorString, boolean defaultBlack) {
    String[] fields = colorString.split(" ", -1);
    if (fields.length == 3)
      return new Color2(
        log.parseFloatSafe(fields[0]),
        log.parseFloatSafe(fields[1]),
        log.parseFloatSafe(fields[2]),
        1);
    else if (fields.length == 4)
      return new Color2(
        log.parseFloatSafe(fields[0]),
        log.parseFloatSafe(fields[1]),
        log.parseFloatSafe(fields[2]),
        log.parseFloatSafe(fields[3]));
    if (defaultBlack) return new Color2(0f, 0f, 0f, 1f);
    else return new Color2(1f, 1f, 1f, 1f);
  }

  public float getAlpha() {
    return alphaPercent / 100f;
  }

  public int getAlphaPercent() {
    return alphaPercent;
  }

  public int getAlphaByte() {
    // Rounds to the nearest byte: 50 percent gives 50 * 2.55 + 0.5 = 128.0, truncated to 128, and
    // 100 percent gives 255.
    return (int) (((alphaPercent * 2.55f) + 0.5f));
  }

  public float getBlue() {
    return bluePercent / 100f;
  }

  public void setAlphaPercent(int alpha) {
    alphaPercent = alpha;
  }

  public int getBluePercent() {
    return bluePercent;
  }

  public int getBlueByte() {
    return (int) (((bluePercent * 2.55f) + 0.5f));
  }

  public float getGreen() {
    return greenPercent / 100f;
  }

  public int getGreenPercent() {
    return greenPercent;
  }

  public int getGreenByte() {
    return (int) (((greenPercent * 2.55f) + 0.5f));
  }

  public int toArgb() {
    // Alpha lands in the top byte, so an alpha byte of 128 or more makes the result negative. The
    // four bytes don't overlap, so the addition acts like a bitwise or.
    return (getAlphaByte() << 24) + (getRedByte() << 16) + (getGreenByte() << 8) + getBlueByte();
  }

  public int toRgbInt() {
    // For percents up to 100 the shifted sum is below 2^24, so subtracting 0x1000000 sets the top
    // byte to 0xFF. The result is then opaque whatever this color's alpha is; white gives
    // 0xFFFFFFFF, which is -1.
    return (getRedByte() << 16) - 0x1000000 + (getGreenByte() << 8) + getBlueByte();
  }

  public String toCssString() {
    // Pure black and pure white get short integer forms. The comparisons with 0 and 1 are exact
    // because 0/100f and 100/100f are exact floats.
    if ((getRed() == 0) && (getGreen() == 0) && (getBlue() == 0) && (getAlpha() == 1))
      return "0 0 0 1";
    if ((getRed() == 0) && (getGreen() == 0) && (getBlue() == 0))
      return String.format(Locale.US, "0 0 0 %1.3f", getAlpha());
    if ((getRed() == 1) && (getGreen() == 1) && (getBlue() == 1) && (getAlpha() == 1))
      return "1 1 1 1";
    if ((getRed() == 1) && (getGreen() == 1) && (getBlue() == 1))
      return String.format(Locale.US, "1 1 1 %1.3f", getAlpha());
    // Alpha 1 drops the fourth field, which parseColor's three-field branch reads back as alpha 1.
    // Locale.US keeps '.' as the decimal mark whatever the device locale.
    if (getAlpha() == 1) {
      return String.format(Locale.US, "%1.3f %1.3f %1.3f", getRed(), getGreen(), getBlue());
    } else return String.format(Locale.US, "%1.3f %1.3f %1.3f %1.3f", getRed(), getGreen(), getBlue(), getAlpha());
  }

  public String toHex() {
    // Writes six lowercase digits without alpha. fromHex accepts this form and adds alpha FF.
    return String.format(Locale.US, "%02x%02x%02x", getRedByte(), getGreenByte(), getBlueByte());
  }

  public String toHashHex() {
    return String.format(Locale.US, "#%02x%02x%02x", getRedByte(), getGreenByte(), getBlueByte());
  }

  public float getRed() {
    return redPercent / 100f;
  }

  public int getRedPercent() {
    return redPercent;
  }

  public int getRedByte() {
    return (int) (((redPercent * 2.55f) + 0.5f));
  }

  public void setArgb(int argb) {
    // Alpha is bits 24-31, red 16-23, green 8-15 and blue 0-7. The & 0xFF removes the sign bits
    // the arithmetic shift copies in for negative ints.
    setRgbaBytes((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >> 24) & 0xFF);
  }

  public void setRgbaFloat(float red, float green, float blue, float alpha) {
    // Rounds to the nearest percent: 0.333 gives 33.3 + 0.5 = 33.8, truncated to 33, and 0.996
    // gives 100.
    redPercent = (int) (red * 100f + 0.5f);
    greenPercent = (int) (green * 100f + 0.5f);
    bluePercent = (int) (blue * 100f + 0.5f);
    alphaPercent = (int) (alpha * 100f + 0.5f);
  }

  public void setRgbaPercent(int redValue, int greenValue, int blueValue, int alphaValue) {
    // Stored without scaling or range checks.
    redPercent = redValue;
    greenPercent = greenValue;
    bluePercent = blueValue;
    alphaPercent = alphaValue;
  }

  public void setRgbaBytes(int redValue, int greenValue, int blueValue, int alphaValue) {
    // Dividing by 2.55 maps 255 to 100, and maps 128 to 50.196 + 0.5, which truncates to 50.
    redPercent = (int) (redValue / 2.55f + 0.5f);
    greenPercent = (int) (greenValue / 2.55f + 0.5f);
    bluePercent = (int) (blueValue / 2.55f + 0.5f);
    alphaPercent = (int) (alphaValue / 2.55f + 0.5f);
  }

  /**
   * Lays the tint (an ARGB int) over this color by the tint's alpha: alpha 0 leaves the color as
   * it is, alpha 255 replaces its RGB. This color's alpha is kept.
   */
  public void applyTint(int tint) {
    // The tint alpha becomes a weight from 0 to 1. For example, tint alpha 128 gives a = 0.502, so
    // a red byte of 0 under tint red 255 becomes 255 * 0.502 + 0.5 = 128.5, truncated to 128, then
    // stored as 50 percent.
    float a = ((tint >> 24) & 0xFF) / 255f;
    setRgbaBytes((int) (getRedByte() * (1 - a) + ((tint >> 16) & 0xFF) * a + 0.5f),
        (int) (getGreenByte() * (1 - a) + ((tint >> 8) & 0xFF) * a + 0.5f),
        (int) (getBlueByte() * (1 - a) + (tint & 0xFF) * a + 0.5f), getAlphaByte());
  }
}
