package callbacks;

public interface ImageLoader {
}
