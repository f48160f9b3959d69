// 测试与演示用的后端替身（stand-in back end）的独立启动入口：StubMain [seed.json] [port]。
package com.landelor.qqbot.stub

import java.io.File

fun main(args: Array<String>) {
    val seed = File(args.getOrElse(0) { "stubs/seed.json" }).readText()
    val port = StubServer(seed).start(args.getOrElse(1) { "0" }.toInt())
    println("stub listening on http://127.0.0.1:$port  (-Dqqbot.baseUrl=http://127.0.0.1:$port)")
    Thread.currentThread().join()
}
