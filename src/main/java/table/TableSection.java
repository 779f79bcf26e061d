package table;

public class TableSection {
}
