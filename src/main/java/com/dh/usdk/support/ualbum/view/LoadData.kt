/*
 * Describes one image load: its path, list position, target width and source data, plus the
 * callback that receives the bitmap or null.
 */
package com.dh.usdk.support.ualbum.view

import android.content.Context
import android.graphics.Bitmap
import com.dh.usdk.support.ualbum.loader.data.SourceData

class LoadData(val path:String,val position:Int,val context: Context,val width:Int,var sourceData: SourceData?,isInterrupt:Boolean = false,val callback: (bitmap:Bitmap?, loadData: LoadData) -> Unit){
    /**
     * Volatile, so a write from one thread is seen by a read on another.
     */
    @Volatile
    var isInterrupt:Boolean = isInterrupt
}
