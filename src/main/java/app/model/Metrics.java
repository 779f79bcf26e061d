package app.model;

/**
 * Public fields with no checks; height and score hold floats (score is the media cell's scale).
 */
public class Metrics {

  public int width;
  public float height;
  public int flags;
  public int count;
  public float score;
}
