package com.ixbenor.baselibrary.util.extension

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Unicode 转 Normal
 */
fun String.toNormal(): String {
    return this.withoutUnicode().replace("\\/", "/")
}

/**
 * 替换字符串中所有的Unicode,并将其转成汉字字符
 */
fun String.withoutUnicode(): String {
    val p: Pattern = Pattern.compile("\\\\u[a-f0-9A-F]{1,4}")
    val matcher: Matcher = p.matcher(this)
    val sb = StringBuffer()
    var i = 0
    while (matcher.find()) {
        val group: String = matcher.group()
        val replace: String = group.unicodeToString()
        val start: Int = matcher.start()
        sb.append(this.substring(i, start))
        sb.append(replace)
        // Text between matches is copied verbatim, and i moves past each escape; the tail after
        // the last match is appended below.
        i = start + group.length
    }
    sb.append(this.substring(i, this.length))
    return sb.toString()
}

/**
 * Unicode 转 String
 */
fun String.unicodeToString(): String {
    val stringBuffer = StringBuffer()
    val hex = split("\\u")
    for (i in 1 until hex.size) {
        val data: Int = Integer.parseInt(hex[i], 16)
        val char = data.toChar()
        stringBuffer.append(char)
    }
    return stringBuffer.toString()
}

/**
 * String 转 Unicode
 */
fun String.toUnicodeString(): String {
    val stringBuffer = StringBuffer()
    for (i in indices) {
        stringBuffer.append("\\u" + Integer.toHexString(this[i].toInt()))
    }
    return stringBuffer.toString()
}
