// Stand-in for the payment/sign-in SDK: command type constants.
package com.tencent.mm.sdk.constants;

public class ConstantsAPI {

    public static final int COMMAND_PAY_BY_WX = 5;
}
