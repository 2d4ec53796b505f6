/*
 * String joins built by hand for string maps and lists; main prints sample results.
 */
package com.ixbenor.baselibrary.util.extension

fun Map<String, String>.toJsonString(): String {
    var json = "{"
    for (entry in entries) {
        // A comma is added once json holds more than the opening brace.
        json += "${if (json.length != 1) "," else ""}\"${entry.key}\":\"${entry.value}\""
    }
    json += "}"
    return json
}

fun List<String>.toString(delimiter: String): String {
    var str = ""
    for (element in this) {
        str += element + delimiter
    }
    // Drops the trailing delimiter, so ["1","2"] with "|" gives "1|2|" then "1|2", and an empty
    // list gives "".
    return str.removeSuffix(delimiter)
}

fun main() {
    println(mapOf("1" to "one", "2" to "two", "3" to "three").toJsonString())
    println(emptyMap<String, String>().toJsonString())
    println(listOf("1", "2", "3", "4").toString("|"))
    println(emptyList<String>().toString("|"))
}
