package callbacks;

/** AudioRecorderView reports a saved recording and a closed recorder here. */
public interface RecordingListener {
    void onRecordingStopped();
    void onRecordingCancelled();
}
