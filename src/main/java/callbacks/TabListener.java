package callbacks;

public interface TabListener {
}
