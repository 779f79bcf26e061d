package pairing;

public class TextPairing {
}
