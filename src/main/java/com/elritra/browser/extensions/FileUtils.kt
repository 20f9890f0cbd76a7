/*
 * Helpers that save an HTTP response body to disk, inspect and clean up files and directories,
 * parse names out of path strings, and launch the system installer for a downloaded APK.
 * installApk calls isApkFile first and does nothing for other files. Failures in writeToFile and
 * totalSize are printed and turned into a false or partial result rather than thrown.
 */
package com.elritra.browser.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File

import okhttp3.ResponseBody

import okio.Okio

fun ResponseBody.writeToFile(path:String?):Boolean {
    try {
        // The whole body source is copied through a buffered sink. Any exception, including one
        // from a null path, yields false.
        Okio.buffer(Okio.sink(File(path))).use { sink -> sink.writeAll(this.source()) }
        return true
    } catch (e:Exception) {
        e.printStackTrace()
        return false
    }
}
//刪除檔案
fun File.delete() {
    if(!this.exists()) return
    this.delete()
}
//是否是 Apk 檔案
fun File.isApkFile():Boolean {
    if(!this.exists()) return false
    // The check is case-sensitive, so ".APK" is not matched.
    if(this.absolutePath.toString().endsWith(".apk")) return true

    return false
}
//檔名取得副檔名
fun String.extensionFromFilePath():String {
    var ext=""
    // Uses the first dot of the name (dots in folders are skipped), so "a.tar.gz" gives "tar.gz";
    // a bare name starting with a dot, or a name with none, gives "".
    val index=this.indexOf(".",this.lastIndexOf("/")+1)
    if(index>0) {
        ext=this.substring(index+1)
    }
    return ext
}
//不帶副檔名
fun String.fileNameWithoutExtension():String {
    var fileName=""
    // The name is the text between the first "/" and the first "." of the whole string. For
    // example, "a/b.c" gives "b".
    val start=this.indexOf("/")
    val end=this.indexOf(".")
    if(start>0&&end>0) {
        fileName=this.substring(start+1,end)
    }
    return fileName
}
//安裝
fun File.installApk(context: Context) {
    if(!this.isApkFile()) return

    val intent=Intent(Intent.ACTION_VIEW)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {   //7.0 以後改用 FileProvider 提供 Uri
        // The authority must match a FileProvider declared under packageName plus ".fileProvider".
        // The read and write grants let the installer open the content Uri.
        val contentUri=FileProvider.getUriForFile(context,context.packageName+".fileProvider",this)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(contentUri,"application/vnd.android.package-archive")
    } else {
        intent.setDataAndType(Uri.parse("file://"+this.absolutePath),"application/vnd.android.package-archive")
    }
    context.startActivity(intent)
}
//刪除所有
fun File.deleteAll() {
    if(!this.exists()||!this.isDirectory) {
        return
    }

    // Children are removed first because a directory can only be deleted once it is empty.
    for(file in this.listFiles()) {
        if(file.isFile) {
            file.delete()
        } else if(file.isDirectory) {
            file.deleteAll()
        }
    }
    this.delete()
}
//取的目錄總大小
fun File.totalSize():Long {
    var size:Long=0
    try {
        // A null listing throws and is caught, so a plain file gives 0 and a failure midway
        // returns the sum so far.
        val files=this.listFiles()
        for(i in files.indices) {
            if(files[i].isDirectory) {
                size+=files[i].totalSize()
            } else {
                size+=files[i].length()
            }
        }
    } catch (e:Exception) {
        e.printStackTrace()
    }
    return size
}
//不帶副檔名的檔名（路徑亦可）："/dl/abc.m3u8" 為 "abc"
fun String.getFileName():String = this.substringAfterLast("/").substringBefore(".")
