// Stand-in for the WeChat SDK: a request to WeChat, written into the Intent that carries it.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle b) {
        b.putInt("type", getType());
        b.putString("transaction", transaction);
    }
}
