package app.attest;

import crypto.ed25519.Ed25519Curve;

/**
 * 密钥约束类，依赖密钥
 */
final class KeyConstants {

    /**
     * Byte length of the curve order
     */
    static final int keySize = (int) Math.ceil(Ed25519Curve.order.bitLength() / 8d);
}
