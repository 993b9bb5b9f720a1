/*
 * Checks that decrypt throws on plain JSON, which is not Base64 AES output, instead of returning
 * it.
 */
package com.common.sdk.base;

import com.common.sdk.base.util.EncryptUtils;

import org.junit.Test;

public class EncryptUtilsTest extends SdkTestCase {

    @Test(expected = Exception.class)
    public void decryptRefusesPlainJson() throws Exception {
        EncryptUtils.decrypt("{\"DEFAULT\":[\"admob\"]}");
    }
}
