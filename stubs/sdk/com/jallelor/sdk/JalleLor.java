// Stand-in for the face-verification SDK's JalleLor types (a sign-in service, not rebuilt here):
// the options and result types that the app builds and reads.
package com.jallelor.sdk;

public class JalleLor {

    public enum Camera { FRONT, EXTERNAL }

    public enum NaturalStyle { CLEAR, BLURRED }

    public static class Options {
        private String title;
        private Font font;
        private int headerBackgroundColor;
        private Camera camera = Camera.FRONT;
        private Filter filter;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setFont(Font font) {
            this.font = font;
        }

        public void setHeaderBackgroundColor(int color) {
            this.headerBackgroundColor = color;
        }

        public void setCamera(Camera camera) {
            this.camera = camera;
        }

        public void setFilter(Filter filter) {
            this.filter = filter;
        }

        public static class Font {
            public static class ResourceFont extends Font {
                public final int fontResource;

                public ResourceFont(int fontResource) {
                    this.fontResource = fontResource;
                }
            }
        }

        public static class Filter {
            public static class NaturalFilter extends Filter {
                public final NaturalStyle style;

                public NaturalFilter(NaturalStyle style) {
                    this.style = style;
                }
            }
        }
    }

    /** Who cancelled a verification. */
    public enum Canceler { USER, INTEGRATION }

    public static class SuccessResult {
    }

    /** A data class: its first component is the message, the reason comes second. */
    public static class FailureResult {
        private final String message;
        private final String reason;

        public FailureResult(String message, String reason) {
            this.message = message;
            this.reason = reason;
        }

        public String component1() {
            return message;
        }

        public String getReason() {
            return reason;
        }
    }
}
