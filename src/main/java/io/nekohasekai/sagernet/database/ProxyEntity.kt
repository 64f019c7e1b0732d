package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.fmt.v2ray.VlessBean

/** A stored profile: its id, its group and the server it connects to; its name is the bean's. */
class ProxyEntity(
    var id: Long = 0L,
    var groupId: Long = 0L,
    var bean: VlessBean,
) {
    fun putBean(bean: VlessBean) {
        this.bean = bean
    }
}
