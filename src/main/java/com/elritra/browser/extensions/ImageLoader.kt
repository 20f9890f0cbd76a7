/*
 * Loads images into an ImageView through Glide unless graph-free mode in AppSettings suppresses
 * it, and converts Bitmaps to and from Base64 text. Bitmaps are scaled down and JPEG-compressed
 * before they are encoded. Image codes or paths become full URLs through getDownloadUrl.
 */
package com.elritra.browser.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elritra.browser.manager.AppSettings
import java.io.ByteArrayOutputStream

fun ImageView.loadImage(url: String?, showCircle: Boolean = false, showDependsonGraphFreeMode: Boolean = true) {
    // When graph-free mode suppresses loading, the view keeps whatever it already shows.
    if (AppSettings.isGraphFreeModeOn && showDependsonGraphFreeMode) {
        return
    }
    if (showCircle) {
        val options = RequestOptions.circleCropTransform()
        Glide.with(context).load(url).apply(options).into(this)
        return
    }
    Glide.with(context).load(url).into(this)
}

fun ImageView.loadImageWithDefault(url: String?,defaultImageId:Int,showDependsonGraphFreeMode: Boolean = true,width: Int = -1,height: Int= -1) {
    // With graph-free mode on and this call honouring it, the default drawable is set and nothing
    // is loaded.
    if (AppSettings.isGraphFreeModeOn && showDependsonGraphFreeMode) {
        setImageDrawable(ContextCompat.getDrawable(context,defaultImageId))
        return
    }
    val options = RequestOptions()
    // The size override applies only when both dimensions are given, so -1 for either one leaves
    // the sizing to Glide.
    if (width != -1 && height != -1){
        options.override(width,height)
    }
    // The default image is used both while the load is pending and when it fails.
    options.placeholder(defaultImageId)
    options.error(defaultImageId)
    Glide.with(context).load(url).apply(options).into(this)
}

fun Bitmap.compressByRatio(widthRatio : Float,heightRatio : Float) :Bitmap{
    val matrix = Matrix()
    matrix.postScale(widthRatio, heightRatio)
    // Returns a new scaled bitmap; for example, 0.3 on a 1000x800 source gives 300x240.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
}

fun Bitmap.convertToString() :String{
    // The encoded image is 30% of each side at JPEG quality 40, so the string is lossy.
    val bitmap = this.compressByRatio(0.3f,0.3f)
    val baos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG,40,baos)
    return Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT)
}

fun String.convertToBitmap() :Bitmap{
    // Base64.decode throws IllegalArgumentException when the text is not valid Base64.
    val byteArray = Base64.decode(this, Base64.DEFAULT)!!
    return BitmapFactory.decodeByteArray(byteArray,0,byteArray.size)
}

//圖片代碼或路徑轉完整網址，沒有則為 ""
fun String?.toImageUrl(): String = this?.getDownloadUrl() ?: ""

//同上，但沒有圖片時拋出異常（呼叫方改顯示名稱）
fun String?.getImageUrl(): String {
    // The isNullOrEmpty contract smart-casts this to non-null after require, and a null or empty
    // value throws IllegalArgumentException with the message "no image".
    require(!this.isNullOrEmpty()) { "no image" }
    return this.getDownloadUrl()
}
