package callbacks;

public interface ActionHandler {
}
