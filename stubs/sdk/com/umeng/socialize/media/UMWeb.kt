// Stand-in for the Umeng social SDK's share media (com.umeng.socialize.media.UMWeb / UMImage), which no
// registry serves: a web page with title, description and thumbnail, as ShareManager builds it.
package com.umeng.socialize.media

import android.content.Context
import android.graphics.Bitmap

class UMWeb(val url: String) {
    var title: String? = null
    var description: String? = null
    var thumb: UMImage? = null
}

class UMImage(context: Context, bitmap: Bitmap)
