package io.nekohasekai.sagernet.fmt.v2ray

import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

/**
 * A VLESS server as a link gives it: the user id, the server's address and port, the link's query
 * parameters (encryption, security, type, sni and the like) and a name.
 */
data class VlessBean(
    val uuid: String,
    val serverAddress: String,
    val serverPort: Int,
    val params: Map<String, String>,
    var name: String,
) {
    fun toJson(): String = JSONObject()
        .put("uuid", uuid)
        .put("serverAddress", serverAddress)
        .put("serverPort", serverPort)
        .put("params", JSONObject(params))
        .put("name", name)
        .toString()

    companion object {
        fun fromJson(text: String): VlessBean {
            val json = JSONObject(text)
            val params = json.getJSONObject("params")
            return VlessBean(
                uuid = json.getString("uuid"),
                serverAddress = json.getString("serverAddress"),
                serverPort = json.getInt("serverPort"),
                params = params.keys().asSequence().associateWith { params.getString(it) },
                name = json.getString("name"),
            )
        }
    }
}

/**
 * Parses `vless://<uuid>@<host>:<port>?<params>#<name>`. Throws for a link that is not VLESS or
 * lacks the id, host or port.
 */
fun parseV2Ray(link: String): VlessBean {
    val uri = URI(link)
    require(uri.scheme == "vless" && !uri.userInfo.isNullOrEmpty() && !uri.host.isNullOrEmpty() && uri.port > 0) {
        "Not a VLESS link with an id, host and port"
    }
    val params = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
    }
    return VlessBean(uri.userInfo, uri.host, uri.port, params, uri.fragment.orEmpty())
}

private fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")
