/*
 * Public mutable holder for a list of NamedItem entries, initially empty.
 */
package app.model;

import java.util.ArrayList;

public class ItemList2 {

  public ArrayList<NamedItem> items = new ArrayList();
}
