package com.fenmelio.appconsent.core.model.api.proto

import com.fenmelio.appconsent.core.model.reducer.ConsentableReducer
import com.fenmelio.appconsent.core.model.reducer.StackReducer
import com.fenmelio.appconsent.core.model.reducer.VendorReducer
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Answer of the hello call: the notice content, the app's configuration, and the hash of the CMP
 * settings the notice was made with.
 */
@Serializable
data class HelloReply(
    @ProtoNumber(1)
    val vendorList: VendorList? = null,
    @ProtoNumber(2)
    val configuration: Configuration? = null,
    @ProtoNumber(3)
    val cmpHash: String? = null,
    @ProtoNumber(4)
    val cmpHashVersion: Int? = null
)

/**
 * Every field has a default, so an empty or partial message still decodes: lists come out empty
 * and gvlVersion comes out 0. Reducer.load takes the consentables, stacks and vendors from here.
 */
@Serializable
data class VendorList(
    @ProtoNumber(1)
    val gvlVersion: Int = 0,
    @ProtoNumber(2)
    val consentables: List<ConsentableReducer> = emptyList(),
    @ProtoNumber(3)
    val stacks: List<StackReducer> = emptyList(),
    @ProtoNumber(4)
    val vendors: List<VendorReducer> = emptyList()
)
