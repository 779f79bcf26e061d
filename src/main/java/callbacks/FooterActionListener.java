package callbacks;

public interface FooterActionListener {
}
