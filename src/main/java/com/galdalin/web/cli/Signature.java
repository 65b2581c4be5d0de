package com.galdalin.web.cli;

import org.apache.commons.codec.digest.HmacAlgorithms;

/**
 * An HMAC signature sent with a request, and the algorithm that its prefix names.
 */
public class Signature {

    protected final String signature;
    protected final HmacAlgorithms algorithm;

    /**
     * Initialiser.
     *
     * @param signature The hex digest, without its prefix.
     * @param algorithm The algorithm, or null when the prefix named none.
     */
    public Signature(String signature, HmacAlgorithms algorithm) {

        this.signature = signature;
        this.algorithm = algorithm;

    }

    public String getSignature() {

        return signature;

    }

    /**
     * Get the algorithm.
     *
     * @return The algorithm, or null when unknown (the common ones are then tried).
     */
    public HmacAlgorithms getAlgorithm() {

        return algorithm;

    }
}
