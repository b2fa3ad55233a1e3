package kotlinx.serialization.protobuf

import kotlin.annotation.AnnotationTarget

import kotlinx.serialization.SerialInfo

/**
 * Field number used for this property in the protobuf encoding. It must stay unique within a class
 * and stable across releases.
 */
@SerialInfo
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
public annotation class ProtoId(val id: Int)
