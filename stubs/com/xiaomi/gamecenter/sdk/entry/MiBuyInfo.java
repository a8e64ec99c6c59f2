// Stand-in for the Xiaomi game SDK, which is not served
package com.xiaomi.gamecenter.sdk.entry;

/**
 * Holds order fields with setters only; toString joins them with spaces.
 */
public class MiBuyInfo {
    private String cpOrderId;
    private String productCode;
    private String cpUserInfo;
    private int count;

    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }
    public void setProductCode(String productCode) { this.productCode = productCode; }
    public void setCpUserInfo(String cpUserInfo) { this.cpUserInfo = cpUserInfo; }
    public void setCount(int count) { this.count = count; }

    public String toString() { return cpOrderId + " " + productCode + " " + cpUserInfo + " " + count; }
}
