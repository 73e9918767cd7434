/*
 * Holds one sticky note as UTF-8 HTML bytes with a color index, and converts it to and from a
 * one-line text form. The constructors and setRawData fill rawData, which getHtmlString,
 * indexOfSubstring and Serialize read back. The color property turns colorIndex into an opaque
 * ARGB color.
 */
package com.vellera.stickies2go.model

import android.graphics.Color
import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class StickyDocument {

    /**
     * Empty until set; Serialize writes NaN in place of data when this array is empty.
     */
    var rawData:ByteArray= ByteArray(0)
    /**
     * Starts at -1, and nothing in this class changes it.
     */
    var indexInList:Int= -1;
    var colorIndex: Int= 0
    var createTime:Long=0
    var modifyTime:Long=0

    constructor(data: ByteArray, color: Int)
    {
        colorIndex=color
        rawData = data
    }

    /**
     * rawData stays empty until setRawData or a direct assignment fills it.
     */
    constructor(color: Int)
    {
        colorIndex=color
        //create from scratch
    }

    constructor(html:String?, color: Int)
    {
        colorIndex=color
        try {
            val charset: Charset = Charset.forName("UTF-8")
            // html must not be null: the !! throws NullPointerException before any bytes are set.
            rawData = html!!.toByteArray(charset)
        }
        catch (e : UnsupportedEncodingException)
        {
            e.printStackTrace()
        }
    }

    // parses the "colorIndex,base64Data" form written by Serialize()
    constructor(serial:String?)
    {
        // The input needs at least one comma. "3,NaN" gives colorIndex 3 with empty data, while
        // "3" alone makes strAry[1] throw. Base64 text contains no commas, so the data is the
        // second part.
        val strAry = serial!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        colorIndex = strAry[0].toInt()
        // Case is ignored so that the NaN written by Serialize matches.
        if(!strAry[1].equals("nan", ignoreCase = true)) {
            rawData = Base64.decode(strAry[1], Base64.DEFAULT)
        }
    }

    fun Serialize():String
    {
        val serial= StringBuffer(colorIndex.toString())
        if(rawData.isNotEmpty())
        {
            serial.append(",")
            // The Base64 of the bytes "hi" is aGk=, so colorIndex 2 with those bytes serializes as
            // "2,aGk=" (DEFAULT may also add line breaks).
            val bytes=Base64.encode(rawData,Base64.DEFAULT)
            serial.append(String(bytes))
        }
        else
        {
            serial.append(",").append("NaN")
        }
        return serial.toString()
    }

    fun setRawData(text: String) {
        try {
            val charset: Charset = Charset.forName("UTF-8")
            rawData = text.toByteArray(charset)
        }
        catch (e : UnsupportedEncodingException)
        {
            e.printStackTrace()
        }
    }

    /**
     * Decodes rawData as UTF-8; any exception yields null instead of propagating.
     */
    fun getHtmlString(): String? {
        try {
            val charset: Charset = Charset.forName("UTF-8")
            return String(rawData, charset)
        }
        catch (e: Exception)
        {
            return null
        }
    }

    /**
     * The search ignores case: searching "Hello" for "ELL" gives 1, and -1 means the text is
     * absent.
     */
    fun indexOfSubstring(str:String): Int {
        val text=getHtmlString()!!.toLowerCase()
        val subtext=str.toLowerCase()
        return text.indexOf(subtext)
    }

    val color: Int
        get() {
            // Index 0 and any value outside 1 to 5 keep this default yellow.
            var result = Color.argb(0xff,0xFE,0xF4,0x9C) //yellow
            if(colorIndex==1) {
                result = Color.argb(0xff,0xAD,0xF4,0xFF) //blue
            }
            else if(colorIndex==2) {
                result = Color.argb(0xff,0xB2,0xFF,0xA1) //green
            }
            else if(colorIndex==3) {
                result = Color.argb(0xff,0xFF,0xC7,0xC7) //red
            }
            else if(colorIndex==4) {
                result = Color.argb(0xff,0xB6,0xCA,0xFF) //purple
            }
            else if(colorIndex==5) {
                result = Color.argb(0xff,0xEE,0xEE,0xEE) //gray
            }
            return result
        }
}
