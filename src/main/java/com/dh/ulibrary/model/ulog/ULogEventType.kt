/*
 * Declares four ULog event kinds: HIGH, MID, LOW and WARNING.
 */
package com.dh.ulibrary.model.ulog

enum class ULogEventType {

    HIGH,

    MID,

    LOW,

    WARNING

}
