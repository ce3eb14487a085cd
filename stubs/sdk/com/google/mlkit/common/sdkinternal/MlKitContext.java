// Stand-in for ML Kit's MlKitContext, the common component that ModelFileHelper holds.
package com.google.mlkit.common.sdkinternal;

public class MlKitContext {
}
