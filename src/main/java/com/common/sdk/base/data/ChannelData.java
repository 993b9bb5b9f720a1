/*
 * Holds the channel and sub-channel pair that the server returns for this install, as a plain bean
 * with getters and setters.
 */
package com.common.sdk.base.data;

/**
 * 服务器返回的渠道数据
 */
public class ChannelData {
    private String channel;
    private String subCh;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSubCh() {
        return subCh;
    }

    public void setSubCh(String subCh) {
        this.subCh = subCh;
    }
}
