package table;

public class FormContext {
}
