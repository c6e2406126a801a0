package com.dh.usdk.module.pay.internal.utils

/** The step of a payment that a pay report tells of. */
enum class PayReportActionType {
    THIRD_PAY_RESULT
}
