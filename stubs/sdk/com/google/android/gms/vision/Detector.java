// Stand-in for Play services' vision Detector (served only as an AAR): detects items in a preview
// frame and hands them to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Finds the items in an NV21 frame. */
    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    void receiveFrame(byte[] nv21, int width, int height) {
        if (processor != null) {
            processor.receiveDetections(new Detections<>(detect(nv21, width, height)));
        }
    }

    void release() {
        if (processor != null) {
            processor.release();
        }
    }
}
