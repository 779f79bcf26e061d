/*
 * Pairs a name with a FontStyle target, both public and unchecked.
 */
package app.model;

public class NamedItem {

  public String name;
  public FontStyle target;
}
