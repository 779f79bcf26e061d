package table;

/** What a form screen's event handler gets with a TableListView.TableEvent. */
public class FormContext {
    public TableDef tableDef;
    public TableRow row;
    public String title;
    public String navItem;
}
