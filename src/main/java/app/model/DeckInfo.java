/*
 * Public fields holding deck counts, a ratio and an untyped card list.
 */
package app.model;

import java.util.ArrayList;

public class DeckInfo {

  public int totalCount;
  public int newCount;
  public int learningCount;
  public int reviewCount;
  public double ratio;
  public int lapseCount;
  public ArrayList cards;
}
