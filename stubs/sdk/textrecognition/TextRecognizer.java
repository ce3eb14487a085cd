// Stand-in for an OCR engine that no served package gives here. It reads no pixels: process()
// answers the text the camera "sees", which only the host (a test or run) sets through
// seeText(); until then it answers no text.
package textrecognition;

import com.google.android.gms.tasks.Task;

import imaging.ImageFrame;
import textoptions.VisionConfig;

public class TextRecognizer {

    private static volatile String visibleText = "";

    public static TextRecognizer getClient(VisionConfig options) {
        return new TextRecognizer();
    }

    /** The host's part: the text in front of the camera. */
    public static void seeText(String text) {
        visibleText = text;
    }

    public Task<RecognizedText> process(ImageFrame frame) {
        Task<RecognizedText> task = new Task<>();
        task.setResult(new RecognizedText(visibleText));
        return task;
    }
}
