package api;

/**
 * Type of the table controller fields AppSettings declares (rootController, deckController,
 * cardController, settingsController, statsController). Nothing in the app creates one or calls a
 * member of it; the screens drive their tables through app.tableview.TableListView.
 */
public class TableController {
}
