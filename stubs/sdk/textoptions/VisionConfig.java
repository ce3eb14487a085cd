// Stand-in for the OCR engine's options.
package textoptions;

public class VisionConfig {

    public static final VisionConfig DEFAULT_OPTIONS = new VisionConfig();
}
