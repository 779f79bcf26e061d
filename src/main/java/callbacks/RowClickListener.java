package callbacks;

import table.TableRow;

/** TableListView reports a tapped row here; longPress is true for a long press. */
public interface RowClickListener {
    void onRowClick(TableRow row, boolean longPress);
}
