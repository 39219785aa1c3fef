/*
 * Holds the settings for the timestamp-and-sign check: an on/off flag, the two header names, the
 * key mixed into the signed text, and two URL pattern lists. It is bound from properties under
 * auth.param.sign, and the sign filter reads it on every request.
 */
package net.lorlavio.common.webflux.security;

import java.util.List;

/**
 * request带时间戳与签名参数安全配置
 */
public class RequestParamSignProperties {

    /**
     * 是否启动sign参数验证
     */
    private Boolean enabled = false;

    /**
     * sign签名header
     */
    private String signHeader;

    /**
     * sign签名key
     */
    private String key;
    /**
     * 时间戳header
     */
    private String timestampHeader;

    /**
     * 要检查的url
     */
    private List<String> checkUrls;

    /**
     * 不检查的url，白名单
     */
    private List<String> uncheckUrls;

    /**
     * The sign filter unboxes this value directly, so it must not be set to null.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getSignHeader() {
        return signHeader;
    }

    public void setSignHeader(String signHeader) {
        this.signHeader = signHeader;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTimestampHeader() {
        return timestampHeader;
    }

    public void setTimestampHeader(String timestampHeader) {
        this.timestampHeader = timestampHeader;
    }

    /**
     * When the check is enabled, both URL lists are streamed without a null check, so each must be
     * set.
     */
    public List<String> getCheckUrls() {
        return checkUrls;
    }

    public void setCheckUrls(List<String> checkUrls) {
        this.checkUrls = checkUrls;
    }

    public List<String> getUncheckUrls() {
        return uncheckUrls;
    }

    public void setUncheckUrls(List<String> uncheckUrls) {
        this.uncheckUrls = uncheckUrls;
    }
}
