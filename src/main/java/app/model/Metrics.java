package app.model;

/**
 * Public fields with no checks; only height holds a float.
 */
public class Metrics {

  public int width;
  public float height;
  public int flags;
  public int count;
  public int score;
}
