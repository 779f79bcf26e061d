package table;

public class TableRow {
}
