/*
 * Stand-in for the browser's own server (api.browser.example and the sync, bookmark and cloud hosts the app
 * names), which cannot be had. A small HTTP server on 127.0.0.1 at a free port that answers every path of
 * com.elritra.browser.api.IApi in the shapes the presenters read, each answer computed from the request and
 * the data folder (stubs/server/data, read at every request). Accounts and each user's synced data live in
 * memory while the server runs. The app reaches it when the preference api_server holds the base URL.
 */
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object StubServer {
    // Whole-body failure codes the app knows (its ServerRetCode): a refused type-1 request answers one of them
    private const val PARAMS_ERROR = "-2"
    private const val RES_NOT_FOUND = "-5"

    private var server: HttpServer? = null

    @JvmStatic
    var dataDir = File("stubs/server/data")

    /** "pt:snsid" -> the account as created */
    val accounts = ConcurrentHashMap<String, JsonObject>()

    /** "pt:snsid" -> list name (bklst, hrlst, mbklst) -> key -> item */
    private val userData = ConcurrentHashMap<String, MutableMap<String, LinkedHashMap<String, JsonObject>>>()

    /**
     * Starts the server once (later calls only switch the data folder) and returns its base URL,
     * e.g. http://127.0.0.1:41234
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(dataDir: File = File("stubs/server/data")): String {
        this.dataDir = dataDir
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { ex -> ex.handled { handle(it) } }
                executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
                start()
            }
        }
        return baseUrl
    }

    @JvmStatic
    val baseUrl: String
        get() = "http://127.0.0.1:" + server!!.address.port

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private inline fun HttpExchange.handled(block: (HttpExchange) -> Unit) = try {
        block(this)
    } catch (e: Exception) {
        runCatching { send(this, 500, e.toString()) }
    } finally {
        close()
    }

    private fun handle(ex: HttpExchange) {
        val q = params(ex.requestURI.rawQuery)
        when (val path = ex.requestURI.path.trimStart('/')) {
            "browser/update" -> update(ex, q)
            "browser/config" -> type3(ex, data("config.json"))
            "browser/adblock" -> adBlock(ex)
            "browser/forbidden" -> forbidden(ex, q)
            "browser/hotword" -> hotWord(ex, q)
            "browser/section" -> json(ex, JsonArray().apply { add(obj("wl" to data("sections.json"))) })
            "browser/recommend" -> json(ex, JsonArray().apply { add(obj("lstWebSite" to data("recommend.json"))) })
            "browser/website" -> json(ex, data("website.json"))
            "browser/homebookmark" -> json(ex, obj("csl" to data("homebookmarks.json")))
            "news/category" -> json(ex, obj("returnCode" to 10000, "msg" to "success",
                    "categoryList" to data("news.json").asJsonObject["categories"]))
            "news/list" -> news(ex, q)
            "weather" -> weather(ex, q)
            "su" -> suggestion(ex, q)
            "user/create" -> createUser(ex, params(String(ex.requestBody.readBytes())))
            "browser/dataoperate/index.html" -> operate(ex, q)
            "browser/datasynch/index.html" -> sync(ex, q)
            else -> if (path.startsWith("files/")) file(ex, path.removePrefix("files/")) else send(ex, 404, "not found")
        }
    }

    // ---- answers ----

    /** DT_STRING: all data keys are always there; code 10000 only when the latest version is newer than v */
    private fun update(ex: HttpExchange, q: Map<String, String>) {
        val v = q["v"]
        if (v.isNullOrBlank()) return send(ex, 400, "missing v")
        val latest = data("update.json").asJsonObject
        val version = latest["version"].asString
        if (compareVersions(version, v) > 0) {
            val url = "http://" + ex.requestHeaders.getFirst("Host") + "/" + latest["apk"].asString
            json(ex, obj("code" to "10000", "msg" to "new version", "data" to obj("state" to latest["state"].asInt,
                    "packageUrl" to url, "version" to version, "content" to latest["content"].asString)))
        } else {
            json(ex, obj("code" to "10001", "msg" to "already the latest version",
                    "data" to obj("state" to 0, "packageUrl" to "", "version" to v, "content" to "")))
        }
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** hosts joined with "|", lower case; the JS hides the elements the data names */
    private fun adBlock(ex: HttpExchange) {
        val a = data("adblock.json").asJsonObject
        fun hosts(key: String) = a[key].asJsonArray.joinToString("|") { it.asString.lowercase(Locale.ROOT) }
        val selectors = a["hide"].asJsonArray.toString()
        val js = "javascript:(function(){$selectors.forEach(function(s){var l=document.querySelectorAll(s);" +
                "for(var i=0;i<l.length;i++){l[i].style.display='none';}});})();"
        json(ex, obj("bs" to hosts("black"), "ws" to hosts("white"), "jc" to js))
    }

    /** rules changed after the timestamp asked: kept ones in add_update, deleted ones in del */
    private fun forbidden(ex: HttpExchange, q: Map<String, String>) {
        val since = q["timestamp"]?.toLongOrNull() ?: return json(ex, obj("code" to 10001, "msg" to "bad timestamp"))
        val add = JsonArray()
        val del = JsonArray()
        for (e in data("forbidden.json").asJsonArray) {
            val rule = e.asJsonObject
            if (rule["timestamp"].asLong <= since) continue
            val out = obj("id" to rule["id"].asLong, "timestamp" to rule["timestamp"].asLong, "url" to rule["url"].asString)
            (if (rule["deleted"]?.asBoolean == true) del else add).add(out)
        }
        type3(ex, obj("add_update" to add, "del" to del))
    }

    /** {"hot":{"<id>":{"url","word"}}}, refused without the device code */
    private fun hotWord(ex: HttpExchange, q: Map<String, String>) {
        if (q["code"].isNullOrBlank()) return send(ex, 200, PARAMS_ERROR)
        val hot = JsonObject()
        for (e in data("hotwords.json").asJsonArray) {
            val w = e.asJsonObject
            hot.add(w["id"].asString, obj("url" to w["url"].asString, "word" to w["word"].asString))
        }
        json(ex, obj("hot" to hot))
    }

    /**
     * A category's items, newest first, each with a rowKey that grows with its age order.
     * index < 0: items newer than newKey; startKey given: items older than it; else page number index.
     */
    private fun news(ex: HttpExchange, q: Map<String, String>) {
        val category = q["category"] ?: ""
        val index = q["index"]?.toIntOrNull()
        val size = q["size"]?.toIntOrNull()
        if (index == null || size == null || size <= 0) return json(ex, obj("returnCode" to 10001, "msg" to "bad parameters"))
        val items = data("news.json").asJsonObject["items"].asJsonObject[category]?.asJsonArray
                ?: return json(ex, obj("returnCode" to 10002, "msg" to "unknown category"))
        val all = items.mapIndexed { i, e ->
            e.asJsonObject.deepCopy().apply { addProperty("rowKey", category + String.format("%06d", items.size() - i)) }
        }
        val startKey = q["startKey"] ?: ""
        val newKey = q["newKey"] ?: ""
        val page = when {
            index < 0 -> all.filter { newKey.isEmpty() || it["rowKey"].asString > newKey }.take(size)
            startKey.isNotEmpty() -> all.filter { it["rowKey"].asString < startKey }.take(size)
            else -> all.drop((maxOf(index, 1) - 1) * size).take(size)
        }
        // a refresh moves only the newest key, a load-more only the end key, the first page sets both
        val first = index in 0..1 && startKey.isEmpty()
        json(ex, obj("returnCode" to 10000, "msg" to "success",
                "newkey" to (if (index < 0 || first) page.firstOrNull()?.get("rowKey")?.asString ?: newKey else ""),
                "endKey" to (if (index >= 0) page.lastOrNull()?.get("rowKey")?.asString ?: startKey else ""),
                "newsList" to JsonArray().apply { page.forEach { add(it) } }))
    }

    /**
     * Type 2. location "lat,lng" picks the nearest city, another location a city by name; without one the
     * city of the caller's address.
     */
    private fun weather(ex: HttpExchange, q: Map<String, String>) {
        val w = data("weather.json").asJsonObject
        val cities = w["cities"].asJsonArray.map { it.asJsonObject }
        val location = q["location"]?.trim() ?: ""
        val latLng = location.split(',').mapNotNull { it.trim().toDoubleOrNull() }
        val city = when {
            latLng.size == 2 -> cities.minByOrNull {
                Math.pow(it["lat"].asDouble - latLng[0], 2.0) + Math.pow(it["lng"].asDouble - latLng[1], 2.0)
            }
            location.isNotEmpty() -> cities.firstOrNull { location.contains(it["name"].asString) }
            else -> {
                val name = w["ips"].asJsonObject[ex.remoteAddress.address.hostAddress]?.asString
                cities.firstOrNull { it["name"].asString == name }
            }
        } ?: return json(ex, obj("error" to -3, "status" to "No result available"))
        val weekDays = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
        val day = Calendar.getInstance()
        val days = JsonArray()
        for ((i, e) in city["days"].asJsonArray.withIndex()) {
            val d = e.asJsonObject
            var date = weekDays[day.get(Calendar.DAY_OF_WEEK) - 1]
            if (i == 0) date += SimpleDateFormat(" MM月dd日", Locale.CHINA).format(day.time) +
                    (city["now"]?.let { " (实时：" + it.asInt + "℃)" } ?: "")
            days.add(obj("date" to date, "weather" to d["weather"].asString, "wind" to d["wind"].asString,
                    "temperature" to "${d["high"].asInt} ~ ${d["low"].asInt}℃"))
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
        val result = obj("currentCity" to city["name"].asString, "pm25" to city["pm25"].asInt.toString(), "weather_data" to days)
        json(ex, obj("error" to 0, "status" to "success",
                "date" to SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Calendar.getInstance().time),
                "results" to JsonArray().apply { add(result) }))
    }

    /** JSONP cb({"q":..,"s":[..]}); with the phrases that contain the keyword, those starting with it first */
    private fun suggestion(ex: HttpExchange, q: Map<String, String>) {
        val keyword = q["wd"]?.trim()
        if (keyword.isNullOrEmpty()) return send(ex, 400, "missing wd")
        val found = File(dataDir, "suggest.txt").readLines().filter { it.contains(keyword, true) }
                .sortedBy { !it.startsWith(keyword, true) }.take(10)
        val body = obj("q" to keyword, "s" to JsonArray().apply { found.forEach { add(it) } })
        send(ex, 200, (q["cb"] ?: "cb") + "(" + body + ");", "text/javascript; charset=utf-8")
    }

    private fun createUser(ex: HttpExchange, form: Map<String, String>) {
        val snsId = form["snsid"]
        val platform = form["pt"]
        if (snsId.isNullOrBlank() || platform.isNullOrBlank()) return send(ex, 200, PARAMS_ERROR)
        val account = JsonObject()
        form.forEach { (k, v) -> account.addProperty(k, v) }
        accounts["$platform:$snsId"] = account
        json(ex, obj("uid" to snsId, "pt" to platform, "nickname" to (form["nickname"] ?: "")))
    }

    /** the stored lists of the account named by snsid and pt, null when that account was never created */
    private fun lists(q: Map<String, String>): MutableMap<String, LinkedHashMap<String, JsonObject>>? {
        val key = q["pt"] + ":" + q["snsid"]
        if (!accounts.containsKey(key)) return null
        return userData.getOrPut(key) { ConcurrentHashMap() }
    }

    private fun keyOf(list: String, item: JsonObject): String =
            (item[if (list == "hrlst") "historicalID" else "id"] ?: item["url"] ?: item["serverUrl"]).toString()

    /** applies each item's action: "update" stores it, "del" removes it, "alldel" empties its list */
    private fun operate(ex: HttpExchange, q: Map<String, String>) {
        if (q["snsid"].isNullOrBlank() || q["pt"].isNullOrBlank()) return send(ex, 200, PARAMS_ERROR)
        val lists = lists(q) ?: return send(ex, 200, RES_NOT_FOUND)
        val body = JsonParser().parse(String(ex.requestBody.readBytes(), Charsets.UTF_8)).asJsonObject
        synchronized(lists) {
            for (name in listOf("bklst", "mbklst", "hrlst")) {
                val stored = lists.getOrPut(name) { LinkedHashMap() }
                body[name]?.asJsonArray?.forEach {
                    val item = it.asJsonObject.deepCopy()
                    val action = item.remove("action")?.asString
                    when (action) {
                        "update" -> stored[keyOf(name, item)] = item
                        "del" -> stored.remove(keyOf(name, item))
                        "alldel" -> stored.clear()
                    }
                }
            }
        }
        json(ex, obj("result" to "ok"))
    }

    /** merges the lists sent into the user's stored ones and answers the merged lists */
    private fun sync(ex: HttpExchange, q: Map<String, String>) {
        if (q["snsid"].isNullOrBlank() || q["pt"].isNullOrBlank()) return send(ex, 200, PARAMS_ERROR)
        val lists = lists(q) ?: return send(ex, 200, RES_NOT_FOUND)
        val body = JsonParser().parse(String(ex.requestBody.readBytes(), Charsets.UTF_8)).asJsonObject
        val answer = JsonObject()
        synchronized(lists) {
            for (name in listOf("bklst", "mbklst", "hrlst")) {
                val stored = lists.getOrPut(name) { LinkedHashMap() }
                body[name]?.takeIf { it.isJsonArray }?.asJsonArray?.forEach {
                    val item = it.asJsonObject.deepCopy()
                    item.remove("action")
                    stored[keyOf(name, item)] = item
                }
                answer.add(name, JsonArray().apply { stored.values.forEach { add(it) } })
            }
        }
        json(ex, answer)
    }

    /**
     * A file of data/files, honouring "Range: bytes=start-[end]". name.m3u8 without such a file but with a
     * folder "name" answers a playlist of that folder's files, in name order.
     */
    private fun file(ex: HttpExchange, name: String) {
        val root = File(dataDir, "files").canonicalFile
        val f = File(root, name).canonicalFile
        if (!f.path.startsWith(root.path)) return send(ex, 403, "forbidden")
        val folder = File(f.path.removeSuffix(".m3u8"))
        if (!f.isFile && name.endsWith(".m3u8") && folder.isDirectory) {
            val segments = folder.listFiles()!!.filter { it.isFile }.sortedBy { it.name }
            val playlist = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n")
            segments.forEach { playlist.append("#EXTINF:10.0,\n").append(folder.name).append('/').append(it.name).append('\n') }
            playlist.append("#EXT-X-ENDLIST\n")
            return send(ex, 200, playlist.toString(), "application/vnd.apple.mpegurl")
        }
        if (!f.isFile) return send(ex, 404, "not found")
        val length = f.length()
        val range = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
        var start = 0L
        var end = length - 1
        if (range != null) {
            start = range.groupValues[1].toLong()
            if (range.groupValues[2].isNotEmpty()) end = minOf(end, range.groupValues[2].toLong())
            if (start >= length || start > end) {
                ex.responseHeaders.add("Content-Range", "bytes */$length")
                return send(ex, 416, "range not satisfiable")
            }
            ex.responseHeaders.add("Content-Range", "bytes $start-$end/$length")
        }
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val count = end - start + 1
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (count == 0L) -1 else count)
        f.inputStream().use { input ->
            input.skip(start)
            val buffer = ByteArray(8192)
            var left = count
            while (left > 0) {
                val n = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                if (n < 0) break
                ex.responseBody.write(buffer, 0, n)
                left -= n
            }
        }
    }

    // ---- helpers ----

    private fun data(name: String): JsonElement = JsonParser().parse(File(dataDir, name).readText())

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        for ((k, v) in pairs) add(k, when (v) {
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> null
        })
    }

    private fun type3(ex: HttpExchange, data: JsonElement) = json(ex, obj("code" to 10000, "msg" to "success", "data" to data))

    private fun json(ex: HttpExchange, body: JsonElement) = send(ex, 200, body.toString(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, body: String, type: String = "text/plain; charset=utf-8") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun params(raw: String?): Map<String, String> = (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
}
