package callbacks;

public interface RowClickListener {
}
