package adb

class TaggedBytes(val tag: Int, val data: ByteArray, val label: String)
