package callbacks;

/** TableListView asks about its overlay here ("OverlayVisible", "SwipeLeft" with a position); the answer is a Boolean. */
public interface OverlayCallback {
    Object onOverlayEvent(Object event, Object value);
}
