// Stand-in for the payment/sign-in SDK: a request sent to the app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
