// Stand-in for the Umeng social SDK's platform enum (com.umeng.socialize.bean.SHARE_MEDIA), which no registry
// serves: only the platforms the app names.
package com.umeng.socialize.bean

enum class SHARE_MEDIA {
    QQ, WEIXIN, WEIXIN_CIRCLE
}
