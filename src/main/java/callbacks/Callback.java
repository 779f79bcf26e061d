package callbacks;

public interface Callback {
}
