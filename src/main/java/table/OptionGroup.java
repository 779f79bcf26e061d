package table;

public class OptionGroup {
}
