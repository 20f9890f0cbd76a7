/*
 * Finds the app's working folder once and caches it. It prefers an elritraBrowser folder on shared
 * external storage, but keeps it only if the folder already exists, is not empty, and every file
 * under it can be read and written. Any failure is thrown as an exception and caught, and the path
 * then falls back to the app's own downloads folder, which is created if missing. getFingerFileDir
 * returns the resolved path without null checks.
 */
package com.elritra.browser.manager

import android.os.Environment
import com.elritra.browser.app.FingerApp
import com.elritra.browser.extensions.kingLog
import java.io.File

/**
 * Description: 文件管理
 */
object FileManager {
    fun getFingerFileDir(): String = mFingerFileDir!!

    var mFingerFileDir: String? = null
        get() {
            if (field == null) {
                try {
                    // 默认路径为sd
                    field = Environment.getExternalStorageDirectory().absolutePath + "/elritraBrowser/"
                    // Reading mFingerFileDir here runs this getter again, and since field is now
                    // set it returns it at once.
                    kingLog("FileManager", mFingerFileDir!!)
                    val bf = File(mFingerFileDir)
                    if (!bf.exists()) {
                        kingLog("filemanage", "mSharkFileDir--文件夹不存在")
                        // A missing folder is thrown like a permission error so that the catch
                        // below picks the app folder.
                        throw SecurityException()
                    } else {
                        kingLog("filemanage", "mSharkFileDir--文件夹存在")
                    }

                    // If the path exists but is a plain file, no check runs and the external path
                    // is kept.
                    if (bf.isDirectory) {
                        val fs = bf.listFiles()
                        if (fs != null && fs.isNotEmpty()) {
                            for (f in fs) {
                                fileCanUse(f)
                            }
                        } else {
                            kingLog("filemanage", "mSharkFileDir--没有找到下载文件或文件是空的")
                            // An empty folder is also rejected, so a fresh install always ends up
                            // in the app folder.
                            throw SecurityException()
                        }
                    }
                } catch (e: Exception) {
                    kingLog("filemanage", "mSharkFileDir--发生异常，使用沙盒")
                    // 沙盒路径
                    field = FingerApp.instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath + "/elritraBrowser/"
                    kingLog("FileManager", mFingerFileDir!!)
                    val bf = File(mFingerFileDir)
                    if (!bf.exists()) {
                        bf.mkdirs()
                    }
                }
            }
            return field
        }

    /**
     * Walks the tree depth-first and throws SecurityException on the first file that is not both
     * readable and writable; folders are not checked themselves, and a folder that cannot be
     * listed is skipped.
     */
    private fun fileCanUse(file: File) {
        if (file.isDirectory) {
            val fs = file.listFiles()
            if (fs != null) {
                for (f in fs) {
                    fileCanUse(f)
                }
            }
        } else {
            if (!file.canWrite() || !file.canRead()) {
                kingLog("filemanager", "文件不能读写-->" + file.name)
                //文件不能正常读写，判断为无权限
                throw SecurityException()
            }
        }
    }
}
