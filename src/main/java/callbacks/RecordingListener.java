package callbacks;

public interface RecordingListener {
}
