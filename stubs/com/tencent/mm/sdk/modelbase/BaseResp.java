// Stand-in for the payment/sign-in SDK: a response with a command type and error code.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;
    public String errStr;

    public abstract int getType();
}
