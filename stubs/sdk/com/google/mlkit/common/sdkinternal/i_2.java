// Stand-in for ML Kit's common component (under its shrunk name), which ModelFileHelper holds.
package com.google.mlkit.common.sdkinternal;

public class i_2 {
}
