package com.dh.usdk.module.pay.internal.data

/** What an order check hands to its CheckMessage callback. */
class CheckData
