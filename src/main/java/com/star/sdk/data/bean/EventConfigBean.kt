package com.star.sdk.data.bean

/**
 *
 * @Description: 事件配置; configId is the key when eventConfigId is null
 */
data class EventConfigBean(
    var event: String?,
    var status: Boolean?,
    var interval: Int?,
    var collection_limit: Long?,
    var starDate: Long?,
    var clickRnk: Long?,
    var totalClickRnk: Long?,
    var uid: String?,
    var eventConfigId: String?,
    var configId: String? = null
)
