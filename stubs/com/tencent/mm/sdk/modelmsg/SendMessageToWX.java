// Stand-in for the WeChat SDK: the share request (type 2), to a chat or to the timeline.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        public int getType() {
            return 2;
        }

        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putInt("scene", scene);
            b.putString("webpageUrl", message.mediaObject.webpageUrl);
            b.putString("title", message.title);
            b.putString("description", message.description);
            b.putByteArray("thumbData", message.thumbData);
        }
    }
}
