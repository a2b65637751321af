// Stand-in for the SDK's config: the strategy server's base URL.
package com.bytedance.ttgame.core

class SdkConfig(val baseUrl: String)
