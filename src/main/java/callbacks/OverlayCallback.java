package callbacks;

public interface OverlayCallback {
}
