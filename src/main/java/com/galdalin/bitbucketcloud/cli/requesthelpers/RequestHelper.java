/*
 * Adapts the generic request helper to this API: error messages are printed only by helpers on the
 * "/2.0" service. Each response is read as text or, when needBytes was set beforehand, as a raw
 * byte array.
 */
package com.galdalin.bitbucketcloud.cli.requesthelpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * This handles calling a REST API endpoint.
 *
 */
public class RequestHelper extends DefaultRequestHelper {
    /**
     * Filled only by a response read in byte mode, and byteSize is passed to that read.
     */
    protected byte[] responseBytes;
    protected int byteSize = 0;
    protected boolean needBytes = false;
    public static final String DEFAULT_SERVICE = "/2.0";
    public static final String INTERNAL_SERVICE = "/internal";

    public RequestHelper(BitbucketCloudClient client, String defaultService) {
        super(client, defaultService);
        setShouldPrintErrorMessages(DEFAULT_SERVICE.equals(defaultService));
    }

    @Override
    protected void setResponseData(InputStream inputStream) throws Exceptions.ClientException {
        if (needBytes) {
            // Text data is set empty when the response is read as bytes.
            responseData = "";
            try {
                responseBytes = streamToByteArray(inputStream, byteSize);
            } catch (IOException e) {
                throw new Exceptions.ClientException("Unexpected error getting data. Error: " + e.toString());
            } finally {
                // Byte mode applies to one response only: it is cleared even when the read fails,
                // so the next response is read as text unless setNeedBytes is called again.
                needBytes = false;
            }
        } else {
            responseData = streamToString(inputStream);
        }
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public int getByteSize() {
        return byteSize;
    }

    public void setByteSize(int byteSize) {
        this.byteSize = byteSize;
    }

    public boolean isNeedBytes() {
        return needBytes;
    }

    public void setNeedBytes(boolean needBytes) {
        this.needBytes = needBytes;
    }
}
