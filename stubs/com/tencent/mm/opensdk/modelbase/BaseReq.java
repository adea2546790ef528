// Stand-in for the WeChat open SDK's request base class: payment is not rebuilt here.
package com.tencent.mm.opensdk.modelbase;

public class BaseReq {
}
