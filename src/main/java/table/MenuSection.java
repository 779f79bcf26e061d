package table;

public class MenuSection {
}
