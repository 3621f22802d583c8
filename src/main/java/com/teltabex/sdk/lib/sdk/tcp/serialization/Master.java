/*
 * Top-level payload holder; Gson fills gip from the key named gip.
 */
package com.teltabex.sdk.lib.sdk.tcp.serialization;

import com.google.gson.annotations.SerializedName;

public class Master {

    @SerializedName(value = "gip")
    private Gip gip;

    public Gip getGip() {
        return gip;
    }
}
