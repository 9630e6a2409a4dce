// Stand-in for the WeChat SDK: the login request (type 1) and its answer.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        public int getType() {
            return 1;
        }

        /**
         * This stub writes plain keys; WeChat's SDK writes prefixed ones.
         */
        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString("scope", scope);
            b.putString("state", state);
        }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;

        public int getType() {
            return 1;
        }
    }
}
