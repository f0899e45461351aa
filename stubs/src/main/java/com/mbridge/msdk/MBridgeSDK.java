// Stands in for the Mintegral (MBridge) SDK: the SDK object handed out by MBridgeSDKFactory.
package com.mbridge.msdk;

import com.mbridge.msdk.system.a;

public class MBridgeSDK extends a {
}
