/*
 * Extension functions that each build a property or value animator for a view, set its duration
 * and easing, attach the optional listener and start it at once. The hide and show pairs fit
 * together: a hide moves the view by its own height and the matching show starts from that offset.
 * changeViewAlphaWithAnim and rotate put their animator in the view's tag, replacing any earlier
 * tag, so the caller can reach it later. The height and width animations measure the view
 * unconstrained and write layoutParams on every frame.
 */
package com.elritra.browser.extensions

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar

import androidx.core.widget.NestedScrollView

/**
 * Both axes run the same range in one set, so the aspect ratio holds. For example, 1f to 0.5f
 * halves the view around its pivot.
 */
fun View.zoomViewWithAnim(fromScale:Float,toScale:Float,duration:Long,animListener: Animator.AnimatorListener? = null) {
    val scaleXAnimator=ObjectAnimator.ofFloat(this,"scaleX",fromScale,toScale)
    val scaleYAnimator=ObjectAnimator.ofFloat(this,"scaleY",fromScale,toScale)
    val animatorSet=AnimatorSet()
    animatorSet.duration=duration
    animatorSet.interpolator= DecelerateInterpolator() //減速器，開始快，最後慢
    animatorSet.playTogether(scaleXAnimator,scaleYAnimator) //將兩個動畫並行無先後的一起播放
    // The listener is on the set, so its end callback fires once, after both scale animators
    // finish.
    animListener?.let { animatorSet.addListener(it) }
    animatorSet.start()
}
//透明度動畫
fun View.changeViewAlphaWithAnim(fromAlpha:Float,toAlpha:Float,duration:Long,animListener: Animator.AnimatorListener? = null) {
    val objectAnimator=ObjectAnimator.ofFloat(this,"alpha",fromAlpha,toAlpha)
    objectAnimator.duration=duration
    objectAnimator.interpolator=DecelerateInterpolator()
    animListener?.let { objectAnimator.addListener(it) } //為給定對象添加回調監聽器
    tag=objectAnimator  //將動畫物件記錄在 tag
    objectAnimator.start()  //開始動畫
}
//視圖下移
fun View.hideViewOnYWithAnim(duration:Long=200,animListener: Animator.AnimatorListener? = null) {
    // On the GONE early return nothing animates and the listener is never called.
    if(this.visibility== View.GONE) return
    this.visibility= View.VISIBLE
    val y=0f
    // This always starts from translationY 0, whatever the current offset. A view of height 50
    // ends 50 below its place and stays VISIBLE there.
    val translationDown=ObjectAnimator.ofFloat(this,"translationY",y,y+this.height)
    translationDown.duration=duration
    translationDown.interpolator= DecelerateInterpolator()
    animListener?.let { translationDown.addListener(it) }
    translationDown.start()
}
//視圖上滑轉回
fun View.showViewOnYWithAnim(duration:Long=200,animListener: Animator.AnimatorListener? = null) {
    this.visibility= View.VISIBLE
    // Starts one height below its layout position, where hideViewOnYWithAnim leaves it: a view of
    // height 50 slides from translationY 50 back to 0.
    val newY=this.height.toFloat()
    val translationUp=ObjectAnimator.ofFloat(this,"translationY",newY,0f)
    translationUp.duration=duration
    translationUp.interpolator=DecelerateInterpolator()
    animListener?.let { translationUp.addListener(it) }
    translationUp.start()
}
//視圖上滑
fun View.hideViewOnYTopWithAnim(duration:Long=200,animListener: Animator.AnimatorListener? = null) {
    if(this.visibility== View.GONE) return
    this.visibility= View.VISIBLE
    val y=0f
    // This mirrors hideViewOnYWithAnim upward: a height of 50 ends at translationY -50.
    val translationUp=ObjectAnimator.ofFloat(this,"translationY",y,y-this.height) //動畫從下至上
    translationUp.duration=duration
    translationUp.interpolator=DecelerateInterpolator() //先快後慢
    animListener?.let { translationUp.addListener(it) }
    translationUp.start()
}
//視圖下滑轉回
fun View.showViewOnYTopWithAnim(duration:Long=200,animListener: Animator.AnimatorListener? = null) {
    this.visibility= View.VISIBLE
    // Starts at minus the height, where hideViewOnYTopWithAnim leaves the view.
    val y=0f-this.height
    val translationDown=ObjectAnimator.ofFloat(this,"translationY",y,0f)
    translationDown.duration=duration
    translationDown.interpolator=DecelerateInterpolator()
    animListener?.let { translationDown.addListener(it) }
    translationDown.start()
}

//轉換視圖高度動畫 isExpand true主動展開
fun View.toggleAnim(isExpand:Boolean,animListener: Animator.AnimatorListener? = null) {
    var valueAnimator:ValueAnimator
    // UNSPECIFIED specs give the view's natural content size, even when its layout height is
    // currently 0 after a collapse.
    this.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED)
    if(isExpand) {
        val targetHeight=0f    //0f~this.measuredHeight的高度動畫
        valueAnimator=ValueAnimator.ofFloat(targetHeight,targetHeight+this.measuredHeight)
    } else {  //收縮高度
        // Both branches span 0 to measuredHeight and differ only in direction. A measured height
        // of 120 expands 0→120 or collapses 120→0.
        var targetHeight=this.measuredHeight.toFloat()
        valueAnimator=ValueAnimator.ofFloat(targetHeight,targetHeight-this.measuredHeight)
    }

    valueAnimator.duration=150
    // Reassigning layoutParams each frame makes the view lay out again at the new height. After a
    // collapse it stays at height 0 rather than GONE.
    valueAnimator.addUpdateListener {
        val value=it.animatedValue as Float
        val w=layoutParams
        w.height=value.toInt()
        layoutParams=w
    }
    animListener?.let { valueAnimator.addListener(it) }
    valueAnimator.start()

}
//視圖滑入頁面的寬度動畫
fun View.toggleAnimOnX(viewWidth:Int=-1) {
    val targetWidth=0f
    this.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED)
    // A positive viewWidth wins. The default -1 falls back to the measured width, so a measured 80
    // animates 0→80.
    val valueAnimator=
        ValueAnimator.ofFloat(targetWidth,if(viewWidth>0) viewWidth.toFloat() else targetWidth+this.measuredWidth)
    valueAnimator.duration=200
    valueAnimator.addUpdateListener {
        val value=it.animatedValue as Float
        val w=this.layoutParams
        w.width=value.toInt()
        this.layoutParams=w
    }
    valueAnimator.start()
}
//Y 軸移動到指定位置的動畫
fun View.moveViewOnYWithAnim(toY:Float,duration:Long=200L,animListener: Animator.AnimatorListener? = null) {
    visibility= View.VISIBLE
    // With one value the animator starts from the current translationY, and with no interpolator
    // set it uses the animator's default easing.
    val translationAnimator=ObjectAnimator.ofFloat(this,"translationY",toY)
    translationAnimator.duration=duration
    animListener?.let { translationAnimator.addListener(it) }
    translationAnimator.start()
}
//由量測寬度縮至 0 的數值動畫，交由 listener 套用
fun View.hideViewByChangeWidth(listener: ValueAnimator.AnimatorUpdateListener) {
    // Only the values are produced. The given listener must apply them, for example to
    // layoutParams.width.
    measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED)
    val targetWidth=measuredWidth.toFloat()
    val valueAnimator=ValueAnimator.ofFloat(targetWidth,0f)
    valueAnimator.duration=100L
    valueAnimator.addUpdateListener(listener)
    valueAnimator.start()
}
//進度條變化動畫
fun ProgressBar.progressAnim(newProgress:Int) {
    // Progress only grows here: a lower value, such as a reset to 0, is ignored.
    if(progress>newProgress) return
    val animator=ObjectAnimator.ofInt(this,"progress",progress,newProgress)
    animator.duration=300L
    animator.interpolator= DecelerateInterpolator()
    animator.start()
}
//轉轉
fun View.rotate(duration:Long = 300) {
    // A linear, endlessly restarting 0→360 spin at constant speed. It runs until cancelled through
    // the animator kept in tag.
    val headerAnimator=ObjectAnimator.ofFloat(this,"rotation",0f,360f)
    headerAnimator.repeatCount=ValueAnimator.INFINITE   //無限轉
    headerAnimator.interpolator= LinearInterpolator()
    headerAnimator.repeatMode=ValueAnimator.RESTART//每一圈從頭開始
    headerAnimator.duration=duration
    tag=headerAnimator
    headerAnimator.start()
}
//慢速滑行
fun NestedScrollView.slowScroll(toY:Float, duration:Long = 500L, animListener: Animator.AnimatorListener? = null) {
    this.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED)
    // Starts at the current scrollY and writes truncated integer positions each frame.
    val animator=ValueAnimator.ofFloat(this.scrollY.toFloat(),toY)
    animator.duration=duration
    animator.addUpdateListener {
        val value=it.animatedValue as Float
        this.scrollY=value.toInt()
    }
    animListener?.let { animator.addListener(it) }
    animator.start()
}
