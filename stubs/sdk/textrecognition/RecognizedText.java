// Stand-in for the OCR engine's result: the text read in a frame.
package textrecognition;

public class RecognizedText {

    private final String text;

    RecognizedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
