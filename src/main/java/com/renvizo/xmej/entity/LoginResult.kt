/*
 * Groups the data of a login result into two Kotlin data classes. The outer record holds code,
 * identity, msg, opt and s alongside a nested User record. Both classes get equality, copy and
 * toString generated from every constructor property.
 */
package com.renvizo.xmej.entity

/**
 * opt is typed List<Any>, so its elements carry no static type and callers must check or cast them
 * before use.
 */
data class LoginResult(
    val code: String,
    val identity: String,
    val msg: String,
    val opt: List<Any>,
    val s: Boolean,
    val user: User
) {
    /**
     * Every parameter is non-null and has no default, so all of them must be supplied. identity is
     * the only var and can be reassigned in place; changing any other field needs copy. is_np,
     * manufacturer_type, gate_id and cell_id are Int, and every other field is a String.
     */
    data class User(
        var identity: String,
        val addr: String,
        val avatar: String,
        val bid: String,
        val building_id: String,
        val cid: String,
        val damenmac: String,
        val danyuanmenmac: String,
        val district: String,
        val id: String,
        val integral: String,
        val is_auth_name: String,
        val is_proprieror: String,
        val is_np: Int,
        val jpush_id: String,
        val lid: String,
        val lp: String,
        val macmiyao: String,
        val mima: String,
        val mobile: String,
        val name: String,
        val nick_name: String,
        val occupation_id: String,
        val password: String,
        val points: String,
        val redpacket_amount: String,
        val reg_ip: String,
        val reg_time: String,
        val register_type: String,
        val renzheng: String,
        val renzheng_time: String,
        val rid: String,
        val salt: String,
        val sex: String,
        val shenfen: String,
        val shenfenzheng: String,
        val shop_memberid: String,
        val sts: String,
        val tfmall_id: String,
        val unread_notice_id: String,
        val v: String,
        val zhuce: String,
        val manufacturer_type:Int,
        val gate_id:Int,
        val cell_id:Int

    )
}
