package com.star.sdk.data.bean

/**
 *
 * @Description: 一条上报数据
 */
data class DataReportBean(var data: String?, var uid: String?, var clickRnk: Long = 0)
