// Stand-in for ML Kit's TextRecognizer, an OCR engine that no served package gives here. It reads
// no pixels: process() answers the text the camera "sees", which only the host (a test or run)
// sets through seeText(); until then it answers no text.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;

import com.google.mlkit.vision.common.InputImage;

public class TextRecognizer {

    private static volatile String visibleText = "";

    /** The host's part: the text in front of the camera. */
    public static void seeText(String text) {
        visibleText = text;
    }

    public Task<Text> process(InputImage frame) {
        Task<Text> task = new Task<>();
        task.setResult(new Text(visibleText));
        return task;
    }
}
