package table;

public class TableDef {
}
