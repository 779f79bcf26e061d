package table;

public class OptionItem {
}
